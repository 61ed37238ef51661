package com.sun.server.util;

import java.util.Hashtable;

/**
 * Cache of Cacheable objects keyed by strings, bounded both by a number of entries and by a
 * number of bytes (the sum of the objects' size() when they were put). When a put goes over
 * either bound, the least recently used objects are removed first; an object whose
 * replaceNotify returns false stays and the next one is tried. While an object is cached, its
 * context is the cache's record of it.
 */
public class LRUCache
{
	private int maxEntries;
	private int maxMemory;
	private int memory;
	private Hashtable table = new Hashtable();
	/**
	 * Most recently used record; records are linked through next towards the least recently
	 * used one, tail.
	 */
	private Node head, tail;

	/**
	 * One cached object, its key and the size counted for it.
	 */
	private static class Node
	{
		String key;
		Cacheable value;
		int size;
		Node prev, next;

		Node (String key, Cacheable value)
		{
			this.key = key;
			this.value = value;
		}
	}

	public LRUCache (int maxEntries, int maxMemory)
	{
		this.maxEntries = maxEntries;
		this.maxMemory = maxMemory;
	}

	/**
	 * Returns the object cached under key, or null; a hit makes it the most recently used.
	 */
	public synchronized Object get (String key)
	{
		Node n = (Node) table.get(key);
		if (n == null)
			return null;
		unlink(n);
		linkFirst(n);
		return n.value;
	}

	/**
	 * Caches value under key as the most recently used object, replacing what was there, then
	 * removes least recently used objects until both bounds hold again. An object bigger than
	 * the whole cache is removed again at once.
	 */
	public synchronized void put (String key, Cacheable value)
	{
		// The old record is removed first, so its bytes are not counted twice.
		Node old = (Node) table.remove(key);
		if (old != null)
			drop(old);
		Node n = new Node(key, value);
		value.setContext(n);
		// The size is recorded at put, so a later change in value.size() cannot unbalance memory.
		n.size = value.size();
		memory += n.size;
		table.put(key, n);
		linkFirst(n);

		Node victim = tail;
		// The walk goes from the tail toward the head and may remove the new object itself. If
		// every remaining object refuses, the bounds stay exceeded.
		while ((table.size() > maxEntries || memory > maxMemory) && victim != null) {
			// prev is saved first because drop clears the node's links.
			Node prev = victim.prev;
			if (victim.value.replaceNotify()) {
				table.remove(victim.key);
				drop(victim);
			}
			victim = prev;
		}
	}

	private void drop (Node n)
	{
		unlink(n);
		memory -= n.size;
		// A null context tells the object it is no longer cached.
		n.value.setContext(null);
	}

	private void linkFirst (Node n)
	{
		n.prev = null;
		n.next = head;
		if (head != null)
			head.prev = n;
		head = n;
		if (tail == null)
			tail = n;
	}

	private void unlink (Node n)
	{
		if (n.prev != null)
			n.prev.next = n.next;
		else
			head = n.next;
		if (n.next != null)
			n.next.prev = n.prev;
		else
			tail = n.prev;
		n.prev = null;
		n.next = null;
	}
}
