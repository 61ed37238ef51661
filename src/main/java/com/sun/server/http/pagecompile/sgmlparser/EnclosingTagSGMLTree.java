/*
 * Children are kept in a growable array that addNode appends to in order and removeNode compacts,
 * with mNumNodes counting the slots in use. setEndTag stores the offsets and lines of the closing
 * tag and marks the tree closed; until then toString prints NOTCLOSED and the close getters return
 * 0.
 */
package com.sun.server.http.pagecompile.sgmlparser;

// a TagSGMLTree that holds child nodes and expects an end tag,
// but keeps no text of its own.
public class EnclosingTagSGMLTree extends TagSGMLTree {

    protected int mNumNodes;
    protected SGMLTree mNodes[];
    protected int mCloseStartOffset;
    protected int mCloseEndOffset;
    protected int mCloseStartLine;
    protected int mCloseEndLine;
    protected boolean mClosed = false;

    public EnclosingTagSGMLTree(Object parent,
                                String name, 
                                int startOffset, int endOffset, 
                                int startLine, int endLine,
                                Attributes atts) 
    {
        super(parent, name, startOffset, endOffset, startLine, endLine, atts);
    }

    public EnclosingTagSGMLTree() {
        super();
    }
    
    /**
     * needsText, stripComments, getText and addText turn text handling off: any text passed in is
     * dropped and getText always gives null.
     */
    public boolean needsText() {
        // don't need text.   
        return false;
    }

    public boolean stripComments() {
        return false;
    }
    
    public String getText() {
        return null;
    }
    
    public void addText(String text) {
        return;
    }
    
    public void addNode(SGMLTree newnode) {
        // The array gets four slots on the first add and doubles when full, so a fifth add grows
        // it from 4 to 8.
        if(null == mNodes) {
            mNodes = new SGMLTree[4];
        }
        if(mNumNodes >= mNodes.length) {
            // resize mNodes to two times as big
            SGMLTree newNodes[] = new SGMLTree[mNodes.length * 2];
            System.arraycopy(mNodes, 0, newNodes, 0, mNumNodes);
            mNodes = newNodes;
        }
        mNodes[mNumNodes++] = newnode;
    }
    
    public void removeNode(int index) {
        // Shifts the nodes after index left by one and clears the freed last slot; index must be
        // below numNodes. For index 2 of 3 nodes, zero elements are copied and slot 2 is nulled.
        System.arraycopy(mNodes, index + 1, mNodes, index, mNumNodes - index - 1);
        mNodes[mNumNodes-1] = null;
        mNumNodes--;
    }

    public int numNodes() {
        return mNumNodes;
    }
    
    /**
     * Before the first addNode mNodes is null, so any call here throws.
     */
    public SGMLTree getNode(int index) {
        return mNodes[index];
    }

    public boolean expectsEndTag() {
        return true;
    }

    public void setEndTag(String tagName, int startClose, int endClose, int startCloseLine, int endCloseLine) {
        mCloseStartOffset = startClose;
        mCloseEndOffset = endClose;
        mCloseStartLine = startCloseLine;
        mCloseEndLine = endCloseLine;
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
        StringBuffer buf = new StringBuffer();
        
        buf.append("EnclosingTag[");
        buf.append("start: ");
        buf.append(mStartOffset);
        buf.append(" end: ");
        buf.append(mEndOffset);
        buf.append("  ");

        if(null != mTagName) {
            buf.append(mTagName);
        }

        if(null != mAtts) {
            buf.append(mAtts);
        }

        // This comma is followed by another before each child, so two children a and b print as
        // ",,a,b".
        buf.append(",");
        for(int i=0; i < numNodes(); i++) {
            buf.append(",");
            buf.append(getNode(i));
        }
        
        if(!mClosed) {
            buf.append(" NOTCLOSED");
        }

        buf.append("]");
        return buf.toString();
    }


}
