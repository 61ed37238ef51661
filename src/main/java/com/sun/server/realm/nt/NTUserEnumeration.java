/*
 * Walks account names one at a time through native calls, keeping one name fetched ahead so
 * hasMoreElements needs no native call.
 */
package com.sun.server.realm.nt;

import java.util.Enumeration;

class NTUserEnumeration implements Enumeration {

    NTUserEnumeration ()
    {
	// The native setup must run before the first lookahead fetch.
	setpwent();
	nextUserName = getNextUserName();
    }

    private String names[] = new String[1000];
    private int    currentCount, totalCount;
    private String nextUserName;

    public boolean hasMoreElements ()
    {
	// A null from getNextUserName marks the end of the list.
	if (nextUserName == null)
	    return false;
	return true;
    }

    public Object nextElement ()
    {
	String	retVal = nextUserName;

	/** XXX don't fetch names in chunks, just one at a time. */
	nextUserName = getNextUserName();
	return retVal;
    }

    private native void setpwent ();
    private native String getNextUserName ();

}
