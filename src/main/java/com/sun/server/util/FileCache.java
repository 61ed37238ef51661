package com.sun.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Least recently used cache of whole files in memory, bounded by a number of bytes and keyed by
 * the translated path. An entry is valid only for the modification time it was read at.
 */
public class FileCache
{
	private int maxBytes;
	private FileCacheMissContext context;
	private LRUCache cache;

	/**
	 * @param maxBytes most bytes of file contents held at once
	 * @param context makes the client data of each entry filled
	 */
	public FileCache (int maxBytes, FileCacheMissContext context)
	{
		this.maxBytes = maxBytes;
		this.context = context;
		// The entry count is effectively unbounded, so only the byte bound ever evicts.
		cache = new LRUCache(Integer.MAX_VALUE, maxBytes);
	}

	/**
	 * Returns the entry for key if it was read at lastModified, else null.
	 */
	public FileCacheEntry lookup (String key, File file, long lastModified)
	{
		FileCacheEntry entry = (FileCacheEntry) cache.get(key);
		// A stale entry counts as a miss but stays cached until it is refilled or evicted.
		if (entry == null || entry.getLastModifiedTime() != lastModified)
			return null;
		return entry;
	}

	/**
	 * Reads file into a new entry for key, replacing any older one, and returns it. Returns null
	 * when file is not a regular file, is bigger than the whole cache, or cannot be read in
	 * full; the caller then serves it from disk.
	 */
	public FileCacheEntry fillEntry (String key, File file, long lastModified)
	{
		if (!file.isFile())
			return null;
		long length = file.length();
		// A file this big would be evicted right after the put, so it is not read. This check also
		// keeps the int cast below in range.
		if (length > maxBytes)
			return null;
		byte[] buf = new byte[(int) length];
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int count = 0, r;
			// read may return fewer bytes than asked, so the loop runs until the buffer is full or
			// the stream ends.
			while (count < buf.length
				   && (r = in.read(buf, count, buf.length - count)) >= 0) {
				count += r;
			}
			// The file shrank while being read.
			if (count != buf.length)
				return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		// Client data is made only after the whole file was read.
		FileCacheEntry entry = new FileCacheEntry(buf, lastModified,
												  context.createClientData(key, file));
		// This replaces any older entry under key and may evict others.
		cache.put(key, entry);
		return entry;
	}
}
