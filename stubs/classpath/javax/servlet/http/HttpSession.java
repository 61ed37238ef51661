/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.http.HttpSession, written from the
 * project's callers and implementers.
 */
package javax.servlet.http;

/**
 * A session that spans a client's requests and holds named values.
 */
public interface HttpSession {

    /**
     * Returns the session's id.
     */
    public String getId();

    /**
     * Returns the context the session belongs to.
     */
    public HttpSessionContext getSessionContext();

    /**
     * Returns when the session was created, in milliseconds.
     */
    public long getCreationTime();

    /**
     * Returns when the client last sent a request in this session, in
     * milliseconds.
     */
    public long getLastAccessedTime();

    /**
     * Returns true if the client has not yet joined the session.
     */
    public boolean isNew();

    /**
     * Ends the session and unbinds its values.
     */
    public void invalidate();

    /**
     * Binds a value under the name; a HttpSessionBindingListener value is
     * told so.
     */
    public void putValue(String name, Object value);

    /**
     * Returns the value bound under the name, or null.
     */
    public Object getValue(String name);

    /**
     * Unbinds the value bound under the name.
     */
    public void removeValue(String name);

    /**
     * Returns the names of the bound values.
     */
    public String[] getValueNames();
}
