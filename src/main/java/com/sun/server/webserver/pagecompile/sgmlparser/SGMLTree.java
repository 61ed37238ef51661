package com.sun.server.webserver.pagecompile.sgmlparser;

/**
 * Acts as a base class for all nodes in the SGML parse tree.
 * Base class provides start/end offsets and line numbers.
 */
public class SGMLTree 
{
    protected int mStartOffset;
    protected int mEndOffset;
    protected int mStartLine;
    protected int mEndLine;

    protected Object mContext; // application specific state

    public SGMLTree()
    {
    }

    /**
     * Called immediately after construction with tag attributes
     */
    public void init(Object context, String tag, int so, int eo, int sl, 
		     int el, Attributes atts)
    {
	mContext = context;
	mStartOffset = so;
	mEndOffset = eo;
	mStartLine = sl;
	mEndLine = el;
    }

    /**
     * Constructs the node and initializes it through init().
     */
    public SGMLTree(Object context, String tag, int so, int eo, int sl, int el,
		    Attributes atts)
    {
	init(context, tag, so, eo, sl, el, atts);
    }

    /**
     * The ignoreContainedTags() method can be overidden to return
     * true to indicate to the SGMLTreeBuilder that this tree
     * does not want any contained tags, other than the expected
     * end tag, to be parsed.  The string for all contained
     * tags will be added to the node as text.
     */
    public boolean ignoreContainedTags()
    {
	return false;
    }

    public int getStartOffset()
    {
	return mStartOffset;
    }

    public int getEndOffset()
    {
	return mEndOffset;
    }

    public int getStartLine()
    {
	return mStartLine;
    }

    public int getEndLine()
    {
	return mEndLine;
    }

    /**
     * Used to widen a node once its end tag or the end of input is seen.
     */
    public void setEndOffset(int eo)
    {
	mEndOffset = eo;
    }

    public void setEndLine(int el)
    {
	mEndLine = el;	
    }

    /**
     * The expectsEndTag() method can be overridden to return
     * true to indicate to the SGMLTreeBuilder that this tree
     * expects an end tag before a new tree may be constructed.
     */
    public boolean expectsEndTag()
    {
	return false;
    }

    /**
     * If expectsEndTag is overridden to be true, then setEndTag()
     * must also be overridden.
     */
    public void setEndTag(String tag, int startOffset, int endOffset, 
		       int startLine, int endLine)
    {
	
    }

    /**
     * Sets the application context associated with this parse tree.
     */
    public void setContext(Object context)
    {
	mContext = context;
    }    

    /**
     * Returns the application context associated with this parse tree.
     */
    public Object getContext()
    {
	return mContext;
    }
}
