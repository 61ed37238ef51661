/*
 * Keeps a tag's attributes in parse order, plus the whitespace that follows the last one. Lookup
 * by name walks the list comparing case-insensitively and returns the first match, so of duplicate
 * names only the first is found. The value helpers chain through that lookup and give null when
 * either the attribute or its value is missing. The offsets run from the first name's start to the
 * last attribute's raw end, or are -1 when there are no attributes.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

import java.util.Vector;

public class Attributes {
    
    //--------------------------------------------------------------------------+
    // Member variables
    //--------------------------------------------------------------------------+
    
    protected Vector mAttributes;
    protected String mWhiteSpace;
    
    
    //--------------------------------------------------------------------------+
    // Constructor
    //--------------------------------------------------------------------------+
    
    public Attributes() {
	mAttributes = new Vector();
    }
    
    
    //--------------------------------------------------------------------------+
    // Main methods
    //--------------------------------------------------------------------------+
    
    public void addAttribute(Attribute attribute) {
	mAttributes.addElement(attribute);
    }
    
    public boolean isEmpty() {
	return (numAttributes() == 0 ? true : false);
    }
    
    public int numAttributes() {
	return mAttributes.size();
    }
    
    public Attribute getAttribute(int i) {
	return (Attribute)mAttributes.elementAt(i);
    }
    
    public boolean hasAttribute(String name) {
	return (getAttribute(name) == null ? false : true);
    }

    public Attribute getAttribute(String name) {
	Attribute attr;
	for (int i = 0; i < numAttributes(); ++i) {
	    attr = getAttribute(i);
	    // An attribute whose name text is null never matches, since equalsIgnoreCase returns false
	    // for null.
	    if (name.equalsIgnoreCase(attr.getName().getName())) {
		return attr;
	    }
	}
	return null;
    }
    
    public AttributeValue getAttributeValue(String name) {
	Attribute attr = getAttribute(name);
	return (attr == null ? null : attr.getValue());
    }
    
    public String getAttributeStringValue(String name) {
	AttributeValue attrValue = getAttributeValue(name);
	return (attrValue == null ? null : attrValue.getValue());
    }
    
    public int getStartOffset() {
	AttributeName aName;
	if (numAttributes() > 0) {
	    aName = getAttribute(0).getName();
	    if (aName != null) {
		return aName.getStartOffset();
	    }
	}
	// -1 means there are no attributes or the first one has no name object.
	return -1;
    }

    public int getEndOffset() {
	Attribute attr;
	if (numAttributes() > 0) {
	    attr = getAttribute(numAttributes() - 1);
	    if (attr.getValue() != null) {
		// The raw end is used so a closing quote counts as part of the attributes.
		return attr.getValue().getRealEndOffset();
	    }
	    // An attribute without a value ends where its name ends.
	    return attr.getName().getEndOffset();
	}
	return -1;
    }
    
    public void setEndWhiteSpace(String ws) {
	mWhiteSpace = ws;
    }
    
    public String toString() {
	StringBuffer ret;
	ret = new StringBuffer();
	int i, oN;
	for (i = 0, oN = numAttributes(); i < oN; ++i) {
	    ret.append(getAttribute(i));
	}
	if (mWhiteSpace != null) {
	    ret.append(mWhiteSpace);
	}
	return ret.toString();
    }
    
}
