/*
 * Walks a SimpleHashtable's bucket array from the last bucket down to the first, following each
 * chain, and yields either keys or values depending on the keys flag.
 */
package com.sun.server.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class SimpleHashtableEnumerator implements Enumeration {
 
    SimpleHashtableEnumerator(HashtableEntry [] table, boolean keys) {
	this.table  = table;
	this.keys   = keys;
	this.index  = table.length;
    }

    public boolean hasMoreElements() {
	// An entry found by an earlier hasMoreElements call is kept here and returned by the next
	// nextElement without rescanning.
	if (entry != null) {
	    return true;
	}
	while (index-- > 0) {
	    if ((entry = table[index]) != null) {
		return true;
	    }
	}
	return false;
    }

    public Object nextElement() {

	if (entry == null) {
	    while ((index-- > 0) && 
		   ((entry = table[index]) == null)) ;
	}

	if (entry != null) {
	    HashtableEntry e = entry;
	    entry = e.next;
	    return keys ? e.key : e.value;
	}

	throw new NoSuchElementException("SimpleHashtableEnumerator");
    }

    boolean              keys;
    int                  index;
    HashtableEntry []  table;
    HashtableEntry       entry;
}
