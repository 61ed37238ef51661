/*
 * Pairs a rule path with its target and a disabled flag, and found wraps them in a
 * StringMatchResult that links back here so the flag can be changed through the result.
 */
package com.sun.server.util;

class StringMatchNode implements RegexpTarget {
    private String path;
    private Object target;
    private boolean disabled;

    StringMatchNode(String path, Object target) {
	this.path = path;
	this.target = target;
	disabled = false;
    }

    void setDisabled(boolean value) {
	disabled = value;
    }

    boolean getDisabled() {
	return disabled;
    }

    public Object found(String matchedPattern) {
	return new StringMatchResult(this, this.path, matchedPattern, 
				     this.target);
    }
}
