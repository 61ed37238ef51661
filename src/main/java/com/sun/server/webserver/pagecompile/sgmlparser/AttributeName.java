/*
 * Holds one parsed attribute name: its text, its start and end offsets in the source, and the
 * whitespace found before and after it. toString joins the leading whitespace, the name and the
 * trailing whitespace, skipping any null part, so printing a tag gives back its source layout. The
 * backquote flag is worked out once in the constructor.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

public class AttributeName {
    
    //--------------------------------------------------------------------------+
    // Member variables
    //--------------------------------------------------------------------------+
    
    protected int     mStartOffset;
    protected int     mEndOffset;
    protected String  mName;
    protected boolean mHasBackquote;
    protected String  mWhitePre;
    protected String  mWhitePost;
    
    
    //--------------------------------------------------------------------------+
    // Constructor
    //--------------------------------------------------------------------------+
    
    public AttributeName(String buf, int startOffset, int endOffset, String wPre, String wPost) {
	mStartOffset = startOffset;
	mEndOffset = endOffset;
	mName = buf;
	// A null name gives false here instead of failing.
	mHasBackquote = buf != null && buf.indexOf('`') != -1;
	mWhitePre = wPre;
	mWhitePost = wPost;
    }
    
    
    //--------------------------------------------------------------------------+
    // Main methods
    //--------------------------------------------------------------------------+
    
    public int getStartOffset() {
	return mStartOffset;
    }
    
    public int getEndOffset() {
	return mEndOffset;
    }
    
    public String getName() {
	return mName;
    }

    public boolean hasBackquote() {
	return mHasBackquote;
    }
    
    /**
     * Factory that only forwards to the constructor.
     */
    public static AttributeName valueOf(String buf, int startOffset, int endOffset, String wPre, String wPost) {
	return new AttributeName(buf, startOffset, endOffset, wPre, wPost);
    }
    
    public String toString() {
	StringBuffer ret;
	ret = new StringBuffer();
	if (mWhitePre != null) {
	    ret.append(mWhitePre);
	}
	if (mName != null) {
	    ret.append(mName);
	}
	if (mWhitePost != null) {
	    ret.append(mWhitePost);
	}
	return ret.toString();
    }
    
}
