/*
 * Tree node that also keeps the tag name and attributes it was built from. The tree builder uses
 * the no-argument constructor and then init. The other constructor reaches the same state, because
 * the base constructor calls init, which dispatches to the override here.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

public class TagSGMLTree
    extends SGMLTree
{
    protected String mTagName;
    protected Attributes mAtts;

    public TagSGMLTree(Object context, String tag, int so, int eo, 
				      int sl, int el, Attributes atts)
    {
	super(context, tag, so, eo, sl, el, atts);

	this.mTagName = this.mTagName;
	this.mAtts = atts;
    }

    public void init(Object context, String tag, int so, int eo, 
		     int sl, int el, Attributes atts)
    {
	super.init(context, tag, so, eo, sl, el, atts);

	// tag may be null, as it is for the builder's root node.
	this.mTagName = tag;
	this.mAtts = atts;
    }

    public TagSGMLTree()
    {
	mTagName=null;
    }

    public String getTagName()
    {
	return mTagName;
    }

    public Attributes getAttributes()
    {
	return mAtts;
    }

    public String toString()
    {
	StringBuffer sb = new StringBuffer();

	sb.append("Tag[");
	sb.append("start: "+mStartOffset);
	sb.append(" end: "+mEndOffset);
	sb.append("  ");
	sb.append(mTagName);
	sb.append("  ");
	// Attributes are left out of the text when null, as for the root node.
	if (mAtts != null) {
	    sb.append(mAtts);
	}
	sb.append("]");

	return sb.toString();
    }
}
