/*
 * Maps keys to non-null values in a fixed array of buckets that never grows, each bucket a singly
 * linked chain of HashtableEntry nodes. A key's bucket is its hashCode with the sign bit masked
 * off, modulo the bucket count, and lookups compare the stored hash before calling equals. put,
 * remove and clear keep count equal to the number of linked entries. keys and elements hand the
 * live bucket array to SimpleHashtableEnumerator, which walks it in place.
 */
package com.sun.server.util;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Simple hashtable implementation with a fixed number of buckets.
 */

public class SimpleHashtable extends Dictionary implements Cloneable {
    private transient HashtableEntry [] table;
    private transient int count;

    public SimpleHashtable(int initialCapacity) {
	// A zero bucket count would make every index computation divide by zero, and a negative one
	// cannot size the array.
	if (initialCapacity <= 0) {
	    throw new IllegalArgumentException();
	}
	
	table = new HashtableEntry[initialCapacity];
    }

    public SimpleHashtable() {
	this(128);
    }

    public int size() {
	return(count);
    }

    public boolean isEmpty() {
	return(count == 0);
    }

    public synchronized Enumeration keys() {
	return new SimpleHashtableEnumerator(table, true);
    }

    public synchronized Enumeration elements() {
	return new SimpleHashtableEnumerator(table, false);
    }

    public boolean contains(Object value) {

	if( value == null )
	    throw new NullPointerException();

	HashtableEntry tab[] = table;
	for (int i = tab.length ; i-- > 0 ;) {
	    for (HashtableEntry e = tab[i] ; e != null ; e = e.next) {
		if (e.value.equals(value)) {
		    return true;
		}
	    }
	}
	return false;
    }

    public boolean containsKey(Object key) {

	HashtableEntry [] table = this.table;

	int hash = key.hashCode();
	// Masking keeps the index non-negative. For example, a hash of -7 (0xFFFFFFF9) masks to
	// 0x7FFFFFF9, and with 128 buckets that lands in bucket 121.
	int index = ((hash & HASH_MASK) % table.length);
	HashtableEntry e = table[index];
	for (; e != null ; e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {
		return true;
	    }
	}
	return false;
    }

    public Object get(Object key) {
	HashtableEntry [] table = this.table;

	int hash = key.hashCode();
	int index = ((hash & HASH_MASK) % table.length);
	HashtableEntry e = table[ index ];
	for (; e != null ; e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {
		return e.value;
	    }
	}
	return null;
    }

    public synchronized Object put(Object key, Object value) {
	// Make sure the value is not null
	if (value == null) {
	    throw new NullPointerException();
	}

	HashtableEntry [] table = this.table;

	// Makes sure the key is not already in the hashtable.
	int hash = key.hashCode();
	int index = ((hash & HASH_MASK) % table.length);
	HashtableEntry e = table[ index ];
	for (; e != null ; e = e.next) {
	    // An existing key keeps its entry and count is unchanged; only the value is swapped and
	    // the previous one is returned.
	    if ((e.hash == hash) && e.key.equals(key)) {
		Object old = e.value;
		e.value = value;
		return old;
	    }
	}

	// Insert a new element into the hashtable
	e = new HashtableEntry();
	e.hash  = hash;
	e.key   = key;
	e.value = value;
	// New entries go at the head of the chain, so lookup cost grows with the chain length because
	// buckets are never added.
	e.next = table[index];
	table[index] = e;

	// Update data structures
	count++;

	return null;
    }

    public synchronized Object remove(Object key) {
	HashtableEntry tab[] = table;
	int hash = key.hashCode();
	int index = ((hash & HASH_MASK) % tab.length);

	HashtableEntry e    = tab[index];
	HashtableEntry prev = null;

	for (; e != null ; e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {

		// Unlink the entry
		if( prev != null ) {
		    prev.next = e.next;
		}
		else {
		    tab[index] = e.next;
		}

		count--;
		return e.value;
	    }
	    prev = e;
	}
	return null ;
    }


    public synchronized void clear() {
	HashtableEntry tab[] = table;
	for (int index = tab.length; --index >= 0; ) {
	    tab[index] = null;
	}
	count = 0;
    }

    public synchronized String toString() {
	int max = size() - 1;
	StringBuffer buf = new StringBuffer();
	Enumeration k = keys();
	Enumeration e = elements();
	buf.append("{");

	// Pairs line up because both enumerators walk the same table in the same order, and the
	// synchronized method keeps put and remove from changing it meanwhile.
	for (int i = 0; i <= max; i++) {
	    String s1 = k.nextElement().toString();
	    String s2 = e.nextElement().toString();
	    buf.append(s1 + "=" + s2);
	    if (i < max) {
		buf.append(", ");
	    }
	}
	buf.append("}");
	return buf.toString();
    }

    private static final int HASH_MASK = 0x7FFFFFFF;
}
