package sun.servlet.http;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * A session kept in a SessionContextImpl, which hands out its id when the
 * session registers itself.  Values bound to it that are
 * HttpSessionBindingListeners are told when they are bound and unbound.
 */
class HttpSessionImpl implements HttpSession {

    private String id;
    private SessionContextImpl context;
    private long creationTime;
    private long lastAccessedTime;
    private boolean isNew = true;
    private boolean valid = true;

    // Name to bound value
    private Hashtable values = new Hashtable();

    /**
     * Creates a new session and registers it with the context.
     */
    HttpSessionImpl(SessionContextImpl context) {
	this.context = context;
	creationTime = System.currentTimeMillis();
	lastAccessedTime = creationTime;
	// The context registers the session before the id is assigned, so getId() returns null during
	// that call.
	id = context.setSession(this);
    }

    public String getId() {
	return id;
    }

    public HttpSessionContext getSessionContext() {
	return context;
    }

    public long getCreationTime() {
	return creationTime;
    }

    public long getLastAccessedTime() {
	return lastAccessedTime;
    }

    /**
     * Returns true until a request names the session.
     */
    public boolean isNew() {
	return isNew;
    }

    /**
     * Ends the session: every value is unbound and the session is removed
     * from its context.
     */
    public void invalidate() {
	// Marked invalid first, so the session already reports itself invalid while listeners are told
	// of the unbinding.
	valid = false;
	Enumeration names = values.keys();
	while (names.hasMoreElements())
	    removeValue((String)names.nextElement());
	context.removeSession(id);
    }

    public void putValue(String name, Object value) {
	// Replacing a value unbinds the old one first. Putting the same listener again gives it
	// valueUnbound, then valueBound.
	removeValue(name);
	values.put(name, value);
	if (value instanceof HttpSessionBindingListener)
	    ((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name));
    }

    public Object getValue(String name) {
	return values.get(name);
    }

    public void removeValue(String name) {
	// Removing a name that is not bound does nothing and notifies no one.
	Object value = values.remove(name);
	if (value instanceof HttpSessionBindingListener)
	    ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, name));
    }

    public String[] getValueNames() {
	// The names come in the Hashtable's order, not in the order they were bound.
	String[] names = new String[values.size()];
	int i = 0;
	Enumeration e = values.keys();
	while (e.hasMoreElements())
	    names[i++] = (String)e.nextElement();
	return names;
    }

    /**
     * Notes that a request named the session: it is no longer new.
     */
    void access() {
	lastAccessedTime = System.currentTimeMillis();
	isNew = false;
    }

    /**
     * Returns false once the session is invalidated.
     */
    boolean isValid() {
	return valid;
    }
}
