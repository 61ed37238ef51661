/*
 * Holds a file's full contents in memory with its MIME type and modification time as a Cacheable
 * entry. The constructor reads all bytes up front, and later reads are served from that copy.
 */
package com.sun.server.http;

import com.sun.server.util.Cacheable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CachedFile implements Cacheable {

    private byte[] buf;
    private int len;
    private String mime;
    private long mtime;
    private Object cacheContext;

    CachedFile(InputStream in, int len, String mimeType, long mtime)
	throws IOException
    {
	this.len = len;
	this.mime = mimeType;
	this.mtime = mtime;
	this.buf = new byte[len];

	int r, count = 0;
	// Loops because one read may return fewer bytes than asked; it stops at len bytes or at end of
	// stream.
	while ((count < len)
	       && ((r = in.read(buf, count, len - count)) >= 0))
	{
	    count += r;
	}
	// Fewer than len bytes means the stream ended early, so the file no longer matches the given
	// length.
	if (count != len) {
	    throw new IOException("File size changed");
	}
    }

    public int length() {
	return len;
    }

    public String mimeType() {
	return mime;
    }

    public long lastModified() {
	return mtime;
    }

    public int size() {
	return len;		// a first guess
    }

    public void setContext(Object o) {
	cacheContext = o;
    }
    
    public Object getContext() {
	return cacheContext;
    }

    public boolean replaceNotify() {
	return true;
    }


    InputStream getInputStream() {
	return new ByteArrayInputStream(buf);
    }

    void writeTo(OutputStream out) throws IOException {
	out.write(buf, 0, buf.length);
    }
}
