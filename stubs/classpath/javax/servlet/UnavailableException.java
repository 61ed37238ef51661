/*
 * Stand-in for the Servlet API 2.0 class javax.servlet.UnavailableException, written from the
 * project's callers.
 */
package javax.servlet;

/**
 * Thrown by a servlet that can no longer serve requests, either for good or
 * for some time.
 */
public class UnavailableException extends ServletException {

    private Servlet servlet;
    private boolean permanent;

    /**
     * The servlet is unavailable for good.
     */
    public UnavailableException(Servlet servlet, String msg) {
	super(msg);
	this.servlet = servlet;
	this.permanent = true;
    }

    /**
     * The servlet is unavailable for a while; the estimate in seconds is
     * not kept, since nothing asks for it.
     */
    public UnavailableException(int seconds, Servlet servlet, String msg) {
	super(msg);
	this.servlet = servlet;
	// The seconds are dropped; the real class keeps them for getUnavailableSeconds.
	this.permanent = false;
    }

    /**
     * Returns the servlet that is unavailable.
     */
    public Servlet getServlet() {
	return servlet;
    }

    /**
     * Returns true if the servlet will not become available again.
     */
    public boolean isPermanent() {
	return permanent;
    }
}
