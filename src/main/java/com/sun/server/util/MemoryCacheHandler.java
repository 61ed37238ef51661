package com.sun.server.util;

/**
 * Builds the entries a MemoryCache is missing.
 */
public interface MemoryCacheHandler
{
	/**
	 * Returns a new, not yet initialized entry for key; the cache calls its init later.
	 */
	public MemoryCacheEntry handleCacheMiss (String key, Object info);

	/**
	 * Bytes the entry for key is expected to take, used to make room before it is built.
	 */
	public long getEstimatedEntrySize (String key, Object info);
}
