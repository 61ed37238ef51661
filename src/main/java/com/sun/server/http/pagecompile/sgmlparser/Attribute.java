/*
 * Pairs a parsed attribute name with its optional value and rebuilds the attribute's source text
 * from both.
 */
package com.sun.server.http.pagecompile.sgmlparser;

public class Attribute {
    protected AttributeName mName;
    protected AttributeValue mValue;

    public Attribute(AttributeName name, AttributeValue value) {
        mName = name;
        mValue = value;
    }

    public AttributeName getName() {
        return mName;
    }
    
    public AttributeValue getValue() {
        return mValue;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(mName);
        // A null value leaves a bare name; '=' is written only when the value records that the
        // source had one.
        if(null != mValue) {
            if(mValue.hasEquals()) {
                buffer.append('=');
            }
            buffer.append(mValue);
        }
        return buffer.toString();
    }
}
