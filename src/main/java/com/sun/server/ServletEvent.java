package com.sun.server;

import java.util.EventObject;

import javax.servlet.Servlet;

/** 
  * <code>ServletEvent</code> is used for servlet events.
  */
public class ServletEvent extends EventObject  {

    private Servlet servlet;
    private String name;
    /**
     * True when the operation came from a remote request, false when done internally.
     */
    boolean remote = false;

    /**
     * The source is the object that fired the event; EventObject rejects a null source.
     */
    ServletEvent(Object source, Servlet servlet,
		 String name, boolean remote) {
	super(source);
	this.servlet = servlet;
	this.name = name;
	this.remote = remote;
    }

    /**
      * Returns the servlet object associated with the event.
      */
    public Servlet getServlet() { return servlet; }

    /**
      * Returns the registered servlet name.
      */
    public String getServletName() { return name; }

    /** 
      * Is this the result of a remote operation, or an operation done
      * internally.
      */
    public boolean isRemote() { return remote; }
}
