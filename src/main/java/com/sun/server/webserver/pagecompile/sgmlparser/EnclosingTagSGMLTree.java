/*
 * Represents a tag that expects an end tag and holds the child nodes between its open and close
 * tags. Children go into a growable array in the order they are added; the open-tag data goes to
 * the superclass, and setEndTag later records the close tag's offsets and lines and marks the node
 * closed. The text methods report and keep no text, so content lives only in child nodes. toString
 * lists the tag, its attributes and its children, and adds NOTCLOSED when setEndTag was never
 * called.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

public class EnclosingTagSGMLTree extends TagSGMLTree {
    
    //--------------------------------------------------------------------------+
    // Member variables
    //--------------------------------------------------------------------------+
    
    protected SGMLTree[] mNodes;
    /**
     * Number of used slots in mNodes; slots past it are null.
     */
    protected int        mNumNodes;
    
    protected int        mCloseStartOffset;
    protected int        mCloseEndOffset;
    protected int        mCloseStartLine;
    protected int        mCloseEndLine;
    
    /**
     * Stays false until setEndTag is called, which is what decides whether toString prints
     * NOTCLOSED.
     */
    protected boolean    mClosed = false;
    
    
    //--------------------------------------------------------------------------+
    // Constructor
    //--------------------------------------------------------------------------+
    
    public EnclosingTagSGMLTree(Object tree, String tagName, int openStartOffset, int openEndOffset, int openStartLine, int openEndLine, Attributes attr) {
	super(tree, tagName, openStartOffset, openEndOffset, openStartLine, openEndLine, attr);
    }
    
    public EnclosingTagSGMLTree() {
	super();
    }
    
    
    //--------------------------------------------------------------------------+
    // Main methods
    //--------------------------------------------------------------------------+
    
    public boolean needsText() {
	return false;
    }
    
    public boolean stripComments() {
	return false;
    }
    
    public String getText() {
	return null;
    }
    
    public void addText(String s) {
	return;
    }
    
    public void addNode(SGMLTree node) {
	// The array is created lazily with 4 slots and doubles when full: 4, 8, 16 and so on.
	if (mNodes == null) {
	    mNodes = new SGMLTree[4];
	}
	if (mNumNodes >= mNodes.length) {
	    SGMLTree[] nodes = new SGMLTree[mNodes.length * 2];
	    System.arraycopy(mNodes, 0, nodes, 0, mNumNodes);
	    mNodes = nodes;
	}
	mNodes[mNumNodes++] = node;
    }
    
    public void removeNode(int i) {
	// Shifts later children left by one and clears the freed last slot; for example, removing
	// index 0 of 3 copies 2 nodes, nulls slot 2 and leaves a count of 2.
	System.arraycopy(mNodes, i + 1, mNodes, i, mNumNodes - i - 1);
	mNodes[mNumNodes - 1] = null;
	mNumNodes -= 1;
    }
    
    public int numNodes() {
	return mNumNodes;
    }
    
    public SGMLTree getNode(int i) {
	return mNodes[i];
    }
    
    public boolean expectsEndTag() {
	return true;
    }
    
    public void setEndTag(String name, int cstart, int cend, int cstartline, int cendline) {
	mCloseStartOffset = cstart;
	mCloseEndOffset = cend;
	mCloseStartLine = cstartline;
	mCloseEndLine = cendline;
	mClosed = true;
    }

    public int getCloseStartOffset() {
	return mCloseStartOffset;
    }

    public int getCloseEndOffset() {
	return mCloseEndOffset;
    }

    public int getCloseStartLine() {
	return mCloseStartLine;
    }

    public int getCloseEndLine() {
	return mCloseEndLine;
    }
    
    public String toString() {
	StringBuffer ret = new StringBuffer();
	ret.append("EnclosingTag[");
	ret.append("start: ");
	ret.append(mStartOffset);
	ret.append(" end: ");
	ret.append(mEndOffset);
	ret.append("  ");
	if (mTagName != null) {
	    ret.append(mTagName);
	}
	if (mAtts != null) {
	    ret.append(mAtts);
	}
	// Each child is preceded by a comma, so a double comma comes before the first child.
	ret.append(",");
	for (int i = 0; i < numNodes(); ++i) {
	    ret.append(",");
	    ret.append(getNode(i));
	}
	if (!mClosed) {
	    ret.append(" NOTCLOSED");
	}
	ret.append("]");
	return ret.toString();
    }
    
}
