/*
 * Wraps one memory-cache entry with its key, a fetch state starting at STATE_FETCH, its size read
 * from the entry at construction, a bucket index, a size class and two link fields.
 */
package com.sun.server.util;

class EntryWrapper { 
    public static final int STATE_FETCH = 1;
    public static final int STATE_OK = 2;
    public static final int STATE_ERROR = 3;
    
    MemoryCacheEntry data;
    String key;
    int state = STATE_FETCH;
    int index = -1;
    int sortidx; // see MemoryCacheImpl.log2
    EntryWrapper cachedNext;
    EntryWrapper sortedNext;
    int waitersCount;
    long size = -1;
    
    EntryWrapper(String key, MemoryCacheEntry data, Object context) {
	this.key = key;
	this.data = data;
	size = data.getSize(context);
	// Keeps the low nine bits, so the index is 0 to 511 even for negative hashes; a hash of 1000
	// gives 488.
	index = key.hashCode() & 0x1ff;
	sortidx = MemoryCacheImpl.log2(size);
    }

    EntryWrapper(String key, MemoryCacheEntry data, int index, Object context) {
	this.key = key;
	this.data = data;
	size = data.getSize(context);
	this.index = index;
	sortidx = MemoryCacheImpl.log2(size);
    }
}
