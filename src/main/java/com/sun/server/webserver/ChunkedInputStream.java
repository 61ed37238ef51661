package com.sun.server.webserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an HTTP/1.1 request sent with "Transfer-Encoding: chunked".
 * The constructor reads the whole chunked body (chunks, last chunk and
 * trailer lines) from the connection and keeps the decoded bytes, so the
 * connection is positioned at the next request and the request's
 * HttpInputStream can be set to read from this stream.
 *
 * When given the request's own HttpInputStream, the body is read from the
 * stream underneath it.
 */
class ChunkedInputStream extends InputStream {

    private byte[] buf;
    private int pos;

    /**
     * Reads and decodes the chunked body from the given stream.
     *
     * @param in the stream positioned at the start of the body.
     * @throws IOException on a read error, an early end of stream or a
     * bad chunk size line.
     */
    ChunkedInputStream(InputStream in) throws IOException {
	if (in instanceof HttpInputStream)
	    in = ((HttpInputStream) in).getRawInputStream();
	ByteArrayOutputStream body = new ByteArrayOutputStream();
	byte[] b = new byte[4096];
	int size;
	// A size of 0 is the last chunk and ends the loop; the trailer follows.
	while ((size = readChunkSize(in)) > 0) {
	    while (size > 0) {
		// Never reads past the end of the chunk, so its CRLF and the next size line stay in the
		// stream.
		int n = in.read(b, 0, Math.min(size, b.length));
		if (n < 0)
		    throw new EOFException("end of stream inside a chunk");
		body.write(b, 0, n);
		size -= n;
	    }
	    // CRLF after the chunk data
	    readLine(in);
	}
	// trailer lines up to the empty line
	while (readLine(in).length() > 0)
	    ;
	// The whole body is held in memory; pos starts at 0 and only moves forward.
	buf = body.toByteArray();
    }

    /**
     * Reads a chunk size line: hexadecimal size, optionally followed by
     * ";" and chunk extensions.
     */
    private static int readChunkSize(InputStream in) throws IOException {
	String line = readLine(in);
	int semi = line.indexOf(';');
	if (semi >= 0)
	    line = line.substring(0, semi);
	try {
	    // For example "1a;name=x" gives 26.
	    return Integer.parseInt(line.trim(), 16);
	} catch (NumberFormatException e) {
	    throw new IOException("bad chunk size: " + line);
	}
    }

    /**
     * Reads a line ended by LF (a CR before it is dropped).
     */
    private static String readLine(InputStream in) throws IOException {
	StringBuffer sb = new StringBuffer();
	int c;
	// Every CR on the line is dropped, not only one before the LF.
	while ((c = in.read()) != '\n') {
	    if (c < 0)
		throw new EOFException("end of stream in chunked body");
	    if (c != '\r')
		sb.append((char) c);
	}
	return sb.toString();
    }

    public int read() {
	return (pos < buf.length) ? (buf[pos++] & 0xff) : -1;
    }

    public int read(byte[] b, int off, int len) {
	if (pos >= buf.length)
	    return -1;
	// Returns fewer bytes than asked for only at the end of the body.
	if (len > buf.length - pos)
	    len = buf.length - pos;
	System.arraycopy(buf, pos, b, off, len);
	pos += len;
	return len;
    }

    public int available() {
	return buf.length - pos;
    }
}
