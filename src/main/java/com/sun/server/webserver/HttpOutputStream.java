/*
 * Extends the servlet output stream with a buffer-only mode. In this mode written bytes are kept
 * in memory instead of being sent, and package code reads them back through getBuffer and
 * getCount. Bytes pile up in buf and move into the growing array buf1 whenever buf is flushed or a
 * write is too large for it. In filter mode, close also closes the wrapped stream and can signal a
 * handler. next resets this state for the next response.
 */
package com.sun.server.webserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;

public class HttpOutputStream extends sun.servlet.http.HttpOutputStream
{
    private HttpServiceHandler handler;
    private boolean inFilter=false;
    private boolean writeToBufferOnly=false;

    public HttpOutputStream(int len)
    {
        super(len);
    }

    // buf1 holds bufferedbytes
    private byte buf1[]= new byte[0];
    /**
     * Number of valid bytes in buf1. buf1 itself may be longer than this count.
     */
    private int count1;

    public HttpOutputStream()
    {
        this(4096);
    }

    public OutputStream getRawOutputStream()
    {
        return out;
    }

    public void next()
    {
        super.next();
        // Clears the buffered count and leaves buffer-only mode, so the next response starts
        // empty. The old buf1 array is kept and later overwritten.
        count1=0;
        writeToBufferOnly=false;
    }

    public void close() throws IOException
    {
        super.close();
        // In filter mode the wrapped stream is also closed. The handler is signalled unless that
        // stream is a PipedOutputStream.
        if (inFilter)
        {
            out.close();

            if (handler!=null)
            {
                if (!(out instanceof PipedOutputStream))
                    handler.signalToClose();
            }
        }
        inFilter=false;
        handler=null;
    }

    protected void flushBytes() throws IOException
    {
        if (!writeToBufferOnly)
        {
            super.flushBytes();
            return;
        }
        else
        {
        
            // Instead of sending, buf's bytes are appended to buf1, which grows by buf.length. For
            // example, with count1=10, count=100 and a 4096-byte buf, buf1 grows by 4096 and
            // count1 becomes 110.
            if (count>0)
            {  
                byte buf2[]= new byte[buf1.length+buf.length];
                System.arraycopy(buf1, 0, buf2, 0, count1);
                buf1=buf2;
                System.arraycopy(buf, 0, buf1, count1, count);
                count1+=count;
                count=0;
            }
        }
    }



    public void write(byte[] b, int off, int len) throws IOException
    {
        
        if (!writeToBufferOnly)
        {
            super.write(b,off,len);
            return;  
        }
        else
        {
                // buffer-only mode: keep all output in memory.
            if (len < 0)
        throw new IllegalArgumentException();

            if (total + len > limit)
               check(len);

            // A write at least as large as buf skips buf. Pending bytes in buf are moved into buf1
            // first so the order is kept, then b is copied straight after them.
            if (len >= buf.length)
            {
                // Flush before writing the remaining bytes
                flushBytes();
                total += len;
                byte buf2[]= new byte[buf1.length+len];
                System.arraycopy(buf1, 0, buf2, 0, count1);
                buf1=buf2;
                System.arraycopy(b, off, buf1, count1, len);
                count1+=len;
                count=0;
                return;
            }
            else if (len > buf.length-count)
                flushBytes();


            // A small write goes into buf. If it would not have fit, buf was emptied into buf1
            // just before.
            System.arraycopy(b, off, buf, count, len);
            count += len;
            total += len;
            countedLength+=len;
        }
    }

    void setWriteToBufferOnly(boolean wb)
    {
        writeToBufferOnly=wb;
    }

    /**
     * Once anything has moved into buf1, bytes still sitting in buf are not counted here until
     * flushBytes moves them.
     */
    int getCount()
    {
        if (count1==0)
            return count;
        else
            return count1;
    }

    byte[] getBuffer()
    {
        if (count1==0)
            return buf;
        else
            return buf1;
    }

    void setSignalOnClose(HttpServiceHandler han)
    {
        handler=han;
    }

    void setInFilter()
    {
        inFilter=true;
    }

}
