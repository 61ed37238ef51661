/*
 * Stand-in for the Servlet API 2.0 class javax.servlet.ServletOutputStream, written from the
 * project's callers and subclasses.
 */
package javax.servlet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream a servlet writes a response body to. The server supplies the
 * subclass; this class adds printing of Strings.
 */
public abstract class ServletOutputStream extends OutputStream {

    /**
     * Unlike the Servlet API class, this stub prints only Strings.
     */
    protected ServletOutputStream() {
    }

    /**
     * Writes the string, each char as one byte (its low 8 bits).
     */
    public void print(String s) throws IOException {
	if (s == null) {
	    s = "null";
	}
	int len = s.length();
	for (int i = 0; i < len; i++) {
	    write(s.charAt(i));
	}
    }

    /**
     * Writes the string as <code>print</code> does, then CR LF.
     */
    public void println(String s) throws IOException {
	print(s);
	write('\r');
	write('\n');
    }
}
