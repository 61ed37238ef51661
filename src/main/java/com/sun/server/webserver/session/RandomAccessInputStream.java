/*
 * Adapts a RandomAccessFile to the InputStream interface, so stream readers consume the file from
 * its current file pointer; every read and skip moves that same pointer.
 */
package com.sun.server.webserver.session;

import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessInputStream extends InputStream {
    RandomAccessFile mFile;
    public RandomAccessInputStream(RandomAccessFile file) {
        mFile = file;
    }

    public synchronized int read() throws java.io.IOException {
        return mFile.read();
    }

    public synchronized int read(byte[] b) throws java.io.IOException {
        return mFile.read(b);
    }

    public synchronized int read(byte[] b, int off, int len) throws java.io.IOException {
        return mFile.read(b,off,len);
    }

    public synchronized long skip(long n) throws java.io.IOException {
        // Clamps n to the bytes left before the end: with length 100, pointer 90 and n 25, it
        // seeks to 100 and returns 10.
        long nfree = mFile.length() - mFile.getFilePointer();
        if (n> nfree)
            n = nfree;
        mFile.seek(mFile.getFilePointer() + n);

        return n;
    }


    public int available() throws java.io.IOException {
        return (int)(mFile.length() - mFile.getFilePointer());
    }

    /**
     * Closes the wrapped file itself.
     */
    public void close() throws java.io.IOException {
        mFile.close();
    }

}
