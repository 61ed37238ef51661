package sun.servlet.http;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * The body of a request, read from the stream of the connection.  When the
 * length of the body is known (setContentLength), reading ends after that
 * many bytes, so a servlet that reads to the end of the stream stops at the
 * end of its request and leaves the next request on a kept-alive
 * connection alone.  Without a length the stream is read to its end.
 */
public class HttpInputStream extends ServletInputStream implements Cloneable {

    /**
     * The stream the body is read from.
     */
    protected InputStream in;

    // Bytes of the body not read yet, or -1 when there is no limit
    private int remaining = -1;

    /**
     * Creates a stream that reads nothing until init is called.
     */
    public HttpInputStream() {
    }

    /**
     * Reads from the given stream from now on, without a length limit.
     */
    public void init(InputStream in) throws IOException {
	this.in = in;
	// A new stream starts without a length limit.
	next();
    }

    /**
     * Prepares the stream for the next request: the length limit is
     * cleared.
     */
    public void next() {
	remaining = -1;
    }

    /**
     * Sets the number of bytes left in the body; reading ends after them.
     * -1 means the body runs to the end of the stream.
     */
    public void setContentLength(int len) {
	remaining = len;
    }

    /**
     * Reads one byte of the body, or returns -1 at its end.
     */
    public int read() throws IOException {
	// At the end of the body the connection is not read, so the bytes of the next request stay in
	// it.
	if (remaining == 0)
	    return -1;
	int c = in.read();
	// Without a limit (-1) nothing is counted.
	if (c != -1 && remaining > 0)
	    remaining--;
	return c;
    }

    /**
     * Reads up to len bytes of the body into b, or returns -1 at its end.
     */
    public int read(byte[] b, int off, int len) throws IOException {
	if (remaining == 0)
	    return -1;
	// With 10 bytes remaining, a read of 4096 asks the connection for at most 10.
	if (remaining > 0 && len > remaining)
	    len = remaining;
	int n = in.read(b, off, len);
	// A read of 0 bytes or an early end of the stream leaves remaining as it is.
	if (n > 0 && remaining > 0)
	    remaining -= n;
	return n;
    }

    /**
     * Returns the number of body bytes that can be read without blocking.
     */
    public int available() throws IOException {
	int n = in.available();
	// Bytes waiting beyond the end of the body are not reported.
	if (remaining >= 0 && n > remaining)
	    n = remaining;
	return n;
    }

    /**
     * Returns the number of body bytes not read yet, -1 if not known.
     */
    int getRemaining() {
	return remaining;
    }

    /**
     * Returns a copy reading from the same stream; giving the copy another
     * stream leaves this one as it is.
     */
    HttpInputStream copy() {
	try {
	    // The copy shares the underlying stream but has its own count, so bytes read through one
	    // are gone for both while only the reader's count drops.
	    return (HttpInputStream)clone();
	} catch (CloneNotSupportedException e) {
	    // cannot happen, this class is Cloneable
	    return null;
	}
    }
}
