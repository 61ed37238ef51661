/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.http.HttpServletRequest, written
 * from the project's callers and implementers.
 */
package javax.servlet.http;

import java.util.Enumeration;

import javax.servlet.ServletRequest;

/**
 * An HTTP request: its method, URI parts, headers, authentication, cookies
 * and session.
 */
public interface HttpServletRequest extends ServletRequest {

    /**
     * Returns the request method, e.g. "GET".
     */
    public String getMethod();

    /**
     * Returns the value of the named header, or null.
     */
    public String getHeader(String name);

    /**
     * Returns the names of the headers as Strings.
     */
    public Enumeration getHeaderNames();

    /**
     * Returns the named header as an int, or -1 if it is absent.
     */
    public int getIntHeader(String name);

    /**
     * Returns the named header as a date in milliseconds, or -1 if it is
     * absent.
     */
    public long getDateHeader(String name);

    /**
     * Returns the path after the servlet's path, or null.
     */
    public String getPathInfo();

    /**
     * Returns the path info mapped to the file system, or null.
     */
    public String getPathTranslated();

    /**
     * Returns the request URI without the query string.
     */
    public String getRequestURI();

    /**
     * Returns the query string, or null.
     */
    public String getQueryString();

    /**
     * Returns the part of the URI that selected the servlet.
     */
    public String getServletPath();

    /**
     * Returns the authenticated user name, or null.
     */
    public String getRemoteUser();

    /**
     * Returns the authentication scheme, or null.
     */
    public String getAuthType();

    /**
     * Returns the request's session; if there is none, creates one when
     * <code>create</code> is true, else returns null.
     */
    public HttpSession getSession(boolean create);

    /**
     * Returns the cookies sent with the request, or null.
     */
    public Cookie[] getCookies();

    /**
     * Returns the session id the client sent, or null.
     */
    public String getRequestedSessionId();

    /**
     * Returns true if the session id the client sent names a live session.
     */
    public boolean isRequestedSessionIdValid();

    /**
     * Returns true if the session id came in a cookie.
     */
    public boolean isRequestedSessionIdFromCookie();

    /**
     * Returns true if the session id came in the URL.
     */
    public boolean isRequestedSessionIdFromUrl();
}
