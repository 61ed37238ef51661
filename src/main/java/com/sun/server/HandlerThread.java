package com.sun.server;

import com.sun.server.log.Log;
import com.sun.server.log.TraceLog;
import com.sun.server.util.PerfThread;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Thread per endpoint to handle client requests.
 * Requests are processed through the
 * endpointHandler.handleRequest() method.
 */

class HandlerThread extends PerfThread {

    /**
     * Whether a request is currently being processed.
     */
    private volatile boolean inRequestProcessing = false;
    /**
     * Read by checkShutdown without holding the lock, hence volatile.
     */
    private volatile boolean shutdown = false;
    private long initial;
    private boolean shutdownCalled = false;

    /**
     * Endpoint handler containing protocol logic.
     */
    private EndpointHandler endpointHandler;

    /**
     * Endpoint for this thread.
     */
    private ServiceEndpoint serviceEndpoint;

    /**
     * Thread configuration.
     */
    private ThreadConfig threadConfig;

    /**
     * Cached endpoint used for persistent connections.
     */
    private Endpoint ep;

    /**
     * Constructs a handler thread.
     * This associates this server with the thread configuration of a single
     * thread.
     * @param name thread name
     * @param threadConfig dynamic thread configuration
     * @param endpoint service endpoint
     */
    HandlerThread(String name, ThreadConfig threadConfig, 
		  ServiceEndpoint endpoint) {
	super(name);
	this.threadConfig = threadConfig;
	this.serviceEndpoint = endpoint;
    }

    /**
     * Cache an endpoint for persistent connections.
     */
	void cacheEndpoint(Endpoint ep) {
		this.ep = ep;
	}

    /**
     * Retrieve cached endpoint for persistent connections.
     */
	Endpoint getCachedEndpoint() {
		return ep;
	}

    /**
     * Waits for client service and dispatch request to handler.
     */
    public void run() {

	// create a specific endpoint handler for this thread
	// and handle the request
	endpointHandler = serviceEndpoint.createEndpointHandler();
	while(true) {
	    boolean done = false;
	    try {
		// Marked idle while waiting for a request, so waitForShutdown does not wait on a thread
		// that is only blocked in getEndpoint.
		inRequestProcessing = false;
		if (checkShutdown()) return;		

		// wait for a request and get the endpoint containing data
		Endpoint ep = threadConfig.getEndpoint();
		// Marked busy as soon as a request arrives, before the shutdown check, so a shutdown that
		// starts now still waits for this request.
		inRequestProcessing = true;
		
		if (checkShutdown()) {
		    // If shutdown was requested while this thread was blocked, the received TCP connection
		    // is closed without being handled.
		    if(ep instanceof TcpEndpoint)
			((TcpEndpoint)ep).close();
		    return;
		}

		// handle the request and loop
		try {
		    endpointHandler.handleRequest(ep);
		    done = true;
		} catch(Exception e) { // handling exception 
		    // log it and continue to process requests
		    Log.getErrorLog().write(e);
		    done = true; 
		} catch (Error e) { // handling error
		    done = true;
		    // handling error and exit ! 
		    inRequestProcessing = false;
		    threadConfig.notifyExit(this);
		    try {
			if(ep instanceof TcpEndpoint)
			    ((TcpEndpoint)ep).close();
		    } catch (IOException ex) {}
		    return;
		} finally {
		    // done is still false only if a throwable escaped the catch blocks above; the thread
		    // then reports its exit instead of looping.
		    if (done == false) {
			// something catastrophic just happened
			// handle the error and exit
			inRequestProcessing = false;
			threadConfig.notifyExit(this);		
			return;
		    }
		}
	    } catch (InterruptedIOException e) {
		String msg = e.getMessage();
		// A read timeout whose message ends in "timed out" just restarts the wait. Any other
		// interrupted I/O ends the thread.
		if ((msg != null) && msg.endsWith("timed out")) {
		    // wait for the next client
		} else {
		    Log.getErrorLog().write(e);
		    threadConfig.notifyExit(this);
		    return;
		}
	    } catch (IOException e) {
		TraceLog log = Log.getErrorLog();
		log.write(e);
		log.flush();
		// handle error and exit
		threadConfig.notifyExit(this);
		return;
	    } catch (Exception e) {
		Log.getErrorLog().write(e);
		// handle exception and go for another loop
	    } catch (Error e) {
		// handle error and exit
		threadConfig.notifyExit(this);
		return;
	    }
	}
    }

    boolean checkShutdown() {
	if (shutdown == true) {
	    synchronized(this) {
		// Wakes a waitForShutdown caller, which then sees the thread is idle.
		inRequestProcessing = false;
		notify();
	    }
	    return true;
	}
	return false;
    }

    synchronized void shutdown() {
	shutdown = true;
	// The shutdown time anchors the deadline used by waitForShutdown.
	initial = System.currentTimeMillis();
    }

    synchronized void waitForShutdown(long timeout) {
	
	if (inRequestProcessing == false)
	    return;
	
	long delta = System.currentTimeMillis() - initial;
	// The timeout is given in seconds. For example, timeout 5 with shutdown requested 2000 ms ago
	// allows up to 3000 ms more.
	timeout *= 1000;

	while(inRequestProcessing && (delta < timeout)) {
	    try {
		wait(timeout - delta);
	    } catch (InterruptedException e) {}
	    delta = System.currentTimeMillis() - initial;
	}
	if (inRequestProcessing) {
	    shutdownCalled = true;
	    // A thread still busy after the deadline is forcibly stopped.
	    stop();
	}
    }
}
