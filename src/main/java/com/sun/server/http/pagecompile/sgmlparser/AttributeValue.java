/*
 * Holds one attribute value as parsed, with its offsets, the white space before it and whether an
 * '=' preceded it. A value whose first character is a double quote counts as quoted: getValue,
 * getStartOffset and getEndOffset then leave out the quote characters, while getRealEndOffset and
 * toString keep them.
 */
package com.sun.server.http.pagecompile.sgmlparser;

public class AttributeValue {
    protected int mStartOffset;
    protected int mEndOffset;
    protected String mValue;
    protected boolean mHasBackquote;
    protected boolean mIsQuoted;
    protected boolean mHasEquals;
    protected String mWhiteSpace;

    public AttributeValue(String value, int startOffset, int endOffset, String whiteSpace, boolean hasEquals) {
        mStartOffset = startOffset;
        mEndOffset = endOffset;
        mValue = value;
        if(null != mValue) {
            mHasBackquote = mValue.indexOf('`') != -1;
            // charAt(0) needs at least one character, so a non-null value must not be empty. Only
            // the first character is checked; the last one is taken to be the closing quote.
            mIsQuoted = '"' == mValue.charAt(0);
        } else {
            mIsQuoted = false;
            mHasBackquote = false;
        }
        mWhiteSpace = whiteSpace;
        mHasEquals = hasEquals;
    }
    
    public int getStartOffset() {
        if(mIsQuoted) {
            // For a quoted value spanning offsets 10 to 17, the content runs from 11 to 16.
            return mStartOffset + 1;
        }
        return mStartOffset;
    }
    
    public int getEndOffset() {
        if(mIsQuoted) {
            return mEndOffset - 1;
        }
        return mEndOffset;
    }

    public int getRealEndOffset() {
        return mEndOffset;
    }

    public boolean hasValue() {
        if(null == mValue) {
            return false;
        }
        return true;
    }
    
    public String getValue() {
        if(mIsQuoted) {
            return mValue.substring(1, mValue.length() - 1);
        }
        return mValue;
    }

    public boolean hasBackquote() {
        return mHasBackquote;
    }

    public boolean hasEquals() {
        return mHasEquals;
    }

    public static AttributeValue valueOf(String value, int startOffset, int endOffset, String whiteSpace, boolean hasEquals) {        
        return new AttributeValue(value, startOffset, endOffset, whiteSpace, hasEquals);
    }
        
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if(null != mWhiteSpace) {
            buffer.append(mWhiteSpace);
        }
        if(null != mValue) {
            buffer.append(mValue);
        }
        return buffer.toString();
    }
}
