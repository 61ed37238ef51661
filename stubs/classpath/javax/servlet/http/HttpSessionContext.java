/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.http.HttpSessionContext, written
 * from the project's callers and implementers.
 */
package javax.servlet.http;

import java.util.Enumeration;

/**
 * A group of sessions, looked up by id.
 */
public interface HttpSessionContext {

    /**
     * Returns the session with that id, or null.
     */
    public HttpSession getSession(String sessionId);

    /**
     * Returns the ids of the sessions as Strings.
     */
    public Enumeration getIds();
}
