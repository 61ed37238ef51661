/*
 * Keeps the attributes of one tag in source order, plus the white space after the last one, and
 * answers lookups by name and the span of source text they cover. toString joins each attribute's
 * own text and then that trailing white space, rebuilding the attribute part of the tag.
 */
package com.sun.server.http.pagecompile.sgmlparser;

import java.util.Vector;

public class Attributes {
    protected Vector mAttributes = new Vector();
    protected String mWhiteSpace; // trailing white space after the last attribute
    
    public void addAttribute(Attribute att) {
        mAttributes.addElement(att);
    }

    public boolean isEmpty() {
        if(0 == numAttributes()) {
            return true;
        }
        return false;
    }
    
    public int numAttributes() {
        return mAttributes.size();
    }

    public Attribute getAttribute(int index) {
        return (Attribute)mAttributes.elementAt(index);
    }

    public boolean hasAttribute(String name) {
        if(null == getAttribute(name)) {
            return false;
        }
        return true;
    }
    
    /**
     * Matching ignores case and the first match in source order wins, so with duplicate names the
     * later ones are never returned; the name argument must not be null.
     */
    public Attribute getAttribute(String name) {
        Attribute att;
        int len;

        len = numAttributes();
        for (int i=0; i < len; i++) {
            att = getAttribute(i);            
            if(name.equalsIgnoreCase(att.getName().getName())) {
                return att;
            }
        }
        
        return null;
    }

    public AttributeValue getAttributeValue(String name) {
        Attribute att;
        
        if(null == (att = getAttribute(name))) {
            return null;
        }
        return att.getValue();
    }

    public String getAttributeStringValue(String name) {
        AttributeValue val;
        
        // A null result means either that the attribute is missing or that it has no value.
        if(null == (val = getAttributeValue(name))) {
            return null;
        }
        return val.getValue();
    }

    // get first position of this tree
    public int getStartOffset() {
        
        // -1 means there are no attributes, or the first one has no name.
        if(numAttributes() > 0) {
            AttributeName name;
            
            name = ((Attribute)getAttribute(0)).getName();
            if(null == name) {
                return -1;
            }
            return name.getStartOffset();
        }
        return -1;
    }
    
    public int getEndOffset() {
        if(numAttributes() > 0) {
            Attribute att;
            
            att = (Attribute)getAttribute(numAttributes() - 1);
            // The real end offset is used so that a closing quote counts as part of the span; a
            // last attribute with no value ends where its name ends.
            if(null != att.getValue()) {
                return att.getValue().getRealEndOffset();
            }
            return att.getName().getEndOffset();
        }
        return -1;
    }

    public void setEndWhiteSpace(String whiteSpace) {
        mWhiteSpace = whiteSpace;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        int len = numAttributes();
        for (int i = 0; i < len; i++) {
            buf.append(getAttribute(i));
        }
        if(null != mWhiteSpace) {
            buf.append(mWhiteSpace);
        }
        return buf.toString();

    }
}
