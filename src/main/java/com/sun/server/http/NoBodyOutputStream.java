package com.sun.server.http;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * An output stream that discards the body and only counts its length.
 */
class NoBodyOutputStream extends ServletOutputStream {

    /**
     * Only the length is tracked; the written bytes are discarded.
     */
    private int contentLength = 0;

    /** Returns the numbers of bytes written to this stream. */
    int getContentLength() {
	return contentLength;
    }

    public void write(int b) {
	contentLength++;
    }

    public void write(byte buf[], int offset, int len) throws IOException {
	// A length of zero is accepted and a negative one is rejected; the buffer and offset are not
	// checked.
	if (len >= 0) {
	    contentLength += len;
	} else {
	    throw new IOException("negative length");
	}
    }

}
