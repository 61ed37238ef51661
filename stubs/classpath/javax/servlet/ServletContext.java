/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.ServletContext, written from the
 * project's callers and implementers.
 */
package javax.servlet;

import java.util.Enumeration;

/**
 * The servlet's view of the server it runs in: the other servlets, paths,
 * MIME types, the server log and server attributes.
 */
public interface ServletContext {

    /**
     * Returns the loaded servlet of that name, or null.
     */
    public Servlet getServlet(String name) throws ServletException;

    /**
     * Returns the loaded servlets.
     */
    public Enumeration getServlets();

    /**
     * Returns the names of the loaded servlets.
     */
    public Enumeration getServletNames();

    /**
     * Writes a message to the servlet log.
     */
    public void log(String msg);

    /**
     * Writes a message and the exception's stack trace to the servlet log.
     */
    public void log(Exception exception, String msg);

    /**
     * Returns the file system path for a virtual path, or null.
     */
    public String getRealPath(String path);

    /**
     * Returns the MIME type of a file name, or null if unknown.
     */
    public String getMimeType(String file);

    /**
     * Returns the name and version of the server.
     */
    public String getServerInfo();

    /**
     * Returns the named server attribute, or null.
     */
    public Object getAttribute(String name);
}
