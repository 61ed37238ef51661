/*
 * Stand-in for the Servlet API 2.0 class javax.servlet.http.HttpSessionBindingEvent, written
 * from the project's callers.
 */
package javax.servlet.http;

import java.util.EventObject;

/**
 * Tells a HttpSessionBindingListener the session and name it was bound to
 * or unbound from. The session is the event's source.
 */
public class HttpSessionBindingEvent extends EventObject {

    private String name;

    public HttpSessionBindingEvent(HttpSession session, String name) {
	super(session);
	this.name = name;
    }

    /**
     * Returns the name the value is bound under.
     */
    public String getName() {
	return name;
    }

    /**
     * Returns the session.
     */
    public HttpSession getSession() {
	return (HttpSession) getSource();
    }
}
