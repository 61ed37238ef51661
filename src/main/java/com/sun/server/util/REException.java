/*
 * Checked exception carrying only a message; the package-private constructor confines creation to
 * this package.
 */
package com.sun.server.util;

public class REException extends Exception
{
	REException (String s)
	{
		super (s);
	}
}
