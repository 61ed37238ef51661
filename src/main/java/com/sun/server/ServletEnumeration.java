package com.sun.server;

import java.util.Enumeration;

/** 
  * Wrapper around the ServletState objects loaded by the ServletManager.
  * Converts ServletState objects to Servlet objects. Returns only
  * initialized ServletState objects
  */
class ServletEnumeration implements java.util.Enumeration {

    Enumeration e;
    ServletState next;

    /**
     * Looks ahead at construction so hasMoreElements can answer without consuming the underlying
     * enumeration.
     */
    ServletEnumeration(Enumeration e) {
	this.e = e;
	next = nextServletState();
    }

    public boolean hasMoreElements() {
	if (next == null) {
	    return false;
	}
	return true;
    }

    /**
     * Calling this once the enumeration is exhausted fails with a NullPointerException rather than
     * NoSuchElementException.
     */
    public Object nextElement() {
	ServletState servletState = next;
	next = nextServletState();
	return servletState.getServlet();
    }

    private ServletState nextServletState() {
	ServletState servletState;
	// Skips every state other than STATE_SERVICING, so servlets not yet initialized never appear.
	while (e.hasMoreElements()) {
	    servletState = (ServletState) e.nextElement();
	    if (servletState.getState() == ServletState.STATE_SERVICING) {
		return servletState;
	    }
	}
	return null;
    }

}
