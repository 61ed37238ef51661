/*
 * Checked exception for page compilation failures that can keep an underlying Throwable. The
 * Throwable is not passed to Exception's own constructor, so only getRootCause exposes it.
 */
package com.sun.server.http.pagecompile;

public class PageCompileException extends Exception
{
    Throwable mRootCause;
    
    public PageCompileException()
    {
	super();
    }
    
    public PageCompileException(String s)
    {
	super(s);
    }

    public PageCompileException(String s, Throwable rootCause)
    {
	super(s);

	mRootCause = rootCause;
    }

    public Throwable getRootCause()
    {
	return mRootCause;
    }
}
