package com.sun.server.webserver.session;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * Implementation of the HttpSession data/Environment.
 * Instances of this class hold the data bindings and related data related
 * with a session.
 *
 * This class also manages the swapping out and in of session data.
 *
 */

public class SessionData implements HttpSession, 
                                    Externalizable {

    /** 
     * The SessionManager instance used by this SessionData instance.
     */
    SessionContextImpl mManager;

    /** 
     * The session id of this SessionData instance.
     */
    String mSessionId;

    /** 
     * The swappable bindings of this SessionData instance.
     */
    Dictionary mSwappableData;

    /** 
     * The non-swappable bindings of this SessionData instance.
     */
    Dictionary mNonswappableData;

    /** 
     * True if the swappable bindings of this SessionData instance are swapped out.
     */
    boolean mSwapped;

    /** 
     * True if this SessionData instance has not been invalidated.
     */
    boolean mValid = true;

    /** 
     * Entry in the validation list of the SessionManager instance for this
     * SessionData instance.
     */
    SessionDataList mValidList;

    /** 
     * Entry in the resident list of the SessionManager instance for this
     * SessionData instance.
     */
    SessionDataList mResidentList;

    /** 
     * Time when this SessionData instance was created.
     */
    long mCreationTime;

    /** 
     * Time when this SessionData instance was last accessed.
     */
    long mLastAccessedTime;

    /** 
     * True if support for cookies for this session has been determined.
     */
    boolean mCookieSupportDetermined;

    /** 
     * True if cookies are supported for this session.
     */
    boolean mCookieSupported;

    /** 
     * True if URL rewriting is used to propagate this session's id.
     */
    boolean mUsingURL;

    /** 
     * True if this session is new.
     */
    boolean mIsNew;

    /** 
     * The cookie for this session.
     */
    Cookie mCookie;

    /** 
     * Constructs an instance of this class.
     *
     * @param manager the SessionManager instance for this SessionData instance.
     * @param sessionId the session ID for this SessionData instance.
     * @param swapped true if the swappable data for this session is swapped out.
     */
    public SessionData(SessionContextImpl manager, String sessionId,
                       boolean swapped) {
        // The two list entries are created here and point back to this session. They start
        // unlinked, and the manager places them in its lists. When swapped is true, mSwappableData
        // stays null until swapIn reads it from disk.
        mManager = manager;
        mSessionId = sessionId;
        mSwapped = swapped;
        mCreationTime = System.currentTimeMillis();
        // Starting the last-access time at creation means idle expiry counts from creation for a
        // session that is never accessed.
        mLastAccessedTime = mCreationTime;
        mValidList = new SessionDataList(this);
        mResidentList = new SessionDataList(this);
        mIsNew = true;
    }

    /** 
     * Sets the cookie for this session.
     *
     * @param cookie The Cookie instance to set.
     */
    public void setCookie(Cookie cookie) {
        mCookie = cookie;
    }

    /** 
     * Returns the cookie for this session.
     *
     * @return The Cookie instance of this session.
     */
    public Cookie getCookie() {
        return mCookie;
    }

    /** 
     * Returns the SessionContext corresponding to this session.
     * @return The SessionContext corresponding to this session.
     */
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return (javax.servlet.http.HttpSessionContext) mManager;
    }

    /** 
     * Returns the session id for this session.
     * @return The session id for this session.
     */
    public String getId() {
        return mSessionId;
    }

    /** 
     * Returns the time when this SessionData instance was created.
     * @return The time when this SessionData instance was created.
     */
    public long getCreationTime() {
        return mCreationTime;
    }

    /** 
     * Returns the time when this SessionData instance was last accessed.
     * @return The time when this SessionData instance was last accessed.
     */
    public long getLastAccessedTime() {
        return mLastAccessedTime;
    }

    /** 
     * Returns true if support for cookies for this session has been determined.
     * @return true if support for cookies of this session has been determined.
     */
    public boolean isCookieSupportDetermined() {
        return mCookieSupportDetermined;
    }

    /** 
     * Sets whether support for cookies of this session has been determined.
     * @param value true if cookie support has been determined.
     */
    public void setCookieSupportDetermined(boolean value) {
        mCookieSupportDetermined = value;
    }

    /** 
     * Returns true if the client supports cookies.
     * @return true if the client supports cookies.
     */
    public boolean isCookieSupported() {
        return mCookieSupported;
    }

    /** 
     * Returns true if the client supports cookies.
     * @return true if the client supports cookies.
     */
    public boolean isUsingCookies() {
        return isCookieSupported();
    }

    /** 
     * Sets whether the client supports cookies.
     * @param value true if the client supports cookies.
     */
    public void setCookieSupported(boolean value) {
        mCookieSupported = value;
    }

    /** 
     * Sets whether the client supports url rewriting.
     * @param value true if the client supports url rewriting.
     */
    public void setUsingURL(boolean value) {
        mUsingURL = value;
    }

    /** 
     * Returns true if the client supports URL rewriting.
     * @return true if the client supports URL rewriting.
     */
    public boolean isUsingUrlRewriting() {
        return mUsingURL;
    }

    /** 
     * Sets if this session is new.
     * @param value If this is a new session.
     */
    public void setNew(boolean value) {
        mIsNew = value;
    }

    /** 
     * Returns true if this session is new.
     * @return True if this session is new.
     */
    public boolean isNew() {
        return mIsNew;
    }

    /** 
     * Reports an error while working with a SessionData instance.
     * @param throwable the throwable that caused the error.
     */
    void reportError(Throwable throwable) {
        mManager.reportSessionDataError(this, throwable);
    }

    /** 
     * Reports an error while working with a SessionData instance.
     * @param message the error message.
     */
    void reportError(String message) {
        mManager.reportSessionDataError(this, message);
    }

    /** 
     * Returns the validation entry for this SessionData instance.
     * @return The validation entry for this SessionData instance.
     */
    public SessionDataList getValidList() {
        return mValidList;
    }

    /** 
     * Returns the resident entry for this SessionData instance.
     * @return The resident entry for this SessionData instance.
     */
    public SessionDataList getResidentList() {
        return mResidentList;
    }

    /** 
     * Returns the swappable data for this session and 
     * swap it in if it currently swapped out.
     * @return The swappable data for this session.
     */
    synchronized Dictionary getSwappableData() {
        // Swapping in first means callers always get the resident table. swapIn reports I/O and
        // class errors instead of throwing them, so after a failed read the table is still null
        // and the next check hands back a new empty table.
        if (mSwapped) {
            swapIn();
        }
        // The table is created lazily. It is also null after swapOut and after readExternal reads
        // a null object.
        if (mSwappableData == null) {
            mSwappableData = new Hashtable();
        }
        return mSwappableData;
    }

    /** 
     * Returns the non-swappable data for this session.
     * @return The non-swappable data for this session.
     */
    synchronized Dictionary getNonswappableData() {
        // Non-swappable values are never written out, so this table needs no swap check.
        if (mNonswappableData == null) {
            mNonswappableData = new Hashtable();
        }
        return mNonswappableData;
    }

    /** 
     * Updates the time this SessionData instance is last accessed.
     */
    public synchronized void accessSessionData() {
        // The timestamp is set before the manager is told, so the manager sees the new access
        // time.
        mLastAccessedTime = System.currentTimeMillis();
        mManager.notifySessionAccessed(this);
    }

    /** 
     * Returns true if this SessionData instance has not been invalidated.
     * @return True if this SessionData instance has not been invalidated.
     */
    public boolean isValid() {
        return mValid;
    }

    /** 
     * Invalidates this session.
     */
    public void invalidate() {
        invalidateSession();
    }

    /** 
     * Invalidates this session.
     */
    public synchronized void invalidateSession() {

        // The mValid guard makes invalidation run once. Later calls do nothing.
        if (mValid) {

            mManager.notifySessionInvalidated(this);

            try {
                // This drops the on-disk record if one exists. For a resident session the swap
                // manager finds no entry and returns without a change.
                mManager.getSwapManager().invalidateSession(mSessionId);
            } catch (IOException exception) {
                // An I/O failure is only reported, and the session is still marked invalid below.
                reportError(exception);
            }

            // Once this is false, swapOut and swapIn become no-ops for this session.
            mValid = false;
        }
    }

    /**
     * Invalidates this session if it has been idle for longer than 
     * maxIdle milliseconds.
     *
     * @param maxIdle The milliseconds of allowed idle time.
     */
    public synchronized void invalidateSession(long maxIdle) {
        // Example: with maxIdle 30000 and now 100000, oldestTime is 70000. A last access at 69999
        // invalidates the session, but one at 70000 does not, because the test is strict.
        long oldestTime = System.currentTimeMillis() - maxIdle;
        if (getLastAccessedTime() < oldestTime) {
            invalidateSession();
        }
    }

    /**
     * Returns true if the data is swappable.
     * @param value the value to test for swappability.
     * @return True if the data is swappable.
     */
    static boolean isSwappableData(Object value) {
        // Externalizable extends Serializable, so any Serializable value qualifies. Fields that
        // cannot be serialized only show up later, as an IOException at swap-out.
        if ((value != null) && 
            ((value instanceof Serializable) || 
             (value instanceof Externalizable))) {

            return true;

        } else {

            return false;
        }
    }

    /** 
     * Returns whether the swappable data of this session is swapped out.
     * @return Whether the swappable data of this session is swapped out.
     */
    public boolean isSwapped() {
        return mSwapped;
    }

    /** 
     * Swaps out swappable data of this session if it is not swapped out yet.
     */
    public synchronized void swapOut() {
        // Only valid, resident sessions are written. An invalidated session never reaches disk.
        if (!mSwapped && mValid) {

            try {
                // Lock order is this session, then the SwapManager, then the SwapFile, which calls
                // back into writeExternal on this already-held lock.
                mManager.getSwapManager().swapSessionDataOut(this);
            } catch (IOException exception) {
                reportError(exception);
                return;
            }

            // This runs only after the write above succeeded. getSwappableData reads the table
            // back in on the next access.
            mSwappableData = null;
            mSwapped = true;

            mManager.notifySessionSwappedOut(this);
        }
    }

    /** 
     * Swaps in swappable data of this session if it is currently swapped
     * out.
     */
    public synchronized void swapIn() {
        if (mSwapped && mValid) {

            try {
                // The swap manager returns without reading if it has no entry for this id.
                // mSwappableData then stays null, and getSwappableData supplies an empty table.
                mManager.getSwapManager().swapSessionDataIn(this);
            } catch (IOException exception) {
                reportError(exception);
                return;
            } catch (ClassNotFoundException exception) {
                reportError(exception);
                return;
            }

            // The flag is cleared only after a successful read, so later accesses retry a failed
            // read.
            mSwapped = false;

            mManager.notifySessionSwappedIn(this);
        }
    }

    /** 
     * Returns true if a data value is bound to this session 
     * under the given name.
     *
     * @param name The name to test.
     * @return True if a data value is bound to this session.
     */
    public synchronized boolean isBound(String name) {
        // null is never stored because putValue rejects it, so a non-null get means bound.
        // Hashtable throws NullPointerException for a null name. Checking the swappable table may
        // swap the session in.
        if ((getNonswappableData().get(name) != null) ||
            (getSwappableData().get(name) != null)) {

            return true;

        } else {

            return false;
        }
    }

    /** 
     * Removes the data value bound to this session under the given name.
     *
     * @param name The name of the value to remove.
     */
    public synchronized void remove(String name) {

        // putValue removes a name before storing it, so a name lives in at most one table. When
        // the name is found here, the swappable table is not touched and no swap-in happens.
        Object value = getNonswappableData().remove(name);
        if (value == null) {
            value = getSwappableData().remove(name);
        }

        // A null result fails instanceof, so an unbound name fires no event. The listener is
        // called after the value is already gone from the table.
        if (value instanceof HttpSessionBindingListener) {
            
            ((HttpSessionBindingListener) value).
                valueUnbound(new HttpSessionBindingEvent(this, name));
        }
    }

    /** 
     * Returns an Enumeration over the names of the values bound to 
     * this session.
     * @return An Enumeration over the names of the values bound to 
     * this session.
     */
    public synchronized Enumeration getNames() {

        // return a combined enumeration
        return new Enumeration() {
            // Both key enumerations are taken when the enumeration is created, inside the lock.
            // Swappable names come first, then non-swappable ones.
            Enumeration e1 = getSwappableData().keys();
            Enumeration e2 = getNonswappableData().keys();

            // An exhausted enumeration is set to null so it is not asked again. The method returns
            // null once both are exhausted.
            Enumeration getCurrent() {
                if ((e1 != null) && e1.hasMoreElements()) {
                    return e1;
                } else {
                    e1 = null;
                }

                if ((e2 != null) && e2.hasMoreElements()) {
                    return e2;
                } else {
                    e2 = null;
                }

                return null;
            }

            public boolean hasMoreElements() {
                if (getCurrent() == null) {
                    return false;
                } else {
                    return true;
                }
            }

            public Object nextElement() {
                Enumeration e = getCurrent();
                if (e == null) {
                    throw new NoSuchElementException();
                } else {
                    return e.nextElement();
                }
            }
        };
    }

    //-------------------------------------------------------
    // HttpSession stuff
    //-------------------------------------------------------

    /** 
     * Returns an array of all the names of the values bound to 
     * this session.
     *
     * @return An array of all the names of the values bound to 
     * this session.
     */
    public synchronized String[] getValueNames() {

        // The array is sized from the count, and this method and the mutators hold the same lock.
        // The count and the enumeration therefore agree, and the array cannot overflow.
        String[] result = new String[getBindingCount()];
        int i = 0;
        
        for (Enumeration e = getNames(); e.hasMoreElements(); i++) {
            result[i] = (String) e.nextElement();
        }

        return result;
    }

    /** 
     * Returns the count of values bound to this session.
     *
     * @return the count of values bound to this session.
     */
    public synchronized int getBindingCount() {
        return getSwappableBindingCount() + getNonswappableBindingCount();
    }

    /** 
     * Returns the count of serializable values bound to this session.
     *
     * @return the count of serializable values bound to this session.
     */
    public synchronized int getSwappableBindingCount() {
        return getSwappableData().size();
    }

    /** 
     * Returns the count of non-serializable values bound to this session.
     *
     * @return the count of non-serializable values bound to this session.
     */
    public synchronized int getNonswappableBindingCount() {
        return getNonswappableData().size();
    }

    /** 
     * Binds the given value to this session under the given name.
     * 
     * @throws java.lang.NullPointerException if a null name is specified or
     * a null value is specified.
     * @param name Name to bind value to.
     * @param value Value to bind.
     */
    public synchronized void putValue(String name, Object value) 
        throws NullPointerException {

        // Rejecting null keeps null free to mean "unbound" in isBound and getValue.
        if ((name == null) || (value == null)) {
            throw new NullPointerException();
        }
        
        // remove old value bound under the name
        remove(name);

        // use serializable data if possible
        if (isSwappableData(value)) {
            getSwappableData().put(name, value);
        } else {
            getNonswappableData().put(name, value);
        }

        // The event fires after the value is stored, so the listener can already read it through
        // getValue. Rebinding the same object under the same name fires valueUnbound from remove,
        // then valueBound.
        if (value instanceof HttpSessionBindingListener) {
            
            ((HttpSessionBindingListener) value).
                valueBound(new HttpSessionBindingEvent(this, name));
        }
    }

    /** 
     * Returns the value bound to this session under the given name.
     *
     * @param name The name of value to return.
     * @return the value bound to this session under the given name.
     */
    public synchronized Object getValue(String name) {
        
        // The non-swappable table is checked first, which avoids a swap-in when the name is found
        // there.
        Object value = getNonswappableData().get(name);
        if (value == null) {
            value = getSwappableData().get(name);
        }

        return value;
    }

    /** 
     * Removes the value from this session with the given name.
     *
     * @param name The name of the value to remove.
     */
    public void removeValue(String name) {
        remove(name);
    }

    /** 
     * Returns an enumeration of names of values bound to this session.
     * @return An enumeration of names of values bound to this session.
     */
    public Enumeration listSessionValueNames() {
        return getNames();
    }

    //-------------------------------------------------------
    // Externalizable implementation
    //-------------------------------------------------------

    /** 
     * The method required by the externalizable interface to
     * write a SessionData instance.
     *
     * @param output the ObjectOutput instance to write the session data 
     * into.
     * @throws IOException if an IO error occurs while writing data.
     */
    public synchronized void writeExternal(ObjectOutput output) 
        throws IOException {

        // Swap-out tells listeners they are leaving memory, and readExternal fires valueBound when
        // they return. The values stay in the table that is written next.
        for (Enumeration e = getSwappableData().keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Object value = getSwappableData().get(name);
            if (value instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener)value).
                    valueUnbound(new HttpSessionBindingEvent(this, name));
            }
        }

        // The whole table goes out as one object. The caller must flush the output.
        output.writeObject(getSwappableData());        
    }

    /** 
     * The method required by the externalizable interface to read
     * a SessionData instance.
     *
     * @param input the ObjectInput instance to read the session data 
     * from.
     * @throws IOException if an IO error occurs while reading data.
     * @throws ClassNotFoundException if a class cannot be found while
     * reading data.
     */
    public synchronized void readExternal(ObjectInput input) 
        throws IOException, ClassNotFoundException {

        // This replaces any resident table. The values are new deserialized instances.
        mSwappableData = (Dictionary) input.readObject();

        if (mSwappableData != null) {
            for (Enumeration e = mSwappableData.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                Object value = mSwappableData.get(name);
                if (value instanceof HttpSessionBindingListener) {
                    ((HttpSessionBindingListener)value).
                        valueBound(new HttpSessionBindingEvent(this, name));
                }
            }
        }
    }

    /** 
     * Called when the SessionData instance is bound to a session context;
     * does nothing.
     *
     * @param session the HttpSessionContext that the SessionData instance is
     * bound to.
     */
    public void sessionBound(HttpSessionContext session) {
    }

    /** 
     * Notifies HttpSessionBindingListeners when they are unbound from the
     * SessionData instance.
     *
     * @param session the HttpSessionContext that the SessionData instance is 
     * unbound from.
     */
    public void sessionUnbound(HttpSessionContext session) {

        // notify HttpSessionBindingListeners of swappable data
        if (!mSwapped) {
            // A swapped-out session is skipped so that unbinding does not force a swap-in. Those
            // listeners already got valueUnbound when writeExternal ran at swap-out.
            for (Enumeration e = getSwappableData().keys(); 
                 e.hasMoreElements();) {

                String name = (String) e.nextElement();
                Object value = getSwappableData().get(name);
                if (value instanceof HttpSessionBindingListener) {
                    ((HttpSessionBindingListener) value).
                        valueUnbound(new HttpSessionBindingEvent(this, name));
                }
            }
        }

        // notify HttpSessionBindingListeners of non-swappable data
        for (Enumeration e = getNonswappableData().keys(); e.hasMoreElements();) {

            // Non-swappable values are always resident, so they are notified unconditionally.
            String name = (String) e.nextElement();
            Object value = getNonswappableData().get(name);
            if (value instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener) value).
                    valueUnbound(new HttpSessionBindingEvent(this, name));
            }
        }
    }
}
