/*
 * Tree node for one tag, adding its name and attributes to the position data that SGMLTree holds.
 */
package com.sun.server.http.pagecompile.sgmlparser;

public class TagSGMLTree extends SGMLTree {
    
    protected String mTagName;
    protected Attributes mAtts;

    public TagSGMLTree(Object context,
		       String tagName, 
		       int startOffset, int endOffset, 
		       int startLine, int endLine, 
		       Attributes atts) {
	// The super constructor calls init, which dispatches to the override below, so both fields are
	// already set before the assignments that follow.
	super(context, tagName, startOffset, endOffset, startLine, endLine, atts);
	mTagName = tagName;
	mAtts = atts;
    }

    // called after construction by the tree builder, so instances
    // created through the default constructor can be initialized
    public void init(Object context,
		     String tagName, 
		     int startOffset, int endOffset, 
		     int startLine, int endLine, 
		     Attributes atts) {
	super.init(context, tagName, startOffset, endOffset, startLine, endLine, atts);
	mTagName = tagName;
	mAtts = atts;
    }

    /**
     * Both fields stay null until the builder calls init.
     */
    public TagSGMLTree() {
	mTagName = null;
    }

    public String getTagName() { return mTagName; }
    public Attributes getAttributes() { return mAtts; }

    /**
     * For offsets 5 and 12, tag b and no attributes this yields "Tag[start: 5 end: 12  b  ]".
     */
    public String toString() {
	StringBuffer b = new StringBuffer();
	b.append("Tag[");
	b.append("start: "); b.append(mStartOffset);
	b.append(" end: "); b.append(mEndOffset);
	b.append("  ");
	b.append(mTagName);
	b.append("  ");
	if (mAtts != null) {
	    b.append(mAtts);
	}
	b.append("]");
	return b.toString();
    }
}
