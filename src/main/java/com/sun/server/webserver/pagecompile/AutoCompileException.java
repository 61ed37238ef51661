package com.sun.server.webserver.pagecompile;

/**
 * An exception thrown on compilation errors. It is not recoverable.
 *
 *
 */
public class AutoCompileException extends Exception
{
    /**
     * Carries only a message; unlike PageCompileException, this exception keeps no root cause.
     */
    static public final String classVersion = "$RCSfile: AutoCompileException.java,v $ $Revision: 1.5 $ $Date: 1997/06/07 05:04:09 $ $Author: devuser $";
    
    public AutoCompileException()
    {
        super();
    }

    public AutoCompileException(String msg)
    {
        super(msg);
    }

}
