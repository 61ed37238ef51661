package com.sun.server;

import com.sun.server.util.BeansUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

/**
 * Capsulation of a servlet instance.
 */
class ServletState {

    /** Names of servlet instance states */
    static final int STATE_NOTHING = 0;
    /**
     * The order of these values is relied on: enterService refuses any state from
     * STATE_DESTROY_PENDING upward, and callInit skips any state from STATE_INITING upward.
     */
    static final int STATE_LOADED  = 1;
    static final int STATE_INITING = 2;
    static final int STATE_SERVICING = 3;
    static final int STATE_DESTROY_PENDING = 4;
    static final int STATE_DESTROYED = 5;
    static final int STATE_UNAVAILABLE = 6;

    /** Parent manager */
    protected ServletManager manager;

    /** Current state */
    protected int state;

    /** Servlet name */
    protected String name;

    /** Servlet class */
    protected String code;

    /** Servlet codebase */
    protected String codebase;

    /** Servlet instance */
    protected Servlet servlet;

    /** Idle ticks permitted before destroying the servlet */
    protected int maxTicks;

    /** Current idle ticks */
    protected int ticks;

    /** Shutdown Mode */
    protected int shutdownMode;

    /** time when servlet next available for service */
    protected long unavailableTill = -1;

    /** number of servicing threads */
    protected int numServicing;


    /* ------------------- initialization-methods --------------------- */

    /**
     * Create a servlet instance.
     */
    protected ServletState(ServletManager manager,
			   String name, String code, String codebase,
			   Servlet servlet,
			   int shutdownMode) {
	this.manager = manager;
	this.name = name;
	this.code = code;
	this.codebase = codebase;
	this.servlet = servlet;
	// The shutdown mode is set before markAsActive so that the first tick count comes from the
	// computed maxTicks.
	setShutdownMode(shutdownMode);
	markAsActive();
    }

    /* ------------------- property-access-methods --------------------- */

    /** 
     * Get status 
     */
    int getState() {
	return state;
    }

    /** 
     * Set status 
     */
    void setState(int state) {
	this.state = state;
    }

    /** 
     * Get servlet name
     */
    String getName() {
	return name;
    }

    /** 
     * Get servlet code
     */
    String getCode() {
	return code;
    }

    /** 
     * Get servlet codebase
     */
    String getCodebase() {
	return codebase;
    }

    /** 
     * Get servlet 
     */
    Servlet getServlet() {
	return servlet;
    }

    /** 
     * Get shutdown mode
     */
    int getShutdownMode() {
	return shutdownMode;
    }

    /** 
     * Set shutdown mode
     */
    void setShutdownMode(int mode){

	shutdownMode = mode;
	if (shutdownMode >= 0) {
	    // A ceiling division by 600, e.g. 1200 gives 2, 601 gives 2 and 0 gives 0. A negative mode
	    // leaves maxTicks unchanged, which is 0 if it was never set.
	    maxTicks = (shutdownMode + ServletManager.REAPER_INTERVAL - 1) / ServletManager.REAPER_INTERVAL;
	}
    }

    /**
     * Resets the ticker to the initial grace period.
     */
    void markAsActive() {

	ticks = maxTicks;
    }

    /* ------------------- servicing-methods --------------------- */

    /** 
     * Enter and claim this servlet for servicing.
     */
    protected synchronized boolean enterService() {

	// New work is refused once a destroy has started or the servlet is destroyed or unavailable.
	if (state >= STATE_DESTROY_PENDING) {
	    return false;
	}
	numServicing++;

	return true;
    }

    /** 
     * Release servicing lock. */
    protected synchronized void leaveService() {

	numServicing --;

	// reset the ticks:
	markAsActive();

	// This wakes callDestroy, which waits for in-flight services to drain.
	if (numServicing == 0 && state == STATE_DESTROY_PENDING) {
	    notifyAll();
	}
    }

    /**
     * This method indicates whether this servlet instance in ready to be shut down.
     * The servlet is ready to be shutdown after its idle count has run down
     * and no services are being rendered. 
     *
     * @param tick whether to also tick down the idle count
     */
    protected boolean canShutdown(boolean tick) {

	// shutdown mode -1: never unload
	if (shutdownMode == -1) {

	    // Any other negative mode leaves maxTicks at 0, so only running services delay shutdown.
	    return false;

	} else {

	    synchronized (this) {

		// Each ticking call takes one tick off. Shutdown is allowed only once ticks reach 0 with
		// nothing servicing, and leaveService restarts the countdown.
		if (ticks != 0) {

		    if (tick) {
			ticks --;
		    }
		    return false;
		} 
		if (numServicing > 0) {

		    return false;
		}

		return true;
	    }
	}
    }


    /* --------------initialization---------------- */

    /**
     * Normal init method for servlet instances. */
    protected void callInit(ServletConfig config) throws ServletException {

	// Init runs at most once. A ServletException other than UnavailableException leaves the state
	// at STATE_INITING, so a later call returns without retrying.
	if (state >= STATE_INITING) {
	    return;
	}
	state = STATE_INITING;

	try {
	    // Set initialization arguments:
	    introspectAndSetInitArgs(servlet, config);

	    // Init:
	    servlet.init(config);

        } catch (UnavailableException e) {

	    logEvent (3, "ServletState: callInit : received UnavailableException in servlet.init(conf) " +
		     	" from " + servlet);

	    state = STATE_UNAVAILABLE;
	    throw e;
        }

	state = STATE_SERVICING;
    }

    /* ------------------- service-method _------------------- */

    protected void callService(ServletRequest req, ServletResponse resp) 
	throws ServletException, IOException {

	boolean servicing = false;

	try {

	    if (!enterService()) {

		throw new ServletException ("Servlet " + 
		    ((servlet == null) ? "<null>" : servlet + "["+servlet.getClass().getName() +"]") + 
						"  is not available for request servicing " +
						"(state:" + state + ")");
	    }
	    servicing = true;
	
	    servlet.service(req, resp);


	} catch (UnavailableException e) {

	    leaveService();
	    servicing = false;

	    logEvent (3, "ServletState: callService : received UnavailableException during servlet.service(req, res)" + 
				" from " + servlet);

	    callDestroy(STATE_UNAVAILABLE);

	    throw e;

	} finally {

	    if (servicing) {
	        leaveService();
	    }
	}
    }

    /* ------------------- destroy-method _------------------- */

    void callDestroy() {
	callDestroy (STATE_DESTROYED);
    } 

    /**
     * Destroy this servlet instance. Specifically, call the servlet's destroy() method.
     * The state finalState should be either STATE_DESTROYED or STATE_UNAVAILABLE, 
     * depeding on whether an UnavailableException was caught.
     */
    synchronized void callDestroy(int finalState) {

	// Check final state:
	if (finalState != STATE_DESTROYED &&
	    finalState != STATE_UNAVAILABLE) {

		// Only the two terminal states are accepted as the outcome of a destroy.
		throw new IllegalArgumentException ("ServletState.destroy: EINVAL: finalState");
	}

	// Check state:
	if (state == STATE_DESTROYED ||
	    state == STATE_UNAVAILABLE) {

	    // Already terminal: the state is only relabelled, and destroy() is not called again.
	    state = finalState;
	    return;
	}

	if (state == STATE_DESTROY_PENDING) {

	    // another destroy is in progress: wait for it to finish
	    while (state != STATE_DESTROYED &&
		   state != STATE_UNAVAILABLE) {
		try {
		    // This waits for the notifyAll at the end of the other destroy. Interrupts are
		    // ignored, so the loop keeps waiting.
		    wait ();
		} catch (InterruptedException e) {
		}
	    }

	    state = finalState;
	    return;
	}

	state = STATE_DESTROY_PENDING;

	// wait up to 30 seconds for active services to finish
	long maxShutdownGrace = 30000;

	long start_t = System.currentTimeMillis();
	long deltaT = 0;

	// This waits at most 30000 ms in total for running services. Each leaveService notification
	// recomputes the remainder, e.g. 18000 ms left after 12000 ms. After that, destroy() is called
	// even if services are still running.
	while ( (numServicing != 0) && deltaT < maxShutdownGrace) {

	    try {
		wait (maxShutdownGrace - deltaT);
	    } catch (InterruptedException e) {
	    }

	    deltaT = System.currentTimeMillis() - start_t;
	}

	// Call destroy:
	try {
	    // Exceptions are swallowed. If destroy() throws, the manager is not notified, but the
	    // state still becomes final.
	    servlet.destroy();
	    manager.fireServletStopped(servlet, name, codebase != null);
	} catch (Exception e) {
	}

	// inform waiting parties that I am destroyed
	state = finalState;
	// This releases callers blocked in the STATE_DESTROY_PENDING branch above.
	notifyAll();

    }

    /**
     * Introspect this servlet and set init args after matching them to
     * available set properties on each Servetl bean
     * @param s the servlet instance to set intialization arguments for
     * @param config the config to get the initialization arguments from 
     */
    protected void introspectAndSetInitArgs(Servlet s, ServletConfig config) {


	// servletName is added first, so an init parameter with that same name overrides it.
	Properties props = new Properties ();

	// First add the servlet name

	props.put("servletName", getName ());

	// Now add all init parameters

	Enumeration e = config.getInitParameterNames();
	while(e.hasMoreElements()) {

	    String key = (String) e.nextElement();
	    props.put(key, config.getInitParameter(key));
	}

	// Finally introspect the bean and set all init args on the properties

	BeansUtil.setProperties (s, props);
    }

    private void print(String str) {
    }

    private void logEvent (int type, String msg) {
	manager.logEvent (type, msg);
    }

}
