package com.sun.server.util;

/**
 * The whole contents of one file held by a FileCache, with the modification time it was read
 * at and the client data its FileCacheMissContext made for it (the file servlets keep the MIME
 * type there).
 */
public class FileCacheEntry implements Cacheable
{
	private byte[] contents;
	private long lastModified;
	private Object clientData;
	/**
	 * When the entry was filled, for getAge.
	 */
	private long created;
	private String etag;
	private Object context;

	FileCacheEntry (byte[] contents, long lastModified, Object clientData)
	{
		this.contents = contents;
		this.lastModified = lastModified;
		this.clientData = clientData;
		// Milliseconds; getAge turns them into whole seconds.
		created = System.currentTimeMillis();
		// Made of the modification time and the length, so it changes with each new version of
		// the file and stays the same across restarts.
		etag = "\"" + Long.toHexString(lastModified) + "-"
			+ Integer.toHexString(contents.length) + "\"";
	}

	public int getSize ()
	{
		return contents.length;
	}

	/**
	 * The cached bytes themselves, not a copy.
	 */
	public byte[] getContents ()
	{
		// Changing these bytes changes what later lookups serve.
		return contents;
	}

	public Object getClientData ()
	{
		return clientData;
	}

	public long getLastModifiedTime ()
	{
		return lastModified;
	}

	/**
	 * Seconds since the entry was filled.
	 */
	public long getAge ()
	{
		// Truncates, so 1999 ms gives 0 and 2000 ms gives 1.
		return (System.currentTimeMillis() - created) / 1000;
	}

	/**
	 * Entity tag, quoted, as sent in an ETag header.
	 */
	public String getETag ()
	{
		return etag;
	}

	// for Cacheable
	public int size ()
	{
		// LRUCache counts this value at put and subtracts the same amount when the entry is
		// dropped.
		return contents.length;
	}

	public void setContext (Object context)
	{
		// LRUCache sets this to its record of the entry, and back to null when it drops it.
		this.context = context;
	}

	public Object getContext ()
	{
		return context;
	}

	public boolean replaceNotify ()
	{
		// Always true, so LRUCache may always evict this entry.
		return true;
	}
}
