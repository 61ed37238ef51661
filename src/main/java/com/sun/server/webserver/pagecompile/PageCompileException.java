/*
 * Signals an unrecoverable page compilation failure, optionally carrying the throwable that caused
 * it.
 */
package com.sun.server.webserver.pagecompile;

/**
 * An exception thrown on compilation errors. It is not recoverable.
 *
 *
 */
public class PageCompileException extends Exception
{
    /**
     * Stays null unless the two-argument constructor is used; getRootCause returns it as given.
     */
    Throwable mRootCause;

    public PageCompileException()
    {
        super();
    }

    public PageCompileException(String msg)
    {
        super(msg);
    }

    public PageCompileException(String msg, Throwable rootCause)
    {
        super(msg);
        mRootCause = rootCause;
    }

    public Throwable getRootCause()
    {
        return mRootCause;
    }
}
