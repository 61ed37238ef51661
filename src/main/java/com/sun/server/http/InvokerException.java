package com.sun.server.http;

import javax.servlet.ServletException;

/**
 * Carries the name of the servlet that failed and the exception behind the failure.
 */
public class InvokerException extends ServletException {

    private String servletName;
    private Exception exception;

    /**
     * Creates an exception object with no associated servlet.
     */
    public InvokerException() {
        init();
    }

    /**
     * Creates an exception object with a message and no associated servlet.
     */
    public InvokerException(String message) {
        super(message);
        init();
    }

    /**
     * Creates an exception object that associates a specific servlet with
     * an error condition.
     */
    public InvokerException(String servletName, Exception ex) {
        // The message is derived from the cause; for example, servlet "Hello" with cause message
        // "boom" gives "Hello: boom".
        super(servletName + ": " + ex.getMessage());
        init(servletName, ex);
    }

    /**
     * Creates an exception object that associates a specific servlet with
     * an error condition.
     */
    public InvokerException(String servletName, Exception ex,
        String message)
    {
        // An explicit message replaces the derived one; the cause is still kept.
        super(message);
        init(servletName, ex);
    }

    /**
     * Returns the name of the servlet that caused this exception.
     * The default is "<none>".
     */
    public String getServletName() {
        return servletName;
    }

    /**
     * Returns the exception that caused this one or null if
     * none could be specified.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Sets the default field values.
     */
    private void init() {
        servletName = "<none>";
        exception = null;
    }

    /**
     * Sets the servlet name and cause.
     */
    private void init(String servletName, Exception ex) {
        this.servletName = servletName;
        this.exception = ex;
    }
}
