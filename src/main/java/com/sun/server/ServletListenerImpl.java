package com.sun.server;

/** 
  * Default implementation of servlet event manager.
  */
public class ServletListenerImpl implements ServletListener {

    /** 
      * Event associated with the start of a background thread that will 
      * autostart servlets.
      */
   public void autoStartServletsStarted(ServletEvent event) { }

    /** 
      * Event associated with the addition of a new servlet in the context
      * of the service in which this <code>ServletListener</code> lives.
      */
   public void servletStarted(ServletEvent event) { }

    /** 
      * Event associated with the destruction/disposition (not removal)
      * of a servlet from the context.
      */
   public void servletStopped(ServletEvent event) { }


    /** 
      * Event associated with the destruction/disposition and restarting
      * of a servlet from the context.
      */
   public void servletReloaded(ServletEvent event) { }

}
