package com.sun.server.util;

/**
 * A size-bounded cache of objects in memory, keyed by strings. Entries are built on a miss by
 * the caller's MemoryCacheHandler.
 */
public interface MemoryCache
{
	/**
	 * Returns the fresh, initialized entry for key, building it through h on a miss; info is
	 * handed to the handler and to the entry. Null when the entry does not fit or fails to
	 * initialize.
	 */
	public MemoryCacheEntry lookupEntry (MemoryCacheHandler h, String key, Object info);

	/**
	 * Adds an entry under a new key and returns that key.
	 */
	public String insertEntry (MemoryCacheEntry entry);

	/**
	 * Drops the entry stored under key, if any.
	 */
	public void removeEntry (String key);
}
