/*
 * Adapts a RandomAccessFile to the OutputStream interface, writing at the file's current pointer
 * and advancing it, so data overwrites or extends the file from there.
 */
package com.sun.server.webserver.session;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessOutputStream extends OutputStream {
    RandomAccessFile mFile;
    public RandomAccessOutputStream(RandomAccessFile file)
    {
        mFile = file;
    }

    public void write(byte[] b) throws IOException
    {
        mFile.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        mFile.write(b, off, len);
    }

    /**
     * Writes only the low eight bits of b.
     */
    public void write(int b) throws IOException {
        mFile.write(b);

    }

    /**
     * Closes the wrapped file itself.
     */
    public void close() throws IOException {
        mFile.close();
    }
}
