/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.ServletConfig, written from the
 * project's callers and implementers.
 */
package javax.servlet;

import java.util.Enumeration;

/**
 * The configuration handed to a servlet's <code>init</code>: its context and
 * its initialization parameters.
 */
public interface ServletConfig {

    /**
     * Returns the context the servlet runs in.
     */
    public ServletContext getServletContext();

    /**
     * Returns the named initialization parameter, or null if it is not set.
     */
    public String getInitParameter(String name);

    /**
     * Returns the names of the initialization parameters as Strings.
     */
    public Enumeration getInitParameterNames();
}
