package com.sun.server.util;

/**
 * This class implements a smarter thread pool.  This implementation
 * doles out work to threads that are already running (as opposed
 * to just keeping track of them in a queue or something).
 */

public class ThreadPool {

    /**
     * Construct a thread pool.
     * @param minSize     the initial number of threads
     * @param maxSize     the maximum number of threads to create
     */

    public ThreadPool(int minSize, int maxSize) {

	this.maxSize   = maxSize;
	this.minSize   = minSize;
	
	// Slot indices run from 0 to maxSize-1 and index threads, freeQ and busyMap alike.
	threads = new PThread[maxSize];
	freeQ = new int[maxSize];
	busyMap = new boolean[maxSize];

	// Every slot starts in the free queue, but only the first minSize get a running thread.
	// getFree creates the others on first use.
	for (int i = 0; i < maxSize; i++ ) {
	    if( i < minSize ) {
	        threads[i] = new PThread(this, i);
                threads[i].start();
            }
	    busyMap[i] = false;
	    enqFree(i);
	}
    }

    /**
     * Gets a thread from the thread pool and hands it the Runnable.
     * If there is not a free thread for the pool, then this routine
     * will block until one is available.
     * @param c The Runnable to give to the PThread
     */
    
    public synchronized void getThread(Runnable c) 
	throws InterruptedException {
	
	// Waits in a loop until done's notifyAll. noFree may also reclaim busy slots whose threads
	// have gone idle.
	while (noFree()) {
	    wait();
	}

	PThread p = getFree();
	p.invoke(c);
	return;
    }

    /**
     * Call back to notify the threadpool that this blocking operation
     * has finished.  
     */

    synchronized void done(int index, boolean destroyed) {
	if (destroyed) {
	    // Clearing the slot makes getFree create a new thread for this index.
	    threads[index] = null;
	    if (busyMap[index]) {
		setFree(index);
	    }
	}
	notifyAll();
    }

    private PThread getFree() {

	PThread t = null;
	int index = deqFree();
	// The slot is marked busy before it is handed out, so areBusy will not requeue it until its
	// thread reports idle.
	busyMap[index] = true;
	if( threads[index] == null ) {
	    t = new PThread(this, index);
	    threads[index] = t;
	    t.start();
	} else {
	    t = threads[index];
	}

	return t;
    }

    /**
     * Determines if we are busy
     */

    private boolean areBusy() {
	boolean isBusy = true;
	
	for (int i = 0; i < maxSize; i++ ) {
	    // A busy-marked slot whose thread is idle is requeued, and a slot not marked busy counts
	    // as available. The method returns true only when every slot is busy and working.
	    if (busyMap[i] && !threads[i].isBusy()) {
		isBusy = false;
		setFree(i);
	    }
	    else if( (busyMap[i] == false) ) {
		isBusy = false;
	    }
	}
	return isBusy;
    }

    /**
     * Sets a thread free
     */
    private final void setFree(int i) {
	busyMap[i] = false;
	enqFree(i);
    }

    /**
     * Adds a thread index to the free queue.
     */
    private void enqFree(int free) {
	// The pool monitor is taken before freeQ in getThread, so that nesting order must be kept.
	synchronized(freeQ) {
	    freeQ[freeHead] = free;
	    // freeQ is a ring of maxSize entries: head is the write position and tail the read
	    // position, both wrapping modulo maxSize.
	    freeHead = (freeHead + 1) % maxSize;
	    freeCount++;
	}
    }

    /**
     * Takes the next thread index from the free queue.
     */

    private int deqFree() {
	int free = -1;
	synchronized(freeQ) {
	    free = freeQ[freeTail];
	    freeTail = (freeTail + 1) % maxSize;
	    freeCount--;
	}
	return free;
    }

    /**
     * Determines if there is a free PThread.   Yes, this looks time
     * intensive but it only occurs if there is no free PThread.
     */

    private boolean noFree() {

	boolean result = false;

	synchronized(freeQ) {
	    // The full scan in areBusy runs only when the queue is empty.
	    result = freeCount <= 0;
	    if( result ) {
		result = areBusy();
	    }
	}
	return result;
    }

    private int maxSize;
    private int minSize;

    // For thread pooling
    private PThread[] threads;

    // Free Queue
    private int       freeCount;  // Number of queued free indices
    private int []    freeQ;
    private int       freeHead;
    private int       freeTail;

    // Checks to see if the thread is free
    private boolean[] busyMap;

    private final static boolean debug = false;
}
