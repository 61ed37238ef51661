/*
 * Lexer that lets an SGMLTagsProcessor take over lexical errors: when handleErrors() returns true,
 * the error goes to handleError with the escaped offending character; otherwise the base
 * LexicalError runs.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

public class SGMLTagsParserTokenManager
    extends SGMLTagsParserBaseTokenManager
{
    SGMLTagsProcessor mProcessor;
    CharStream mInputStream;

    public SGMLTagsParserTokenManager(CharStream cs,
				      SGMLTagsProcessor processor)
    {
	super(cs);
	this.mInputStream = cs;
	this.mProcessor = processor;
    }
    
    public void LexicalError()
    {
	if (mProcessor.handleErrors()) {
	    mProcessor.handleError(mInputStream.getBeginLine(), error_line,
				   jjadd_escapes(String.valueOf(curChar)), null);
	    return;
	} else {
	    super.LexicalError();
	}
    }
}
