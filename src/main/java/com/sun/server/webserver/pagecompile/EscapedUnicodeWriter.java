package com.sun.server.webserver.pagecompile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A Writer that passes printable ASCII through and writes all other
 * characters as Java Unicode escapes (e.g. '\u0061').
 *
 *
 */
public class EscapedUnicodeWriter extends Writer
{
    private OutputStream mOut;
    
    /**
     * One scratch buffer is reused by every escape, so an instance should not be written from
     * several threads at once.
     */
    private byte[] mTempArray = new byte[6];

    public EscapedUnicodeWriter(OutputStream out)
    {
        mOut = out;
    }

    public void write(char[] cbuf, int off, int len)
        throws IOException
    {
        if (mOut == null)
            throw new IOException("Stream closed");
        for (int i = off, end = off + len; i < end; i++) {
            char ch = cbuf[i];
            if (   (' ' <= ch && ch <= '~')
                || (ch == '\n') || (ch == '\r') || (ch == '\t')) {
                mOut.write(ch);
            } else {
                mTempArray[0] = '\\';
                mTempArray[1] = 'u';
                mTempArray[2] = (byte) Character.forDigit((ch & 0xf000)>>12, 16);
                mTempArray[3] = (byte) Character.forDigit((ch & 0x0f00)>>8, 16);
                mTempArray[4] = (byte) Character.forDigit((ch & 0x00f0)>>4, 16);
                mTempArray[5] = (byte) Character.forDigit(ch & 0x000f, 16);
                mOut.write(mTempArray);
            }
        }
    }
    
    public void flush() throws IOException
    {
        mOut.flush();
    }
    
    public void close() throws IOException
    {
        if (mOut == null)
            return;
        // A second close returns early at the null check.
        mOut.close();
        mOut = null;
    }

}
