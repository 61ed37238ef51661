/*
 * Stand-in for the Servlet API 2.0 class javax.servlet.GenericServlet, written from the
 * project's callers and subclasses.
 */
package javax.servlet;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * A protocol-independent servlet base: keeps the configuration given to
 * <code>init</code> and passes the configuration getters on to it.
 * Subclasses that override <code>init</code> call <code>super.init(config)</code>.
 * Serializable, so that a servlet can be saved as a bean; the configuration is not saved.
 */
public abstract class GenericServlet implements Servlet, ServletConfig, Serializable {

    private transient ServletConfig config;

    public GenericServlet() {
    }

    /**
     * Keeps the configuration.
     */
    public void init(ServletConfig config) throws ServletException {
	this.config = config;
    }

    public ServletConfig getServletConfig() {
	return config;
    }

    public ServletContext getServletContext() {
	return config.getServletContext();
    }

    public String getInitParameter(String name) {
	return config.getInitParameter(name);
    }

    public Enumeration getInitParameterNames() {
	return config.getInitParameterNames();
    }

    /**
     * Writes the message to the servlet log, prefixed with the servlet's
     * class name.
     */
    public void log(String msg) {
	getServletContext().log(getClass().getName() + ": " + msg);
    }

    /**
     * Returns null; subclasses describe themselves.
     */
    public String getServletInfo() {
	return null;
    }

    /**
     * Does nothing; subclasses release their resources here.
     */
    public void destroy() {
    }
}
