package com.sun.server.util;

import java.io.IOException;
import java.net.URL;

/**
 * A cache of fetched URL contents kept on disk. Readers hold an entry through a read lock, so
 * that it is not removed while they read it.
 */
public interface DiskCache
{
	/**
	 * Returns the contents of url, fetched through fc on a miss, with a read lock held on it;
	 * the caller passes the result to dropReadLock when done.
	 */
	public URLContents getReadLockedContents (URL url, FetchContents fc)
		throws IOException;

	/**
	 * Releases a read lock taken by getReadLockedContents.
	 */
	public void dropReadLock (URLContents contents);

	/**
	 * Drops the entry for url once no reader holds it.
	 */
	public void remove (URL url);

	/**
	 * Returns the entries now in the cache.
	 */
	public URLContents[] entries ();
}
