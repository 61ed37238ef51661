/*
 * Holds the matched path, the remaining text and the target of a match. Results built with a node
 * read and write that node's disabled flag; results without one report enabled and refuse to be
 * disabled.
 */
package com.sun.server.util;

/**
 * The result of a Regular Expression match.
 */
public class StringMatchResult {
    private StringMatchNode regexTarget;
    /**
     * These fields are package-visible so code in this package can rewrite target and rest after
     * the match.
     */
    String path;
    String rest;
    Object target;

    public String getMatchedPath() {
	return path;
    }

    public String getRest() {
	return rest;
    }

    public Object getTarget() {
	return target;
    }

    public boolean isDisabled() {
	if (regexTarget != null) {
	    return regexTarget.getDisabled();
	}
	return false;
    }

    public void setDisabled(boolean value) {
	if (regexTarget == null) {
	    throw new IllegalArgumentException("non-regex rule");
	}
	regexTarget.setDisabled(value);
    }

    public StringMatchResult(StringMatchNode regexTarget, 
			     String matchedPath, String rest, Object target) {
	this.path = matchedPath;
	this.rest = rest;
	this.target = target;
	this.regexTarget = regexTarget;
    }

    /**
     * This constructor leaves regexTarget null, so setDisabled throws for such results.
     */
    public StringMatchResult(String matchedPath, String rest, Object target) {
	this.path = matchedPath;
	this.rest = rest;
	this.target = target;
    }
}
