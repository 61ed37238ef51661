/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.http.HttpSessionBindingListener,
 * written from the project's callers.
 */
package javax.servlet.http;

import java.util.EventListener;

/**
 * Implemented by a value that wants to know when it is bound to or unbound
 * from a session.
 */
public interface HttpSessionBindingListener extends EventListener {

    public void valueBound(HttpSessionBindingEvent event);

    public void valueUnbound(HttpSessionBindingEvent event);
}
