package com.sun.server.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Optimized text output stream for writing multiple text lines.  Operations
 * are buffered, and can optionally be flushed.<p>
 *
 * Example of writing 100 strings of increasing length:<br>
 * <pre>
 * OutputStream out = new java.io.ByteArrayOutputStream();
 * TextOutputStream tout = new TextOutputStream(out);
 * for( int i = 0; i < 100; i++) {
 *     StringBuffer buf = new StringBuffer();
 *     for( int j = 0; j < i; j++)
 *         buf.append( "a" );
 *     tout.println( buf.toString() );
 * }
 * tout.flush();
 * </pre>
 */
public class TextOutputStream extends FilterOutputStream {

    /**
     * buf[0..count) holds bytes that have not yet been written to out.
     */
    protected byte buf[];
    protected int count;

    /**
     * The separator is read once when the class loads, with "\n" used if the property is unset.
     */
    protected static final String lineSeparator =
	System.getProperty("line.separator", "\n");

    /**
     * Create a text stream to the supplied output stream with
     * a buffer of the given size.
     */
    public TextOutputStream( OutputStream out, int size) {
	super(out);
	buf = new byte[size];
    }

    /**
     * Create a text stream to the supplied output stream with
     * a buffer of size 512.
     */
    public TextOutputStream( OutputStream out ) {
	this(out, 512);
    }
    
    public void write(int b) throws IOException {
        if (count == buf.length) {
	    flush();
	}
				
	buf[count++] = (byte)b;
    }

    public void write(byte b[], int off, int len) throws IOException {
	// Data that fits is copied into the buffer. Otherwise the buffer is flushed first so bytes
	// reach out in order, and the large block is written directly.
	if (len <= (buf.length - count)) {
	    System.arraycopy(b, off, buf, count, len);
	    count += len;
	    return;
	}
	flush();
	out.write(b, off, len);
    }

    /**
     * Write the given string.
     */
    public void print(String s) throws IOException {

	int length = s.length();
	int offset = 0;

	// Copies the string in chunks no larger than the free space. With 512 bytes and count 100, a
	// 1000-char string goes as 412, then a flush, 512, another flush, then 76.
	while( length > 0 ) {
	    if( count == buf.length )
		flush();

	    int n = buf.length - count;
	    if( n > length )
		n = length;

	    // This String.getBytes form keeps only the low eight bits of each char.
	    s.getBytes( offset, offset+n, buf, count);
	    count += n;
	    length -= n;
	    offset += n;
	}
    }

    /**
     * Write the given int
     */
    public void print(int i) throws IOException {
	print(String.valueOf(i));
    }

    /**
     * Write the given long
     */
    public void print(long l) throws IOException {
	print(String.valueOf(l));
    }

    /**
     * Write the given string and a newline
     */ 
    public void println(String s) throws IOException {
	print(s);
	println();
    }

    /**
     * Write the given int and a newline
     */
    public void println(int i) throws IOException {
	print(i);
	println();
    }

    /**
     * Write the given long and a newline
     */
    public void println(long l) throws IOException {
	print( l );
	println();
    }

    /**
     * Terminate the current line by writing the line separator.
     */
    public void println() throws IOException {
	print(lineSeparator);
    }

   /**
    * Flush the buffer onto the other stream
    */
    public void flush() throws IOException {
	// count is reset only after the write returns, so if out.write throws, the bytes stay
	// buffered.
	out.write(buf,0,count);
	out.flush();

	// reset the buffer
	count = 0;
    }

    /**
     * Demo that prints 1024 lines of repeating digits, each one character longer than the last.
     */
    public static void main(String args[]) throws Exception {
	TextOutputStream t = new TextOutputStream(System.out);
	int i,j;
	for( i = 0; i < 1024; i++) {
	   StringBuffer buf = new StringBuffer();
	   for( j = 0; j < i; j++)
	       buf.append( (char)('0' + j % 10) );
	   t.println( buf.toString() );
       }
	t.flush();
    }
}
