package sun.security.ssl;

import java.io.IOException;

/**
 * An OutputStream for the Client/Server Application to write to.
 */

class AppOutputStream extends SSLOutputStream {

    // The parent SSLSocket
    private SSLSocketImpl socket;

    /**
     * Create an OutputStream to the passed in Socket
     */
    AppOutputStream(SSLSocketImpl socket) {
	// 23 is the application_data content type
	super(new OutputRecord((byte) 23));
	this.socket = socket;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this output stream,
     * filling and sending records as needed.  At least one record
     * is sent, even when <code>len</code> is zero.
     *
     * @param      b     the data.
     * @param      off   the start offset in the data.
     * @param      len   the number of bytes to write.
     * @exception  IOException  if an I/O error occurs.
     */
    public synchronized void write(byte b[], int off, int len)
				throws IOException {
	// The do-while sends r at least once, even for len 0. If r has no room, m is 0, and the record
	// is sent anyway before the loop retries with the same off and len.
	do {
	    int m = java.lang.Math.min(len, r.available());
	    if (m > 0) {
		r.write(b, off, m);
		off += m;
		len -= m;
	    }
	    socket.write(r);
	} while (len > 0);
    }

    /**
     * Sends the buffered output record to the socket.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public synchronized void flush() throws IOException {
	// Writes r whether or not anything has been added since the last send.
	socket.write(r);
    }
}
