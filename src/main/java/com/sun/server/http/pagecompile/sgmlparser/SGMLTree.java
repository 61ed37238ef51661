/*
 * Base node for a tree of parsed SGML, holding a context object plus start and end offsets and
 * lines; SGMLTreeBuilder creates nodes through the default constructor and then calls init.
 */
package com.sun.server.http.pagecompile.sgmlparser;

public class SGMLTree {
    protected int mStartOffset;
    protected int mEndOffset;
    protected int mStartLine;
    protected int mEndLine;
    protected Object mContext;

    public SGMLTree(Object context,
		    String tagName,
		    int startOffset, int endOffset, 
		    int startLine, int endLine, 
		    Attributes atts) {
	init(context, tagName, startOffset, endOffset, startLine, endLine, atts);
    }

    public SGMLTree() {
    }

    // called after construction by the tree builder, so instances
    // created through the default constructor can be initialized
    public void init(Object context,
		     String tagName, 
		     int startOffset, int endOffset,
		     int startLine, int endLine,
		     Attributes atts) {
	// init keeps only the context and position; tagName and atts are ignored here and left for
	// subclasses such as TagSGMLTree.
	mContext = context;
	mStartOffset = startOffset;
	mEndOffset = endOffset;
	mStartLine = startLine;
	mEndLine = endLine;
    }

    public int getStartOffset()     { return mStartOffset; }
    public int getEndOffset()       { return mEndOffset; }
    public int getStartLine()       { return mStartLine; }
    public int getEndLine()         { return mEndLine; }

    public void setEndOffset(int endOffset) {
	mEndOffset = endOffset;
    }

    public void setEndLine(int endLine) {
	mEndLine = endLine;
    }

    /**
     * SGMLTreeBuilder pushes a new node onto its stack only when this returns true, so a plain
     * node never becomes the stack top and never receives an end tag.
     */
    public boolean expectsEndTag() {
	return false;
    }

    public void setEndTag(String tag, 
			  int startOffset, int endOffset, 
			  int startLine, int endLine) {
    }

    public void setContext(Object context) { mContext = context; }
    public Object getContext()      { return mContext; }
}
