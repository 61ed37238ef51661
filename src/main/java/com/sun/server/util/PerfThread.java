package com.sun.server.util;

/*
sneaky way to get a per-thread data for per-thread temporary buffers
*/

public class PerfThread extends Thread {

    private final static int PRIVATE_BYTE_ARR_SIZE = 256;

    private byte[] ts_buf;
    private int size = PRIVATE_BYTE_ARR_SIZE;

public PerfThread(String tName)
{
    super(tName);
}

public byte[] getBuffer() 
{
    // Allocated on first use with the size at that moment; later setBufferSize calls do not resize
    // it.
    if (ts_buf == null)
	ts_buf = new byte[size];
    return ts_buf;
}

public void setBufferSize(int bufsize)
{
    size = bufsize;
}

}
