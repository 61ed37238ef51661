/*
 * Checked exception whose message is the given text prefixed with "Syntax error: ".
 */
package com.sun.server.util.regexp;

public class RESyntaxException extends Exception {

public	RESyntaxException (String s)
	{
	super("Syntax error: "+ s);
	}
};
