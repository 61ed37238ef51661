/*
 * An IOException subtype whose only constructor requires a message string.
 */
package com.sun.server.util;

import java.io.IOException;

public class CEFormatException extends IOException 
{
    public CEFormatException(String s)
    {
	super(s);
    }
}
