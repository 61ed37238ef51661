package com.sun.server.webserver.pagecompile.sgmlparser;

public class Attribute {
    
    //--------------------------------------------------------------------------+
    // Member variables
    //--------------------------------------------------------------------------+
    
    /** The name of the attribute. */
    protected AttributeName  mName;
    /** The value of the attribute. */
    protected AttributeValue mValue;
    
    
    //--------------------------------------------------------------------------+
    // Constructor
    //--------------------------------------------------------------------------+
    
    /**
     * Creates an attribute from a name and an optional value.
     */
    public Attribute(AttributeName name, AttributeValue value) {
	// The value may be null for a bare attribute; toString and Attributes.getEndOffset both check
	// for this.
	mName = name;
	mValue = value;
    }

    
    //--------------------------------------------------------------------------+
    // Main methods
    //--------------------------------------------------------------------------+
    
    public AttributeName getName() {
	return mName;
    }
    
    public AttributeValue getValue() {
	return mValue;
    }
    
    /**
     * Rebuilds the source text: the name with its whitespace, then '=' only if the value recorded
     * one, then the value. An attribute with a null value prints just its name.
     */
    public String toString() {
	StringBuffer ret;
	ret = new StringBuffer();
	ret.append(mName);
	if (mValue != null) {
	    if (mValue.hasEquals()) {
		ret.append('=');
	    }
	    ret.append(mValue);
	}
	return ret.toString();
    }
    
}
