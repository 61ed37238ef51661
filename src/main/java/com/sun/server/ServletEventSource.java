package com.sun.server;

/**
 * Implemented by the servlet manager, which the context publishes as an attribute.
 */
public interface ServletEventSource {

    /**
      * Add a <code>ServletListener</code> object to the collection of objects
      * that will be notified of servlet events.
      */
    public void addServletListener(ServletListener listener);

    /**
      * Remove a <code>ServletListener</code> object from the collection of
      * objects that will be notified of servlet events.
      */
    public void removeServletListener(ServletListener listener);

}
