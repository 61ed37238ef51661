/*
 * Callbacks driven while markup is scanned: one call per start tag, end tag, comment, markup or
 * text run, each with its offsets and line span, plus an end-of-input call.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

public interface SGMLTagsProcessor
{
    public void handleStartTag(String tag, int startOffset, int endOffset, 
			       int startLine, int endLine, Attributes atts);
    public void handleEndTag(String tag, int startOffset, int endOffset, 
			     int startLine, int endLine);
    public void handleComment(String text, int startOffset, int endOffset, 
			      int startLine, int endLine);
    public void handleMarkup(String text, int startOffset, int endOffset, 
			     int startLine, int endLine);
    public void handleContent(String text, int startOffset, int endOffset, 
			      int startLine, int endLine);
    public void handleEOF(int offset, int lineNo);
    /**
     * A true result makes the token manager send lexical errors to handleError instead of the base
     * handler.
     */
    public boolean handleErrors();
    public void handleError(int lineNo, int colNo, String text, String[] args);

    public Object getContext(); 
}
