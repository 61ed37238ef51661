package com.sun.server.http.pagecompile.sgmlparser;

import java.io.InputStreamReader;
import java.io.Reader;

public class SGMLTagsParser extends SGMLTagsParserBase {

    public SGMLTagsParser(Reader r, SGMLTagsProcessor processor) {
	super(r, processor);
    }

    /**
     * Builds a new parser on every call; nothing is shared between calls.
     */
    static public void parse(Reader r, SGMLTagsProcessor processor) throws ParseError {
	SGMLTagsParser parser = new SGMLTagsParser(r, processor);
	parser.parse();
    }
    
  
    /*************************************
     * The Simple Test Program
     *************************************/

    // Parses standard input, optionally with the encoding given as the
    // first argument, and prints the resulting tree.
    public static void main(String args[]) {
        System.out.println("Reading from standard input...");
        try {
	    SGMLTreeBuilder sgmlb = new SGMLTreeBuilder();
	    InputStreamReader isr;
	    if (args.length == 0) {
		isr = new InputStreamReader(System.in);
	    } else {
		System.out.println("reading with encoding: "+args[0]);
		// An unknown encoding name throws, and the catch below reports it.
		isr = new InputStreamReader(System.in, args[0]);
	    }
            SGMLTagsParser t = new SGMLTagsParser(isr, sgmlb);
	    t.sgmlTagsFile();
	    // Prints the tree through the builder's toString.
	    System.out.println("Here is your tree:"+sgmlb);
        } catch (Exception e) {
            System.out.println("Oops.");
            System.out.println(e.getMessage());
	    e.printStackTrace();
        }
    }

    // Hands token errors to the processor when it handles errors itself.
    public void token_error() {
	if (mProcessor.handleErrors()) {
	    mProcessor.handleError(-1, error_line, jj_add_escapes(error_string), expected_tokens);
	} else {
	    // Falls back to the base class's reporting when the processor does not handle errors.
	    super.token_error();
	}
    }

}
