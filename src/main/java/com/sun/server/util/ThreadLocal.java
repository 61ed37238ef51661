package com.sun.server.util;

import java.util.Hashtable;

/**
 * Container for thread-bound data.  The actual data is stored not in each
 * thread but in a static container for easy lookup.
 */

public class ThreadLocal {
    
    /**
     * One static table is shared by all threads, keyed by Thread.toString() followed by the name.
     * Entries stay in it until they are removed by putting null.
     */
    private static Hashtable values = new Hashtable();
    
    public static void put(String name, Object value) {
	// Putting null removes the entry, so get returns null both for names never set and for names
	// cleared.
	if (value != null) {
	    values.put(Thread.currentThread() + name, value);
	}
	else {
	    values.remove(Thread.currentThread() + name);
	}
    }
	
    public static Object get(String name) {
        Object ret;
        ret = values.get(Thread.currentThread() + name);
	return ret;
    }
}
