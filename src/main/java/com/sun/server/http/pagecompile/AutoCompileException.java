/*
 * Checked exception for failures while automatically compiling generated Java source; it carries
 * only an optional message.
 */
package com.sun.server.http.pagecompile;

public class AutoCompileException extends Exception
{
    public static final String classVersion = "$RCSfile: AutoCompileException.java,v $ $Revision: 1.5 $ $Date: 1997/06/07 05:04:09 $ $Author: jdoe $";

    public AutoCompileException()
    {
	super();
    }

    public AutoCompileException(String s)
    {
	super(s);
    }
}
