package com.sun.server.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * read all of InputStream and store its bytes in a byte array
 */
class CachedBytes {
    private byte[] buf;
    private int len;

    CachedBytes(InputStream is, int size) throws IOException {
	this.len = size;
	this.buf = new byte[len];
	int off = 0;
	int rd;
	// read may return fewer bytes than asked, so this loops until size bytes are read or the
	// stream ends.
	while (off < len && (rd = is.read(buf, off, len - off)) >= 0) {
	    off += rd;
	}
	// A shorter stream throws here. Bytes beyond size are never read, so a longer stream goes
	// unnoticed.
	if (off != len) {
	    throw new IOException("File size changed");
	}
    }

    InputStream getInputStream() {
	// Each call gives an independent stream over the same array.
	return new ByteArrayInputStream(buf);
    }
}
