package com.sun.server;

import com.sun.server.util.ExProperties;
import com.sun.server.util.ServerTracer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * This class represents a configuration for handler thread management
 * for a ServiceEndpoint.
 *
 */
public class ThreadConfig implements Observer {

    /** Configuration property name prefix */
    private static final String ENDPOINT = "endpoint.";

    /** Default number of threads to always have running */
    private static final int DEFAULT_MIN_THREADS = 10;
    /** Default maximum number of threads to run */
    private static final int DEFAULT_MAX_THREADS = 50;
    /** Default grace period for inactive threads */
    private static final int DEFAULT_GRACE = 30;

    /** List of HandlerThread */
    Vector handlerThreads = new Vector(DEFAULT_MAX_THREADS);
    /** Grace period for inactive threads */
    private int grace = DEFAULT_GRACE;

    /** Minimum and maximum acceptable threads for this endpoint */
    private int minThreads = DEFAULT_MIN_THREADS;
    private int maxThreads = DEFAULT_MAX_THREADS;

    /** Number of threads available */
    private int avail = 0;

    /** Total number of threads */
    private int total = 0;

    /** I am merely a collection of handler threads */
    private ThreadGroup handlers;

    /** Property name prefix specific for this endpoint instance */
    private String prefix;

    /** Service Object */
    private Service service;

    /** ServiceEndpoint associated with me */
    ServiceEndpoint serviceEndpoint;

    /** Shutdown flag */
    boolean shutdown = false;

    /** Tracer */
    private ServerTracer tracer = new ServerTracer("ThreadConfig");

    /* -------------- constructors -------------- */

    /**
     * Construct ThreadConfig managers
     */
    public ThreadConfig(Service service, ServiceEndpoint se) {

	this.service = service;
	this.serviceEndpoint = se;

        // Get my prefix:
	prefix = ENDPOINT + serviceEndpoint.toString() + ".";

	PropertyConfig config = service.getConfiguration();
	ExProperties props = config.getMatchingProperties(prefix);

	config.addObserver(this);

	// A negative configured value makes the constructor throw. Min, max and grace are set in that
	// order, and min and max are not compared with each other.
	load(props);
    }

    /* -------------- properties-access-methods -------------- */

    /**
     * Gets the configured minimum number of threads
     *
     * @return	the configured minimum number of threads
     */
    public int getMinThreads() {
	return minThreads;
    }

    /**
     * Sets the configures minimum number of threads. 
     *
     * @param	minThreads	minimum number of threads
     *
     * @throws	IllegalArgumentException	if minThreads is negative
     */
    public void setMinThreads(int minThreads) {
	// Zero is accepted; only negative counts are refused.
	if (minThreads < 0) {
	    throw new IllegalArgumentException("Endpoint minimum thread count " +
					       "must be positive");
	}
	this.minThreads = minThreads;
    }
    /**
     * Gets the configured maximum number of threads
     *
     * @return	the configured maximum number of threads
     */
    public int getMaxThreads() {
	return maxThreads;
    }

    /**
     * Sets the configures maximum number of threads
     *
     * @param	maxThreads	maximum number of threads
     *
     * @throws	IllegalArgumentException	if maxThreads is negative
     */
    public void setMaxThreads(int maxThreads) {
	if (maxThreads < 0) {
	    throw new IllegalArgumentException("Endpoint maximum thread count " + 
					       "must be positive");
	}
	this.maxThreads = maxThreads;
    }


    /**
     * Gets the configured grace period for inactive threads
     *
     * @return	the configured grace period for inactive threads
     */
    public int getGrace() {
	return grace;
    }

    /**
     * Sets the configured grace period for inactive threads. 
     *
     * @param	grace	grace period
     *
     * @throws	IllegalArgumentException	if grace is negative
     */
    public void setGrace(int grace) {
	if (grace < 0) {
	    throw new IllegalArgumentException("Endpoint grace period must be positive");
	}
	this.grace = grace;
    }

    /**
     * Gets the number of total threads allocated
     *
     * @return	the number of total threads allocated
     */
    public synchronized int getTotal() {
	return total;
    }

    /**
     * Gets the number of available threads
     *
     * @return	the number of available threads
     */
    public synchronized int getAvailable() {
	return avail;
    }


    /**
     * Gets the service endpoint
     *
     * @return	the service endpoint
     */
    public ServiceEndpoint getServiceEndpoint() {
	return serviceEndpoint;
    }


    /* -------------- observer -------------- */

    /**
     * Update on changes to core config properties
     */
    public void update(Observable obs, Object obj) {

	try {
	    // Any ExProperties update reloads the three values. Other notification objects are
	    // ignored.
	    ExProperties props = (ExProperties) obj;
	    load(props);
	} catch (ClassCastException e) {
	    // Not an ExProperties object:
	}
    }

    /* -------------- getting-endpoint-methods -------------- */

    /**
     * Notify available; call endpoint getEndpoint; notify
     * unavailable; start new threads (if necessary).
     */
    Endpoint getEndpoint() throws Exception {
        // avail counts threads blocked waiting for a connection. It rises before the blocking call
        // and falls after it returns or fails.
        Endpoint ep;

	// Increment available thread count:
	notifyAvailable();

	// Get endpoint (block here)
        try {
	    ep = serviceEndpoint.getEndpoint();

            // At this point, assume is thread is busy and not available
            boolean startNewHandler = notifyUnavailable();
    
    	    // createHandler returns null during shutdown, so the flag is checked again before
    	    // start().
    	    if (!inShutdown() && startNewHandler) {
    		// Thread count is falling behind
		createHandler().start();
    	    }
    
    	    return ep;

	} catch (Exception ex) {
	    // On failure the count still drops, but no replacement thread is started.
	    if (notifyUnavailable()) {
		synchronized (this) {
		    total--;
		}
	    }
	    throw ex;

	} catch (Error er) {
	    trace("getEndpoint(): Caught error " + er);
	    notifyUnavailable();
	    throw er;
	}
    }

    /* ---- shutdown-specific-methods ---- */

    /**
     * Initialize shutdown with my handlers. */
    synchronized void initShutdown() {

	trace ("Initialize shutdown");

	shutdown = true;

	// Handler threads are only told to stop here; waitOnShutdown waits for them.
	Enumeration e = handlerThreads.elements();

	while (e.hasMoreElements()) {
	    ((HandlerThread)e.nextElement()).shutdown();
	}
    }

    /**
     * Wait on handler threads to complete shutdown.
     */
    void waitOnShutdown(long timeout) {

	trace ("Wait for shutdown");

	Enumeration e = ((Vector) handlerThreads.clone()).elements();

	while (e.hasMoreElements()) {

	    HandlerThread t = (HandlerThread) e.nextElement();
	    // The timeout applies to each thread in turn, so the total wait can reach the number of
	    // threads times timeout. Each thread is interrupted afterwards, and stopped if it has not
	    // ended.
	    t.waitForShutdown(timeout);

	    t.interrupt();
	    // A thread that is already leaving run() is let go: on JDK 17 a ThreadDeath that
	    // reaches a thread in its exit clean-up ends the whole process with status 1.
	    try {
		t.join(100);
	    } catch (InterruptedException ie) {
	    }
	    if (t.isAlive())
		t.stop();
	}

	// Now close endpoint
	try {
	    // The endpoint is closed only after every handler has been waited on; close errors are
	    // ignored.
	    serviceEndpoint.close ();
	} catch (IOException e5) {
	}
    }

    boolean inShutdown() {

	return shutdown;
    }

    /* ---- private-methods-for-queue-management ---- */

    /**
     * Notify available.
     * In this case, I am actually notifiying myself...
     * Called just prior to calling getEndpoint()
     */
    private synchronized void notifyAvailable() {

	avail++;
    }

    /**
     * Notify unavailable.
     * In this case, I am actually notifiying myself...
     * Called right after calling getEndpoint() and receiving one.
     * Returns whether or not to start a new thread
     */
    private synchronized boolean notifyUnavailable() {

	boolean startNewHandler = false;

        // If no thread is left available, ask for a new one
        avail--;
	// When the last waiting thread takes a connection and fewer than maxThreads exist, a new
	// handler is reserved. total is raised here under the lock, so concurrent callers cannot
	// overshoot maxThreads. For example, with 10 threads and 1 waiting, taking a connection gives
	// avail 0, and an eleventh thread starts.
	if (avail == 0 && !inShutdown() && total < maxThreads) {
	    // Snap - start a new handler
            startNewHandler = true;
	    total++;
	}

	return startNewHandler;
    }

    /**
     * Called directly from handler thread to notify of thread exit.
     *
     * Removes thread from the list and starts a new one if necessary.
     */
    synchronized void notifyExit(HandlerThread t) {

	handlerThreads.removeElement(t);
	total--;

	// Outside shutdown, at least minThreads handlers are kept running by replacing exiting
	// threads.
	while (!inShutdown() && total < minThreads) {

	    // Restart new thread
	    createHandler().start();
	    total++;
	}

	trace("notifyExit(): Thread stopped");
    }

    /**
     * Create minimum number of threads and adds them to the active list
     */
    void createHandlers() {
	handlers = new ThreadGroup("Endpoint-" + serviceEndpoint);

	// Start off with minimum threads
        for (int i = 0; i < minThreads; i++) {
	   createHandler().start();
	   // total counts started handlers; minThreads must already be loaded when this runs.
	   total++;
        }
    }

    /** Counter for handler thread names */
    private int thread_cnt;
    private static final int max_thread = 5000;

    /**
     * Gets a new Handler thread, properly initialized.
     */
    private Thread createHandler() {

	if (inShutdown()) {
	    // Force no more thread creation
	    return null;
	}

	String tname = service.getParameters().getName() + " Handler_" + thread_cnt;
	// The counter runs 0 to 5001 and then wraps to 0, so names repeat after 5002 handlers.
	thread_cnt = thread_cnt > max_thread ? 0 : thread_cnt + 1;

	HandlerThread h = new HandlerThread(tname, this, serviceEndpoint);

	// Synchronize here for cross referencing in terminating
	// threads
	handlerThreads.addElement(h);

	return h;
    }

    /**
     * Check if need to die.
     * This method is called when a Handler thread wakes up from
     * waiting for an endpoint before proceeding to a request.
     *
     * If the thread count is off, stop this thread.
     */
    private synchronized void checkHandlerExit() {

	tracer.trace("Check handler exit");

	if (shutdown || total > minThreads) {
	    Thread.currentThread().stop();
	}
    }

    /* ---- constructor-render-methods ---- */

    /**
     * Load properties specific to this service endpoint */
    private void load (ExProperties config) {

	// request handling threads:
    	setMinThreads(config.getProperty(prefix + "min.threads", minThreads));
    	setMaxThreads(config.getProperty(prefix + "max.threads", maxThreads));
    	setGrace(config.getProperty(prefix + "grace", grace));
    }

    private void trace(String s) {

	tracer.trace(service.getParameters().getName() + " " + s);
    }
}
