package com.sun.server;

import com.sun.server.security.ServletSecurity;

import java.io.IOException;
import java.net.URL;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet invocation manager
 *
 * Each servlet has a thread which is contained within the servlet thread group, 
 * and which must support the javax.servlet.Servlet API.
 *
 * The servlet is loaded through the class loader provided by the
 * ServletSecurity security manager.
 *
 * Each servlet's thread is part of its own thread group.
 *
 * To simplify programming, methods postEvent() and getNextEvent() can be used
 * to wake up the servlet thread and transfer data.
 */

class Dispatcher implements Servlet, Runnable {

    /**
     * The servlet this object is dispatching.
     */
    private Servlet servlet;

    /**
     * The servlet's thread.
     */
    private Thread servletThread;

    /**
     * The servlet's thread group.
     */
    private ThreadGroup servletGroup;

    /**
     * Current servlet configuration.
     */
    private ServletConfig conf;

    /**
     * Current servlet class loader.
     */
    private ClassLoader loader;

    /**
     * Current servlet event.
     */
    private int event;

    /**
     * Exception thrown when executing the event.
     */
    private Exception ex;

    /**
     * Whether the action is done.
     */
    private boolean done;

    /**
     * Slot used for synchronization.
     * Since only one event at a time will ever occurs, not separate
     * lock is needed.
     */
    private boolean freeSlot;

    /**
     * Next client request being processed by servlet.
     */
    private ServletRequest nextRequest;

    /**
     * Next client response to be returned by servlet.
     */
    private ServletResponse nextResponse;

    /**
     * Current servlet information.
     */
    private String info;

    /**
     * Service event. Called to retrieve servlet information.
     * @see #init
     * @see #service
     * @see #destroy
     */
    private static final int SERVLET_INFO = 1;

    /**
     * Service event. Called to initialize servlet state.
     * @see #getServletInfo
     * @see #service
     * @see #destroy
     */
    private static final int SERVLET_INIT = 2;

    /**
     * Servlet event. Called to service a client request.
     * @see #getServletInfo
     * @see #init
     * @see #destroy
     */
    private static final int SERVLET_REQUEST = 3;

    /**
     * Servlet event. Called when servlet is being unloaded.
     * @see #getServletInfo
     * @see #init
     * @see #service
     */
    private static final int SERVLET_DESTROY = 4;

    /**
     * Event names.
     */
    static final String []eventString = {
	"SERVLET_INFO",
	"SERVLET_INIT",
	"SERVLET_REQUEST",
	"SERVLET_DESTROY"
    };

    /**
     * Creates a servlet dispatcher for the specified binary class name.
     * @param className binary class name of the servlet to dispatch.
     * @param codebase servlet's code base
     * @exception ClassNotFoundException if servlet could not be found.
     * @exception InstantiationException if servlet could not be instantiated.
     * @exception IllegalAccessException if servlet code could not be accessed,
     *             or if SecurityManager is not ServletSecurity
     */
    public Dispatcher(String className, URL codebase) 
	throws ClassNotFoundException, InstantiationException, 
	       IllegalAccessException {
	// create servlet
	servlet = load(className, codebase);

	// create servlet context and thread
	String servletName = "servlet-" + className;
	// The servlet is loaded before any thread or group exists, so a failed load leaves no thread
	// behind.
	servletGroup = 
	    new ThreadGroup("Group-" + servletName);
	servletThread = 
	    new Thread(servletGroup, this, "Thread-" + servletName);
	// The thread starts here, but postEvent blocks until run() first marks the slot free, so early
	// calls simply wait.
	servletThread.start();
    }

    /**
     * Gets servlet class loader.
     * @return back servlet's loader
     */
    ClassLoader getClassLoader() {
	return loader;
    }

    /**
     * Loads servlet.
     * Instantiates servlet given its binary name.
     * @param className binary class name of the servlet to load
     * @param codebase servlet's code base
     * @exception ClassNotFoundException if servlet could not be found.
     * @exception InstantiationException if servlet could not be instantiated.
     * @exception IllegalAccessException if servlet code could not be accessed
     *             or if SecurityManager is not ServletSecurity
     */
    private Servlet load(String className, URL codebase) 
	throws ClassNotFoundException, InstantiationException, 
	       IllegalAccessException {
	SecurityManager sm = System.getSecurityManager();
	Servlet servlet = null;
	// Loading needs a ServletSecurity manager to supply the code-base class loader; with no
	// manager or any other kind, the servlet is refused.
	if (sm != null && sm instanceof ServletSecurity) {
	    loader = ((ServletSecurity)sm).getClassLoader(codebase);
	    servlet = (Servlet) loader.loadClass(className).newInstance();
	} else  {
	    throw new IllegalAccessException("won't dispatch -- no service security manager");
	}
	return servlet;
    }

    /**
     * Returns a string containing information about the servlet,
     * as returned by the servlet itself.
     */
    public String getServletInfo() {
	try {
	    postEvent(SERVLET_INFO, null, null);
	} catch(Exception e) {
	    // IGNORE : exception  can never occurs in this case 
	}
	// This is read after the servlet thread has completed the event; if the event failed, the
	// previous value is returned.
	return info;
    }

    /**
     * Called by the server of the servlet when it is loaded and
     * initialized by the server and its thread group.
     * @param config servlet configuration
     * @exception ServletException servlet initialization failed
     */
    public void init(ServletConfig config) throws ServletException {
	// A ServletException from the servlet's init propagates; only IOException is dropped. conf is
	// stored before the event runs, so getServletConfig returns it even when init fails.
	try {
	    postEvent(SERVLET_INIT, config, null);
	} catch(IOException e) {
	    // IGNORE : exception can never occurs in this case
	}
    }

    /**
     * Returns the servlet configuration passed to <b>init</b>.
     * @see #init
     */
    public ServletConfig getServletConfig() {
	return conf;
    }

    /**
     * Services a single client request.
     * The request is handed over to the servlet thread.
     * @param request client's request
     * @param response client's response
     * @exception ServletException servlet processing failed
     * @exception IOException servlet IO failed
     */
    public void service(ServletRequest request, ServletResponse response) 
	throws ServletException, IOException {
	postEvent(SERVLET_REQUEST, request, response);
    }

    /**
     * Destroy the servlet.
     * This is called by the servlet before unloading.
     */
    public void destroy() {
	try {
	    postEvent(SERVLET_DESTROY, null, null);
	} catch(Exception e) {}
    }

    /**
     * Post an event to the servlet thread.
     * @param eventCode event code
     * @param arg1 first event argument
     * @param arg2 second event argument
     */
    private synchronized void postEvent(int eventCode, Object arg1, Object arg2)
	throws ServletException, IOException {
	
	// wait that the event slot is free
	while (!freeSlot) {
	    // Only one event is ever in flight; later callers queue here. Interrupts are ignored, so
	    // waiting continues until the slot is released.
	    try {
		wait();
	    } catch(InterruptedException e) {}
	}
	// slot is free
	// store event
	freeSlot = false;
	event = eventCode;

	// handle event specific parameters
	switch(event) {
	case SERVLET_INIT:
	    conf = (ServletConfig)arg1;
	    break;
 
	case SERVLET_REQUEST:
	    nextRequest = (ServletRequest)arg1;
	    nextResponse = (ServletResponse)arg2;
	    break;
	}

	// wake up dispatcher thread
	done = false;
	// Clearing the previous result keeps an earlier event's failure from being rethrown for this
	// one.
	ex = null;
	notifyAll();

	// wait for the event to complete
	while(!done) {
	    try {
		wait();
	    } catch(InterruptedException e) {}
	}
	// The slot is released before any exception is rethrown, so a failing event never blocks later
	// callers.
	freeSlot = true;
	notifyAll();
	
 	// handle exception 
	if (ex != null) {
	    if (ex instanceof ServletException) {
		throw (ServletException)ex;
	    } else if (ex instanceof IOException) {
		throw (IOException)ex;
	    } else if (ex instanceof RuntimeException) {
		throw (RuntimeException)ex;
	    }
	    // internal error : should never occur 
	}
    }

    /**
     * Get next servlet event.
     * Waits until an event has been posted and not yet completed.
     * @return next servlet event
     */
    private synchronized int getNextEvent() throws InterruptedException {
	// wait for an event to occur
	while(freeSlot || done) {
	    // Waits while nothing is posted (freeSlot) or the posted event is already finished (done),
	    // so each event is handed out once.
	    wait();
	}
	return event;
    }

    /**
     * Gets next servlet request.
     * @see #getNextEvent
     * @return next request (null if none)
     */
    private synchronized ServletRequest getNextRequest() {
	return nextRequest;
    }

    /**
     * Gets next servlet response.
     * @see #getNextEvent
     * @return next response (null if none)
     */
    private synchronized ServletResponse getNextResponse() {
	return nextResponse;
    }

    /**
     * Event processing completed.
     * Report success or failure result.
     * @param exception exception generated
     */
    private synchronized void done(Exception exception) {
	// store exception and set result code
	this.ex = exception;
	// Setting done is what releases the poster blocked in postEvent.
	done = true;

	// reset req/resp and notify pending threads
	nextRequest = null;
	// The request and response are dropped once the event completes, so no reference outlives the
	// call.
	nextResponse = null;
	notifyAll();
    }

    /**
     * Waits for servlet events and processes them.
     */
    public void run() {
        // freeSlot first becomes true here; until this thread runs, every postEvent waits.
        synchronized(this) {
	    freeSlot = true;
	    notifyAll();
	}

	for(;;) {
	    int nextEvent;

	    // wait for event
	    try {
	        nextEvent = getNextEvent();
	    } catch(InterruptedException e) {
		// An interrupt while idle ends the servlet thread.
		return;
	    }

	    // handle request
	    try {
	        switch (nextEvent) {
		case SERVLET_INFO:
		    // Every servlet method runs on this thread, inside the servlet's own thread group,
		    // never on the caller's thread.
		    info = servlet.getServletInfo();
		    done(null);		    
		    break;
		
		case SERVLET_INIT:
		    servlet.init(conf);
		    done(null);		    
		    break;

		case SERVLET_REQUEST:
		    // The request and response are read through synchronized getters, so the values stored
		    // by the posting thread are visible here.
		    servlet.service(getNextRequest(), getNextResponse());
		    done(null);		    
		    break;

		case SERVLET_DESTROY: 
		    servlet.destroy();
		    done(null);		    
		    break;
		} // of switch
	    } catch (ServletException se) {
		done(se);
	    } catch (IOException ioe) {
		done(ioe);
	    } catch (RuntimeException re) {
		done(re);
	    } catch (Error er) {
		done(new ServletException(er.toString()));
	    }
	}
    }
}
