/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.Servlet, written from the
 * project's callers and implementers.
 */
package javax.servlet;

import java.io.IOException;

/**
 * A servlet: initialized once with its configuration, then asked to service
 * requests, and destroyed before it is unloaded.
 */
public interface Servlet {

    /**
     * Called once before the first request; the configuration is kept for
     * <code>getServletConfig</code>.
     */
    public void init(ServletConfig config) throws ServletException;

    /**
     * Returns the configuration given to <code>init</code>.
     */
    public ServletConfig getServletConfig();

    /**
     * Handles one request, reading from the request and writing to the
     * response.
     */
    public void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException;

    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo();

    /**
     * Called once when the servlet is taken out of service.
     */
    public void destroy();
}
