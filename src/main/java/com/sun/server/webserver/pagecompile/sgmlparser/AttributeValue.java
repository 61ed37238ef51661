/*
 * Holds an attribute value as raw source text, with surrounding double quotes kept, along with its
 * offsets, the whitespace before it and whether an equals sign preceded it. The quote and
 * backquote flags are set once in the constructor. getValue, getStartOffset and getEndOffset then
 * drop one character from each side of a quoted value, while getRealEndOffset and toString keep
 * the raw form.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

public class AttributeValue {
    
    //--------------------------------------------------------------------------+
    // Member variables
    //--------------------------------------------------------------------------+
    
    protected int     mStartOffset;
    protected int     mEndOffset;
    protected String  mValue;
    protected boolean mHasBackquote;
    protected boolean mIsQuoted;
    protected boolean mHasEquals;
    protected String  mWhiteSpace;
    
    
    //--------------------------------------------------------------------------+
    // Constructor
    //--------------------------------------------------------------------------+
    
    public AttributeValue(String buf, int startOffset, int endOffset, String ws, boolean hasEquals) {
	mStartOffset = startOffset;
	mEndOffset = endOffset;
	mValue = buf;
	if (mValue != null) {
	    mHasBackquote = mValue.indexOf('`') != -1;
	    // Only the first character decides quoting; getValue then drops the last character as the
	    // closing quote.
	    mIsQuoted = (mValue.charAt(0) == '\"');
	} else {
	    mIsQuoted = mHasBackquote = false;
	}
	mWhiteSpace = ws;
	mHasEquals  = hasEquals;
    }
    
    
    //--------------------------------------------------------------------------+
    // Main methods
    //--------------------------------------------------------------------------+
    
    public int getStartOffset() {
	// For a quoted value whose raw offsets are 10 and 15, this returns 11 and getEndOffset returns
	// 14, excluding the quotes.
	return (mIsQuoted ? mStartOffset + 1 : mStartOffset);
    }
    
    public int getEndOffset() {
	return (mIsQuoted ? mEndOffset - 1 : mEndOffset);
    }
    
    public int getRealEndOffset() {
	return mEndOffset;
    }

    public boolean hasValue() {
	return (mValue == null ? false : true);
    }
    
    public String getValue() {
	if (mIsQuoted) {
	    // A raw value of "abc" including its quotes yields abc.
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
    
    public static AttributeValue valueOf(String buf, int startOffset, int endOffset, String ws, boolean hasEquals) {
	return new AttributeValue(buf, startOffset, endOffset, ws, hasEquals);
    }
    
    public String toString() {
	StringBuffer ret;
	ret = new StringBuffer();
	if (mWhiteSpace != null) {
	    ret.append(mWhiteSpace);
	}
	if (mValue != null) {
	    ret.append(mValue);
	}
	return ret.toString();
    }
    
}
