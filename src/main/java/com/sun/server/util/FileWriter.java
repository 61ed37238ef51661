package com.sun.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the contents of a cache entry to its file on disk in a
 * thread of its own. When done it tells the entry, through ready() or
 * dataWriteFailed(), and wakes the threads waiting in waitForDone().
 */
class FileWriter extends Thread {
    private URLContentsImpl ce;
    private String file;
    private InputStream in;
    private boolean done = false;
    private boolean ok = false;

    FileWriter(URLContentsImpl ce, String file, InputStream in) {
	this.ce = ce;
	this.file = file;
	this.in = in;
    }

    public void run() {
	boolean written = false;
	OutputStream out = null;
	try {
	    // The directory of the host is made on the first file cached from it.
	    new File(new File(file).getParent()).mkdirs();
	    out = new FileOutputStream(file);
	    byte buf[] = new byte[4096];
	    int n;
	    // read returns -1 only at the end of the stream.
	    while ((n = in.read(buf)) >= 0) {
		out.write(buf, 0, n);
	    }
	    // The stream is closed before the write counts as done, so a failure to flush on close
	    // counts as a failed write.
	    out.close();
	    out = null;
	    written = true;
	} catch (IOException e) {
	} finally {
	    try {
		// The input is closed whether the write succeeded or not.
		in.close();
	    } catch (IOException e) {
	    }
	    if (out != null) {
		try {
		    out.close();
		} catch (IOException e) {
		}
	    }
	}
	if (written) {
	    // The entry is marked ready before the waiters wake, so they find the file usable.
	    ce.ready();
	    finish(true);
	} else {
	    // Waiters may hold the entry's lock while waiting here, so they are woken before the
	    // entry, which needs that lock, is told.
	    finish(false);
	    ce.dataWriteFailed();
	}
    }

    /**
     * The flags are set under the lock waitForDone waits on, so no waiter misses the change.
     */
    private synchronized void finish(boolean ok) {
	this.ok = ok;
	done = true;
	notifyAll();
    }

    /**
     * Waits until the file is written.
     * @return true if the whole contents reached the file
     */
    synchronized boolean waitForDone() {
	// The loop guards against spurious wakeups.
	while (!done) {
	    try {
		wait();
	    } catch (InterruptedException e) {
		// When interrupted, this returns false even though the write may still succeed.
		return false;
	    }
	}
	return ok;
    }
}
