package com.sun.server.util;

/**
 * Thrown by MemoryCacheEntry.init when an entry cannot be filled; the cache then drops it.
 */
public class MemoryCacheEntryInitException extends Exception
{
	public MemoryCacheEntryInitException (String s)
	{
		// This is checked, so every caller of init must handle a failed fill.
		super (s);
	}
}
