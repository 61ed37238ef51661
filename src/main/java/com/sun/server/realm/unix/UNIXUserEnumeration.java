/*
 * Enumerates the system's user names by reading one name ahead through native calls. Construction
 * rewinds the native listing first, and a null name ends the sequence.
 */
package com.sun.server.realm.unix;

import java.util.Enumeration;

/*
 * Enumerates user names through native methods.
 */
@SuppressWarnings("rawtypes")
class UNIXUserEnumeration implements Enumeration {

    private String		nextUserName;

    UNIXUserEnumeration() {
	setpwent();
	nextUserName = getNextUserName();
    }

    public boolean hasMoreElements() {
        if (nextUserName == null) {
	    return false;
	}
	return true;
    }

    public Object nextElement() {
	String ret = nextUserName;
	nextUserName = getNextUserName();
	return ret;
    }

    private native void setpwent();
    private native String getNextUserName();

}
