/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.http.HttpServletResponse, written
 * from the project's callers and implementers.
 */
package javax.servlet.http;

import java.io.IOException;

import javax.servlet.ServletResponse;

/**
 * An HTTP response: status, headers, cookies, errors, redirects and session
 * URL rewriting.
 */
public interface HttpServletResponse extends ServletResponse {

    /**
     * Fewer codes than the real interface, which also has SC_ACCEPTED and SC_MOVED_PERMANENTLY,
     * among others.
     */
    public static final int SC_OK = 200;
    public static final int SC_CREATED = 201;
    public static final int SC_NO_CONTENT = 204;
    public static final int SC_PARTIAL_CONTENT = 206;
    public static final int SC_MOVED_TEMPORARILY = 302;
    public static final int SC_NOT_MODIFIED = 304;
    public static final int SC_BAD_REQUEST = 400;
    public static final int SC_UNAUTHORIZED = 401;
    public static final int SC_FORBIDDEN = 403;
    public static final int SC_NOT_FOUND = 404;
    public static final int SC_NOT_ACCEPTABLE = 406;
    public static final int SC_PRECONDITION_FAILED = 412;
    public static final int SC_INTERNAL_SERVER_ERROR = 500;
    public static final int SC_NOT_IMPLEMENTED = 501;
    public static final int SC_BAD_GATEWAY = 502;
    public static final int SC_SERVICE_UNAVAILABLE = 503;
    public static final int SC_HTTP_VERSION_NOT_SUPPORTED = 505;

    /**
     * Adds a Set-Cookie header for the cookie.
     */
    public void addCookie(Cookie cookie);

    /**
     * Returns true if the named header has been set.
     */
    public boolean containsHeader(String name);

    /**
     * Sets the status code and reason phrase.
     */
    public void setStatus(int sc, String sm);

    /**
     * Sets the status code with its usual reason phrase.
     */
    public void setStatus(int sc);

    /**
     * Sets a header, replacing any value it had.
     */
    public void setHeader(String name, String value);

    /**
     * Sets a header to an int value.
     */
    public void setIntHeader(String name, int value);

    /**
     * Sets a header to an HTTP date (milliseconds since the epoch).
     */
    public void setDateHeader(String name, long date);

    /**
     * Sends an error response with the given message.
     */
    public void sendError(int sc, String msg) throws IOException;

    /**
     * Sends an error response with the status code's usual message.
     */
    public void sendError(int sc) throws IOException;

    /**
     * Sends a temporary redirect to the location.
     */
    public void sendRedirect(String location) throws IOException;

    /**
     * Returns the URL with the session id added where needed.
     */
    public String encodeUrl(String url);

    /**
     * Returns the redirect URL with the session id added where needed.
     */
    public String encodeRedirectUrl(String url);
}
