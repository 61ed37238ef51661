/*
 * Callback interface an SGML tag parser drives: each start tag, end tag, comment, other markup and
 * text run arrives with its offsets and line span, and handleEOF closes the input.
 */
package com.sun.server.http.pagecompile.sgmlparser;

public interface SGMLTagsProcessor {
    public void handleStartTag(String tagName, 
			       int startOffset, int endOffset,
			       int startLineNo, int endLineNo,
			       Attributes atts);
    public void handleEndTag(String tagName, 
			     int startOffset, int endOffset,
			     int startLineNo, int endLineNo);
    public void handleComment(String comment, 
			      int startOffset, int endOffset,
			      int startLineNo, int endLineNo);
    public void handleMarkup(String markup, 
			     int startOffset, int endOffset,
			     int startLineNo, int endLineNo);
    public void handleContent(String content, 
			      int startOffset, int endOffset,
			      int startLineNo, int endLineNo);
    public void handleEOF(int endOffset, int endLineNo);
    /**
     * Returning true makes SGMLTagsParserTokenManager send lexical errors to handleError instead
     * of its base class.
     */
    public boolean handleErrors();
    public void handleError(int lineNo, 
			    int columnNo,
			    String errorMessage,
			    String detail[]);
    public Object getContext();
}
