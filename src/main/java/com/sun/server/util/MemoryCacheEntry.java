package com.sun.server.util;

/**
 * An object held in a MemoryCache. The info object passed to each method is the one the caller
 * gave to MemoryCache.lookupEntry.
 */
public interface MemoryCacheEntry
{
	/**
	 * True while this entry still matches its source.
	 */
	public boolean isFresh (Object info);

	/**
	 * Number of bytes this entry is counted as in the cache.
	 */
	public long getSize (Object info);

	/**
	 * Fills this entry; called once, after it was placed in the cache.
	 */
	public void init (Object info) throws MemoryCacheEntryInitException;
}
