/*
 * Lets an SGMLTagsProcessor take over lexical errors from the base token manager, falling back to
 * the inherited behaviour when it declines.
 */
package com.sun.server.http.pagecompile.sgmlparser;

public class SGMLTagsParserTokenManager extends SGMLTagsParserBaseTokenManager {

    CharStream mInputStream;
    SGMLTagsProcessor mProcessor;
    
    public SGMLTagsParserTokenManager(CharStream stream, SGMLTagsProcessor processor) {
	super(stream);
	mInputStream = stream;
	mProcessor = processor;
    }

    public void LexicalError() {
	if (mProcessor.handleErrors()) {
	    // Reports the token's begin line, error_line as the column, and the escaped offending
	    // character, with no detail.
	    mProcessor.handleError(mInputStream.getBeginLine(),
				   error_line,
				   jjadd_escapes(String.valueOf(curChar)), 
				   null);
	} else {
	    super.LexicalError();
	}
    }
}
