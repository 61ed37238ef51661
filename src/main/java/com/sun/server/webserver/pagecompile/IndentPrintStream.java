/*
 * Pretty-prints bracketed, comma-separated text by handling one byte at a time. '[' raises the
 * indent by two and starts a new line, ']' lowers it and starts a new line before itself, and ','
 * starts a new line at the current indent. Example: "[a,b]" becomes "[", "  a,", "  b", "]" on
 * separate lines.
 */
package com.sun.server.webserver.pagecompile;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that breaks lines and indents around '[', ']' and ','.
 *
 *
 */
public class IndentPrintStream extends PrintStream
{
    protected int mIndent;

    public IndentPrintStream(OutputStream out)
    {
        super(out);
    }
    
    public void indent()
    {
        // Calls super.write so the newline and spaces bypass the bracket handling below.
        super.write('\n');
        for (int i = 0; i < mIndent; i++)
            super.write(' ');
    }
    
    public void write(int b)
    {
        if (b == '[') {
            super.write(b);
            mIndent += 2;
            indent();
        } else if (b == ']') {
            mIndent -= 2;
            indent();
            super.write(b);
        } else if (b == ',') {
            super.write(b);
            indent();
        } else {
            super.write(b);
        }
    }
    
    public void write(byte[] buf, int off, int len)
    {
        // Routes array writes through write(int) so every byte gets the same formatting.
        for (int i = 0; i < len; i++)
            write(buf[off+i]);
    }
}
