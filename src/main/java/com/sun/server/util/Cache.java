package com.sun.server.util;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * A cache mimics a Hashtable by extending a Dictionary.
 * Instead of keeping an Object in memory, it keeps a CacheEntry object, 
 * which is a subclass of Ref. A Ref stands for a Reference. It is 
 * essentially a weak reference. Only when there is no hard reference 
 * to this is the object collected. 
 *
 * The get method returns the value of a CacheEntry only after it has
 * been checked with check().
 *
 * rehash() has been modified to call the check() method on entries 
 * before putting them in the new table. Essentially, the CacheEntry
 * objects are looped through and those that have been null'ed by the GC
 * will not be put into the new table.
 *
 * The size() method uses a count variable, which is decremented in
 * rehash() for every dropped entry and in remove().
 */
public class Cache extends Dictionary {

    /**
     * Chained buckets. An entry whose value was cleared stays in its chain until rehash or reuse.
     */
    private CacheEntry table[];

    /**
     * The total number of entries in the hash table.
     */
    private int count;

    /**
     * Rehashes the table when count exceeds this threshold.
     */
    private int threshold;

    /**
     * The load factor for the hashtable.
     */
    private float loadFactor;

    /**
     * Creates a new hashtable with the given sizes and load factor.
     */
    private void init(int initialCapacity, float loadFactor) {
	if (initialCapacity <= 0 || loadFactor <= 0.0)
	    throw new IllegalArgumentException();
	this.loadFactor = loadFactor;
	table = new CacheEntry[initialCapacity];
	// Example: 101 * 0.75 gives threshold 75.
	threshold = (int)(initialCapacity * loadFactor);
    }

    public Cache(int initialCapacity, float loadFactor) {
      init(initialCapacity, loadFactor);
    }

    public Cache(int initialCapacity) {
	init(initialCapacity, 0.75f);
    }

    public Cache() {
	try {
	    init(101, 0.75f);
	}
	catch (IllegalArgumentException ex) {
	    // 101 and 0.75 always pass init's checks, so this cannot be thrown.
	    throw new Error("panic");
	}
    }

    public int size() {
	// count includes cleared entries that rehash has not dropped yet.
	return count;
    }

    public boolean isEmpty() {
	return count == 0;
    }

    /**
     * Returns an enumeration of the table's keys.
     */
    synchronized public Enumeration keys() {
	return new CacheEnumerator(table, true);
    }

    /**
     * Returns an enumeration of the table's elements.
     */
    synchronized public Enumeration elements() {
	return new CacheEnumerator(table, false);
    }

    /**
     * Gets the object associated with the specified key in the hashtable.
     */
    synchronized public Object get(Object key) {
	CacheEntry tab[] = table;
	int hash = key.hashCode();
	// The mask clears the sign bit so the index is never negative. Example: -5 becomes 2147483643,
	// and % 101 gives 29.
	int index = (hash & 0x7FFFFFFF) % tab.length;

	for (CacheEntry e = tab[index] ; e != null ; e = e.next)
	    if (e.hash == hash && e.key.equals(key))
		return e.check();
	return null;
    }

    /**
     * This is the key method that makes this a cache. The CacheEntries
     * that are now quasinull are not added to the new hashtable. Also,
     * the count is decremented for each such CacheEntry.
     */
    protected void rehash() {
	int oldCapacity = table.length;
	CacheEntry oldTable[] = table;
	
	// Example: 101 becomes 203, and with load factor 0.75 the threshold becomes 152.
	int newCapacity = oldCapacity * 2 + 1;
	CacheEntry newTable[] = new CacheEntry[newCapacity];
	threshold = (int)(newCapacity * loadFactor);
	table = newTable;

	// Not synchronized itself; it is only called from put, which holds the lock.
	for (int i = oldCapacity ; i-- > 0 ;) {
	    for (CacheEntry old = oldTable[i] ; old != null ; ) {
		CacheEntry e = old;
		old = old.next;
		
		// Entries whose value was cleared are dropped, and count is reduced for each one.
		if (e.check() != null) {
		    int index = (e.hash & 0x7FFFFFFF) % newCapacity;
		    e.next = newTable[index];
		    newTable[index] = e;
		}
		else {
		    count--;
		}
	    }
	}
    }

    /**
     * Maps the specified key to the specified value in the hashtable. 
     */
    synchronized public Object put(Object key, Object value) {
	if (value == null)
	    throw new NullPointerException();

	CacheEntry tab[] = table;
	int hash = key.hashCode();
	int index = (hash & 0x7FFFFFFF) % tab.length;
	
	CacheEntry entry = null;

	for (CacheEntry e = tab[index] ; e != null ; e = e.next) {
	    if (e.hash == hash && e.key.equals(key)) {
		// old is null if the value had been cleared.
		Object old = e.check();
		e.setThing(value);
		return old;
	    }
	    // Remember a cleared cache entry for reuse.
	    else if (e.check() == null)
		entry = e;
	}

	// This runs even when a cleared entry could be reused. rehash raises the threshold above
	// count, so the retry does not rehash again, and it recomputes the index for the new table.
	if (count >= threshold) {
	    // Rehash the table if the threshold is exceeded
	    rehash();
	    return put(key, value);
	}

	// Reusing a cleared entry leaves count unchanged, since it was already counted.
	if (entry == null) {
	    entry = new CacheEntry();
	    entry.next = tab[index];
	    tab[index] = entry;
	    count++;
	}

	entry.hash = hash;
	entry.key = key;
	entry.setThing(value);

	return null;
    }

    /**
     * Removes the key (and its corresponding value) from the hashtable.
     */
    synchronized public Object remove(Object key) {
	CacheEntry tab[] = table;
	int hash = key.hashCode();
	int index = (hash & 0x7FFFFFFF) % tab.length;
	CacheEntry e = tab[index];
	for (CacheEntry prev = null; e != null; prev = e, e = e.next) {
	    if (e.hash == hash && e.key.equals(key)) {
		if (prev != null)
		    prev.next = e.next;
		else
		    tab[index] = e.next;
		count--;
		// Returns null if the value was cleared, even though an entry was removed.
		return e.check();
	    }
	}
	return null;
    }

    synchronized public void clear() {
	CacheEntry tab[] = table;
	for (int index = tab.length; --index >= 0; ) {
	    tab[index] = null;
	}
	count = 0;
    }

}
