package com.sun.server.util;

/**
 *  A buffer manager manages buffers of a fixed size. Clients <I>allocate</I>
 *  buffers from the manager and later return them. The buffer manager 
 *  delivers pre-allocated buffers to clients, thereby saving time and
 *  resources.
 */

public class BufferManager {

    /**
     * The pool holds at most POOL_SIZE returned buffers of ALLOC_SIZE bytes, shared by all
     * threads.
     */
    private static final int ALLOC_SIZE = 32768;	// Size of buffers
    private static final int POOL_SIZE = 32;
    private static byte buffers[][] = new byte[POOL_SIZE][];
    private static int index = 0;
    
    /**
     *  Allocate a buffer of the size that the manager has and return it.
     *  The client must return the allocated buffer to the manager with
     *  {@link #free} when the work with it is done.
     *
     *  @return  a buffer in the size of the manager.
     */

    public static synchronized byte[] alloc () {
	// With an empty pool a new buffer is made, so there is no limit on how many are handed out.
	if (index == 0)	return new byte[ALLOC_SIZE];
	// Pooled buffers are not cleared and still hold their previous contents.
	index--; return buffers[index];
    }

    /**
     *  Free a buffer and return it to the manager. 
     *
     *  @param  buf  a buffer previously allocated by the manager and now
     *               being returned.
     *
     *  @exception IllegalArgumentException if the buffer is not in the
     *             size of the manager, i.e. the buffer was allocated
     *             with another manager.
     */

    public static synchronized void free (byte[] buf) {
	if (buf.length != ALLOC_SIZE) {
	    throw new IllegalArgumentException();
	}
	// Once the pool is full, further freed buffers are dropped. A buffer must be freed only once,
	// or the pool holds it twice.
	if (index < POOL_SIZE)
	    buffers[index++] = buf;
    }

    public static byte[] getThreadSpecificBuffer(int size) {
    	byte[] ret = null;
    	Thread current = Thread.currentThread();
    	if (current instanceof PerfThread)
    	    ret = ((PerfThread) current).getBuffer();
    	if ((ret == null) || (ret.length < size))
    	    return new byte[size];
    	else
    	    return ret;
    }
}
