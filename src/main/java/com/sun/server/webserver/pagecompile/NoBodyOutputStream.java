/*
 * Discards everything written but counts the bytes, so callers can learn how long a body would
 * have been.
 */
package com.sun.server.webserver.pagecompile;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * Servlet output stream that gobbles up all text.
 *
 *
 */
class NoBodyOutputStream extends ServletOutputStream
{
    private int contentLength = 0;

    int getContentLength() {
        return contentLength;
    }

    public void write(int b) {
        contentLength++;
    }

    public void write(byte buf[], int offset, int len) throws IOException
    {
        // A zero length adds nothing and a negative one is rejected; the offset is never checked.
        if (len >= 0) {
            contentLength += len;
        } else {
            throw new IOException("negative length");
        }
    }
}
