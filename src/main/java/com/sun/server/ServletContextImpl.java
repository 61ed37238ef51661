package com.sun.server;

import com.sun.server.log.TraceLog;
import com.sun.server.security.ServletSecurity;
import com.sun.server.util.SimpleHashtable;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class ServletContextImpl implements ServletContext {

    static final String EVENT_LOG = "event";

    private SimpleHashtable attributes;

    protected Service service;

    protected ServletManager servletManager;

    /**
      * Returns the servlet with the specified name.
      */
    public Servlet getServlet(String name) throws ServletException {

	// With no servlet manager there is nothing to look up, so every name yields null rather than
	// an exception.
	if (servletManager == null) {
	    return null;
	}
	return servletManager.getServlet(name);
    }

    /**
      * Returns an enumeration of all the servlets in this context.
      */
    public Enumeration getServlets() {

	if (servletManager == null) {
	    // Returns an empty enumeration instead of null so callers can iterate without a null
	    // check.
	    return new Enumeration() {
		public boolean hasMoreElements() { return false; }
		public Object nextElement() {
		    throw new NoSuchElementException("empty enumeration");
		}
	    };
	}

	// The access check runs only under a ServletSecurity manager; any other security manager, or
	// none, lets the call through.
	SecurityManager security = System.getSecurityManager();
	if (security != null && security instanceof ServletSecurity) {
	    ((ServletSecurity)security).checkServletAccess();
	}

	return servletManager.getLoadedServlets();
    }

    /**
      * Returns an enumeration of the names of all servlets in this context.
      */
    public Enumeration getServletNames() {
	
	if (servletManager == null) {
	    return new Enumeration() {
		public boolean hasMoreElements() { return false; }
		public Object nextElement() {
		    throw new NoSuchElementException("empty enumeration");
		}
	    };
	}

	SecurityManager security = System.getSecurityManager();
	if (security != null && security instanceof ServletSecurity) {
	    ((ServletSecurity)security).checkServletAccess();
	}

	return servletManager.getLoadedServletNames();
    }

    /**
      * Writes the specified message to a servlet log file.
      */
    public void log(String msg) {
	try {
	    // Any failure, including a service without an event log or a log of another type, is
	    // swallowed so logging never throws into the servlet.
	    TraceLog log = (TraceLog) service.getLog(EVENT_LOG);
	    if (log == null) 
		return;
	    log.write(msg);
	} catch(Exception e) {}
    }

    /**
      * Writes the specified message to a servlet log file.
      */
    public void log(Exception exception, String msg) {
	try {
	    TraceLog log = (TraceLog) service.getLog(EVENT_LOG);
	    if (log == null) 
		return;
	    log.write(msg);

	    // print the stack trace to our internal log file

	    PrintStream printStream =
		(PrintStream) log.getOutputStream();
	    exception.printStackTrace(printStream);

	} catch(Exception e) {}
    }

    /**
      * Real paths are not supported; always returns an empty string.
      */
    public String getRealPath(String path) {
	// should we support this as an implementation option?
	return "";
    }

    /**
      * Returns the MIME type of the specified file, or null if the MIME type
      * is not known.
      */
    public String getMimeType(String file) {

	// look for a function to determine this mapping.

	// probably should come from a ResourceManager against the file's
	// extension.

	return null;
    }

    /**
      * Returns a String containing at least the servlet engine name and
      * version number.
      */
    public String getServerInfo() {

	String name = null;
	String version = null;

	if (service != null) {
	    ServiceParameters parameters = service.getParameters();
	    if (parameters != null) {
		name = parameters.getName();
		version = parameters.getVersion();
	    }
	}

	// Each part falls back on its own, so a missing version alone gives "name/1.0".
	if (name == null) 
	    name = "JavaServerTookit";
	if (version == null)
	    version = "1.0";

	// The result has the form "name/version", for example "JavaServerTookit/1.0" when the service
	// has no parameters.
	return new StringBuffer(name).append("/").append(version).toString();
    }

    /**
      * Returns the runtime context attribute of the specified context attribute
      * name, or null if no runtime context attribute is found.
      */
    public Object getAttribute(String name) {
	// Fails with an exception if attributes were never set, but the constructor always creates the
	// table.
	return attributes.get(name);
    }

    private void setAttribute(String name, Object value) {
	attributes.put(name, value);
    }

    /*
     * Construct an empty ServletContext
     */
    protected ServletContextImpl(Service service, 
				 ServletManager servletManager) 
    {
	this.service = service;
	this.servletManager = servletManager;
	// The table must exist before the compulsory attributes below are stored.
	this.attributes = new SimpleHashtable();

	// add compulsory attributes
	setAttribute("com.sun.server.Service", service);
	// Exposes the servlet manager under this name so listeners can find the event source through
	// the context.
	setAttribute("com.sun.server.ServletEventSource", servletManager);
    }
}
