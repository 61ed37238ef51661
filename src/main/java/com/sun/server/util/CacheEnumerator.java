/*
 * Walks a cache's bucket array from the last index down, following each bucket's chain and
 * skipping entries whose check() returns null, and returns keys or values depending on the flag.
 */
package com.sun.server.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class CacheEnumerator implements Enumeration {
    boolean keys;
    int index;
    CacheEntry table[];
    CacheEntry entry;
    
    CacheEnumerator(CacheEntry table[], boolean keys) {
        this.table = table;
        this.keys  = keys;
        // Starts one past the last bucket, because the pre-decrement in the scans makes the first
        // bucket visited table.length - 1.
        this.index = table.length;
    }

    public boolean hasMoreElements() {
        while (index >= 0) {
            // check current entry first
	    while (entry != null) {
		if (entry.check() != null)
		    return true;
		entry = entry.next;
	    } /* end while */
	    // find next entry
	    while (--index >= 0 && (entry = table[index]) == null)
		;
        } /* end while */
        return false;
    }

    public Object nextElement() {
        while (index >= 0) {
	    if (entry == null) {
		while (--index >= 0 && (entry = table[index]) == null)
		    ;
	    }
	    if (entry != null) {
		CacheEntry e = entry;
		entry = e.next;
		if (e.check() != null) {
		    return keys ? e.key : e.check();
		}
	    }
	}
        throw new NoSuchElementException("CacheEnumerator");
    }

}
