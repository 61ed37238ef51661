package com.sun.server;

import com.sun.server.util.BeansUtil;
import com.sun.server.util.ExProperties;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

/**
 * Capsulation of a pool of servlet instances.
 * <p>
 * A pool of servlet may have many actual servlet instances ("children"),
 * each created from the class of this pool's servlet.
 */
class ServletPoolState extends ServletState {

    /**
     * The config given to callInit, kept so that every child created later, including those made
     * when the pool grows, is initialized with the same config.
     */
    ServletConfig masterConfig;

    /** thread to servlet instance maping table */
    Thread[] instanceOwners;

    /** Servlet instances of the pool (null for free slots) */
    ServletState[] instances;

    /**
     * Initial pool size */
    private static final int INIT_POOL_SIZE = 5;

    /**
     * Pool lock */
    Object poolLock = new Object();

    /* --------------------------------------------------------------- */

    /**
     * Initialize a servlet pool state. */
    protected ServletPoolState(ServletManager manager,
			       String name, String code, String codebase,
			       Servlet servlet,
			       int shutdownMode) {
	super(manager, name, code, codebase, servlet, shutdownMode);
    }

    /* --------------------------------------------------------------- */

    /**
     * Facotry method: create a new servlet instance (for this servlet pool) */
    ServletState createChild() throws ServletException {

	try {

	    // Each child is a new object of the master servlet's class, so that class needs an
	    // accessible no-argument constructor; reflection failures become a ServletException with
	    // the class name.
	    Servlet servlet = (Servlet) getServlet().getClass().newInstance();
	    ServletState inst = new ServletState (manager, name, code, codebase,
						  servlet, shutdownMode);
	    // normal init:
	    inst.callInit(masterConfig);
	    return inst;

	} catch (IllegalAccessException e) {

	    throw new ServletException ("Can't instantiate " + 
					getServlet().getClass().getName() +
					": " + e.getMessage());

	} catch (InstantiationException e) {

	    throw new ServletException ("Can't instantiate " + 
					getServlet().getClass().getName() +
					": " + e.getMessage());
	}
    }

    /* --------------------------------------------------------------- */

    /**
     *
     * broadcastPropertyChanges */
    void broadcastPropertyChanges(ExProperties props) {

	BeansUtil.setProperties(getServlet(), props);
	// The master servlet gets the properties first, outside the lock. The children are updated
	// under poolLock so the arrays cannot be swapped by a concurrent grow.
	synchronized (poolLock) {
	    for (int i = 0; i < instances.length; i ++) {
		ServletState s = instances[i];
		// A slot holding this pool is a placeholder for a child still being created, so it is
		// skipped rather than setting the master's properties twice.
		if (s != null && s != this) {
		    BeansUtil.setProperties(s.getServlet(), props);
		}
	    }
	}
    }

    /* --------------------------------------------------------------- */

    /** 
     * Acquire exclusive lock on a particular servlet instance. 
     * @return the index of the servlet instance, -1 if unavailable
     * @param th the thread requesting the servlet instance
     */
    protected int acquireServlet(Thread th)
	throws ServletException {

	int freeInst = -1;
	ServletState inst;

	// Under poolLock, an instance this thread already owns is returned first, or else the first
	// unowned instance is claimed. The last empty slot seen is remembered as the place for a new
	// child.
	synchronized (poolLock) {

	    // First, check if the a servlet is already being serviced for this
	    // thread:
	    for (int i = 0; i < instances.length; i ++) {

		if (instances[i] == null) {

		    freeInst = i;
		} else if (instanceOwners[i] == th) {

		    return i;
		} else if (instanceOwners[i] == null) {

		    instanceOwners[i] = th;
		    return i;
		}
	    }

	    // Second, if all current instances are locked and there is no
	    // free slot, double the pool size.
	    if ( freeInst < 0) {

		// The arrays double when every slot is filled and owned, e.g. 5 slots become 10, and the
		// new child goes at index 5, the first index past the old end.
		int nextInst = instances.length;
		int nextSize = instances.length << 1;
		ServletState[] newInstances = new ServletState[nextSize];
		Thread[] newInstanceOwners = new Thread[nextSize];

		System.arraycopy(instances, 0, newInstances, 0, nextInst);
		System.arraycopy(instanceOwners, 0, newInstanceOwners, 0, nextInst);

		freeInst = instances.length;
		instances = newInstances;
		instanceOwners = newInstanceOwners;
	    }

	    instanceOwners[freeInst] = th;
	    // The pool itself marks the slot as taken while the child is built outside the lock. Other
	    // threads see a non-null instance with an owner and skip it.
	    instances[freeInst] = this;
	    inst = null;
	}

	// Finally, create the required instance:
	try {
	    // The child is created and initialized without holding poolLock, so other threads can
	    // acquire and release meanwhile.
	    inst =  createChild();
	} finally {
	    // If createChild throws, inst stays null and the slot and its owner are cleared before the
	    // exception propagates. A later call can then reuse the slot.
	    synchronized (poolLock) {
	    if (inst != null) {
	    	instances[freeInst] = inst;
	    } else if (freeInst >= 0) {
		instanceOwners[freeInst] = null;
		instances[freeInst] = null;
		freeInst = -1;
	    }
	    }
	}

	return freeInst;
    }

    /* --------------------------------------------------------------- */

    /** 
     * Remove the servlet instance at a particular index.
     * @param idx the index of the servlet instance
     * @param finalState the state the instance is destroyed into - such as
     * STATE_DESTROYED or STATE_UNAVAILABLE 
     */
    protected void removeServlet(int idx, int finalState) {

	synchronized (poolLock) {

	    ServletState inst = instances[idx];
	    if (inst != null) {
		inst.callDestroy(finalState);
	    }
	    instances[idx] = null;
	    instanceOwners[idx] = null;
	}
    }

    /* --------------------------------------------------------------- */

    /** 
     * Release servlet instance lock. 
     * @param idx the index of the servlet instance
     */
    protected void releaseServlet(int idx) {
	synchronized (poolLock) {
	    instanceOwners[idx] = null;
	}
    }

    /* --------------------------------------------------------------- */

    /**
     * This method indicates whether this servlet pool in ready to be shut down.
     *
     * @param tick whether to also tick down the idle count
     *
     * @see ServletState#canShutdown
     */
    protected boolean canShutdown(boolean tick) {

	if (super.canShutdown(tick)) {
	    synchronized (poolLock) {
	        for (int i = 0; i < instances.length; i ++) {
		    if (instanceOwners[i] != null && !instances[i].canShutdown(tick)) {
		        return false;
		    }
                }
	    }
	    return true;
	}

	return false;
    }

    /* --------------------initialization-specific-methods---------------- */

    /**
     * Initialize the servlet pool initially. In addition to calling init () on  this instance 
     * also populate this pool with an initial number of servlet instances. 
     */
    protected void callInit(ServletConfig masterConfig) throws ServletException {

	this.masterConfig = masterConfig;

	super.callInit(masterConfig);

	// Five children are created eagerly. Any failure, including an UnavailableException from a
	// child's init, becomes a ServletException without the original cause.
	instances = new ServletState[INIT_POOL_SIZE];
	instanceOwners = new Thread[instances.length];
	try {
	    for (int i = 0; i < instances.length; i ++) {
		instances[i] = createChild();
	    }
	} catch (Exception e){

	    throw new ServletException("Unable to initialize servlet pool");
	}
    }

    /* --------------------service-method---------------- */

    protected void callService(ServletRequest req, ServletResponse resp) 
	throws ServletException, IOException {

	boolean servicing = false;
	int inst = -1;

	try {

	    if (!enterService()) {
		throw new ServletException ("Servlet unavailable");
	    }
	
	    servicing = true;

	    inst = acquireServlet(Thread.currentThread());

            if (inst < 0) {
                throw new ServletException ("Servlet unavailable");
            }

	    instances[inst].callService(req, resp);

	} catch (UnavailableException e) {

	    // servicing is reset so that the finally block does not call leaveService a second time.
	    leaveService();
	    servicing = false;

	    if (inst >= 0) {
		// The failed child's slot is emptied, so a later acquireServlet can build a fresh child
		// there.
		removeServlet(inst, ServletState.STATE_UNAVAILABLE);
	    }

	} finally {

	    if (inst >= 0) {
		// For a slot already removed above, this only clears an owner that is already null.
		releaseServlet(inst);
	    }
	    if (servicing) {
		leaveService();
	    }
	}
    }

    /* --------------------destroy-method---------------- */

    /**
     * Destroy the servlet pool. Each of the active pool instances and this instance is destroyed
     * by call callDestroy on each of them.
     */
    protected synchronized void callDestroy (int finalState) {

	super.callDestroy(finalState);

	synchronized (poolLock) {
	    for (int i = 0; i < instances.length; i ++) {
		if (instances[i] != null) {
		    instances[i].callDestroy(finalState);
		    instances[i] = null;
		}
	    }
	}
    }
}
