package com.sun.server.util.diskcache;

import com.sun.server.util.AsciiBuffer;

import java.io.PrintStream;
import java.net.MalformedURLException;

import sun.servlet.http.MessageBytes;

public class AsciiUrl {

    public AsciiUrl () {
	this(256);
    }
 
    public AsciiUrl (int initialSize) {
	url_buffer = new AsciiBuffer(initialSize);
    }

    public AsciiUrl (MessageBytes mb) 
	throws IllegalArgumentException, MalformedURLException {
	url_buffer = new AsciiBuffer(mb);
	parseFromBuffer();
    }

    public AsciiUrl (AsciiUrl oldUrl) {
	// copy the buffer
	url_buffer = new AsciiBuffer(oldUrl.length());
	url_buffer.append(oldUrl.getUrl());
	// Bytes are copied to the same positions, so the old offsets are reapplied to the new array.
	byte[] buffer = url_buffer.getBuffer();
	// the other (offset, length) pairs
	MessageBytes mb;
	url.setBytes(buffer, 0, oldUrl.length());
	mb = oldUrl.getPath();
	path.setBytes(buffer, mb.getOffset(), mb.getLength());
	mb = oldUrl.getAbsolutePath();
	absolute_path.setBytes(buffer, mb.getOffset(), mb.getLength());
	mb = oldUrl.getQuery();
	query.setBytes(buffer, mb.getOffset(), mb.getLength());
	mb = oldUrl.getScheme();
	scheme.setBytes(buffer, mb.getOffset(), mb.getLength());
	mb = oldUrl.getHost();
	host.setBytes(buffer, mb.getOffset(), mb.getLength());
	port = oldUrl.port;
    }

    public void buildFromBytes(MessageBytes bytes) 
	throws IllegalArgumentException, MalformedURLException {
	url_buffer.reset();
	url_buffer.append(bytes);
	parseFromBuffer();
    }

    /**
     * Clears the parsed parts and the port, but leaves the buffer and the url view as they are.
     */
    public void reset() {
	path.reset();
	absolute_path.reset();
	query.reset();
	scheme.reset();
	host.reset();
	port = -1;
    }

    protected void parseFromBuffer() 
	throws IllegalArgumentException, MalformedURLException {
	int offset = 0, c_offset, limit = 0;
	byte[] buffer = url_buffer.getBuffer(), toLower = url_buffer.getToLower();
	int length = url_buffer.length();
	port = -1;

	// Use MessageBytes.setBytes to build substrings. This is just
	// a (offset,length) pair that points to the string.
	url.setBytes(buffer, offset, length);
	// first, look for colon, slash(es) 
	// scheme:[[//]host[:port]]/path[?query][#fragment]
	if ((offset = url_buffer.indexOf((byte)':', 0)) == -1 || offset > length)
	    throw new MalformedURLException("no colon found");
	// The scheme is everything before the first colon, and its case is kept. Both bytes after the
	// colon must be '/'.
	scheme.setBytes(buffer, 0, offset);
	offset++;
	if (buffer[offset++] != (byte)'/' || buffer[offset++] != (byte)'/')
	    throw new MalformedURLException(" // not found after colon");

	c_offset = limit = offset;
	
	limit = url_buffer.indexOf((byte)'/', limit);
	c_offset = url_buffer.indexOf((byte)':', c_offset);
	if (limit == -1 || limit > length)
  	    throw new MalformedURLException("no terminating slash");
	// port specified
	if (c_offset != -1 && c_offset < limit) {
	    try {
		port = url_buffer.parseInt(c_offset+1, limit - c_offset - 1);
	    } catch (NumberFormatException nfe) {
		throw new MalformedURLException("invalid port number");
	    }
	    host.setBytes(buffer, offset, c_offset - offset);
	    // change the string to lowercase
	    for (; offset < c_offset; offset++) {
		// Lowercasing rewrites the buffer itself, so toString, equals and getBytes all see the
		// lowercased host.
		buffer[offset] = toLower[buffer[offset]];
	    }
	} else {
	    // the string is more or less OK, except, maybe, the case
	    host.setBytes(buffer, offset, limit - offset);
	    for (; offset < limit; offset++) {
		buffer[offset] = toLower[buffer[offset]];
	    }
	}
	
	// advance from the slash until question mark, space, or EOL is found
	offset = limit;
	byte b;
	for (b = buffer[offset++];
	     b != (byte)'?' && !AsciiBuffer.isWhite(b) && offset < length;
	     b = buffer[offset++]) {}
	// path and absolute_path both start at the slash after the host;
	// absolute_path also covers the query
	path.setBytes(buffer, limit, offset - limit);
	if (b == (byte)'?') {
	    // parse query
	    c_offset = offset;
	    offset = url_buffer.endOfWord(c_offset);
	    if (offset == -1) 
		throw new IllegalArgumentException("no query termination found");
	    query.setBytes(buffer, c_offset, offset - 1 - c_offset);
	} else 
	    query.reset();
	absolute_path.setBytes(buffer, limit, offset - limit);
    }

    /** Compares the raw bytes of the two URL buffers.
     */
    public boolean equals(Object o) {
	// A non-AsciiUrl argument throws ClassCastException; URLs of different length are unequal,
	// otherwise the first length() bytes of the buffers are compared.
	AsciiUrl that = (AsciiUrl)o;
	int offset = 0, limit = url_buffer.length();
	// Parsing lowercases the host, so two parsed URLs that differ only in host case compare equal.
	if (that.url_buffer.length() != limit) return false;
	byte[] buffer = url_buffer.getBuffer(), buffer1 = that.url_buffer.getBuffer();
	for (;offset < limit; offset++) {
	    if(buffer[offset] != buffer1[offset]) return false;
	}
	return true;
    }

    public MessageBytes getQuery () {
	return query;
    }

    public MessageBytes getUrl () {
	return url;
    }

    public MessageBytes getPath () {
	return path;
    }

    public MessageBytes getScheme () {
	return scheme;
    }

    public MessageBytes getHost () {
	return host;
    }

    public int getPort () {
	return port;
    }

    public MessageBytes getAbsolutePath () {
	return absolute_path;
    }

    public int length() {
	return url_buffer.length();
    }

    public String toString() {
	return url_buffer.toString();
    }

    public void dump(PrintStream os) {
	os.println("AsciiUrl at "+ url_buffer.getBuffer() +
			   " length "+ length() + " capacity "+url_buffer.getBuffer().length);
	os.println("scheme = \""+ scheme +  '"');
	os.println("host = \""+ host + '"');
	os.println("port = \""+ port + '"');
	os.println("absolute_path = \""+ absolute_path +  '"');
	os.println("path   = \""+ path + '"');
	os.println("url    = \""+ url +  '"');
	os.println("query  = \""+ query + '"');
    }

    public void dump() {
	dump(System.err);
    }

    public int hashCode() {
	int retval = 0;
	byte[] buffer = url_buffer.getBuffer(), toLower = url_buffer.getToLower();

	// Mixes 4 bytes from the host start with the 10 bytes ending at the path end, whatever the
	// real lengths, so a window can take in neighbouring bytes. Starting at 0, host bytes 'a' then
	// 'b' give (0+1)*30 = 30 and then (30+2)*30 = 960. Int overflow simply wraps. Equal parsed
	// buffers give equal offsets and bytes, so equal URLs hash alike.
	int offset = host.getOffset(), limit = offset + 4;

	while (offset < limit) {
	    retval = (retval + (1 + toLower[buffer[offset++]] - 'a')) * 30;
	}

	limit = path.getOffset() + path.getLength();
	offset = limit - 10;

	while (offset < limit) {
	    retval = (retval + (1 + buffer[offset++] - '.')) * 40;
	}

	return retval;
    }

    public byte[] getBytes () {
	return url_buffer.getBuffer();
    }

    /**
     * Owns the bytes. Every MessageBytes field below is set to offsets and lengths within this
     * buffer's array.
     */
    private AsciiBuffer url_buffer;
    protected final MessageBytes  scheme = new MessageBytes();
    protected final MessageBytes  host = new MessageBytes();
    protected int port;
    protected final MessageBytes  url = new MessageBytes();
    protected final MessageBytes  path = new MessageBytes();
    protected final MessageBytes  absolute_path = new MessageBytes();
    protected final MessageBytes  query = new MessageBytes();
}
