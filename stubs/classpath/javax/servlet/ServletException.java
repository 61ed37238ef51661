/*
 * Stand-in for the Servlet API 2.0 class javax.servlet.ServletException, written from the
 * project's callers and subclasses.
 */
package javax.servlet;

/**
 * Thrown by a servlet that cannot carry out its work.
 */
public class ServletException extends Exception {

    public ServletException() {
	super();
    }

    public ServletException(String msg) {
	super(msg);
    }
}
