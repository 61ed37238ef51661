/*
 * PrintStream that lays out bracketed, comma-separated text over several lines: '[' and ',' are
 * followed by a new line, ']' starts its own line, and the indent grows by two spaces for each
 * open bracket.
 */
package com.sun.server.http.pagecompile;

import java.io.OutputStream;
import java.io.PrintStream;

public class IndentPrintStream extends PrintStream
{
    protected int mIndent;
    
    public IndentPrintStream(OutputStream out)
    {
	super(out);
    }

    public void indent()
    {
	// The newline and spaces go through super.write, so they are not fed back into the bracket
	// handling.
	super.write('\n');
	for (int i=0; i < mIndent; i++) {
	    super.write(' ');
	}
    }
    
    public void write(int b)
    {
	if (b == '[') {
	    super.write(b);
	    mIndent += 2;
	    indent();
	}
	else if (b == ']') {
	    // A ']' without a matching '[' drives mIndent below zero, and indent then writes no
	    // spaces.
	    mIndent -= 2;
	    indent();
	    super.write(b);
	}
	else if (b == ',') {
	    super.write(b);
	    indent();
	}
	else {
	    super.write(b);
	}
    }

    /**
     * Each byte is routed through write(int), so text written in bulk gets the same layout.
     */
    public void write(byte[] b, int off, int len)
    {
	for (int i=0; i < len; i++) {
	    write(b[off+i]);
	}
    }
}
