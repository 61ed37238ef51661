/*
 * Holds one attribute name as parsed, with its offsets and the white space around it, so that
 * toString gives back the name exactly as written, spacing included.
 */
package com.sun.server.http.pagecompile.sgmlparser;

public class AttributeName {
    protected int mStartOffset;
    protected int mEndOffset;
    protected String mName;
    protected boolean mHasBackquote;
    
    // white space before and after the name
    protected String mWhitePre;
    protected String mWhitePost;


    public AttributeName(String name, int startOffset, int endOffset, String whitePre, String whitePost) {
        mStartOffset = startOffset;
        mEndOffset = endOffset;
        mName = name;
        if(null != mName) {
            // The backquote flag is worked out once here; a null name leaves it false.
            mHasBackquote = mName.indexOf('`') != -1;
        }
        mWhitePre = whitePre;
        mWhitePost = whitePost;
    }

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

    public static AttributeName valueOf(String name, int startOffset, int endOffset, String whitePre, String whitePost) {
        return new AttributeName(name, startOffset, endOffset, whitePre, whitePost);
    }
    
    /**
     * Each null part is skipped, so a name with no recorded white space prints as the bare name.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if(null != mWhitePre) {
            buffer.append(mWhitePre);
        }
        if(null != mName) {
            buffer.append(mName);
        }
        if(null != mWhitePost) {
            buffer.append(mWhitePost);
        }
        return buffer.toString();
    }
}
