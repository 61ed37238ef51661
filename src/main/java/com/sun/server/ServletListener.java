package com.sun.server;

import java.util.EventListener;

/** 
  * <code>ServletListener</code> handles servlet events.
  */
public interface ServletListener extends EventListener {

    /** 
      * Event associated with the start of a background thread that will 
      * autostart servlets.
      */
   public abstract void autoStartServletsStarted(ServletEvent event);

    /** 
      * Event associated with the addition of a new servlet in the context
      * of the service in which this <code>ServletListener</code> lives.
      */
   public abstract void servletStarted(ServletEvent event);

    /** 
      * Event associated with the destruction/disposition (not removal)
      * of a servlet from the context.
      */
   public abstract void servletStopped(ServletEvent event);


    /** 
      * Event associated with the destruction/disposition and restarting
      * of a servlet from the context.
      */
   public abstract void servletReloaded(ServletEvent event);


}
