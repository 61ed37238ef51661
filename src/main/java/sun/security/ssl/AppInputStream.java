package sun.security.ssl;

import java.io.IOException;

/**
 * This InputStream wraps the input for the Client/Server Applications,
 * called by application when they want input.
 */

class AppInputStream extends SSLInputStream {

    // The parent SSLSocket
    private SSLSocketImpl socket;

    AppInputStream(SSLSocketImpl socket) {
	super();
	this.socket = socket;
    }

    /**
     * Disable record format checks.
     */
    public void disableFormatChecks() { r.disableFormatChecks(); }


    /**
     * Read the next byte of data from the input stream.
     * If no byte is available because the end of the stream has been reached,
     * the value <code>-1</code> is returned.
     * This method blocks until input data is available, the end of the stream
     * is detected, or an exception is thrown.
     *
     * @return     the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached.
     * @exception  IOException  if an I/O error occurs.
     */
    public synchronized int read() throws IOException {
	// This loops because a single socket.read can still leave r with nothing available. A closed
	// socket ends the stream with -1 rather than an exception.
	while (r.available() == 0) {
	    if (socket.isClosed())
		return -1;
	    socket.read(r);
	}
	int b = r.read();
	return b;
    }


    /**
     * Reads up to <code>len</code> bytes of data from the input stream into
     * an array of bytes.  At most the bytes held by the current record
     * are returned.
     * The number of bytes actually read is returned as an integer.
     * <p>
     * This method blocks until input data is available, end of file is
     * detected, or an exception is thrown.
     *
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset of the data.
     * @param      len   the maximum number of bytes to read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the stream has been reached.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.InputStream#read(byte[], int, int)
     */
    public synchronized int read(byte b[], int off, int len)
							throws IOException {
	// With len 0 this still blocks until r has data, then returns 0.
	while (r.available() == 0) {
	    if (socket.isClosed())
		return -1;
	    socket.read(r);
	}
	// return no more than the current record holds
	int l = java.lang.Math.min(len, r.available());
	// At most what r holds is returned. For example, a caller asking for 1000 bytes when r has 300
	// available gets 300 and must call again.
	r.read(b, off, l);
	return l;
    }


    /**
     * Skips <code>n</code> bytes of input, reading further records
     * as needed.
     * If <code>n</code> is less than zero, no bytes are skipped.
     *
     * @param      n   the number of bytes to be skipped.
     * @return     the number of bytes actually skipped.
     * @exception  IOException  if an I/O error occurs.
     */
    public synchronized long skip(long n) throws IOException {
	// If n is zero or negative, nothing is skipped and 0 is returned. A close stops the loop
	// early, so the result can be below n; for example, n 500 with 200 bytes before the close
	// returns 200.
	int skipped;
	long remaining = n;	// number of bytes remaining to be skipped
	while (remaining > 0) {
	    if (r.available() == 0) {
		if (socket.isClosed())
		    break;
		socket.read(r);
	    }
	   
	    // The cast to int cannot overflow, because the minimum is never above r.available().
	    skipped = (int)java.lang.Math.min(remaining, r.available());
	    r.skip(skipped);
	    remaining -= skipped;
	}
	return n - remaining;
    }

}
