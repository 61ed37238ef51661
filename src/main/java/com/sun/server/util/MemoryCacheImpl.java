/*
 * Keeps a size-bounded in-memory cache in two sets of singly linked buckets: one indexed by key
 * hash for lookup, and one indexed by each wrapper's sortidx for eviction. lookupEntry finds a key
 * and waits if another thread is still initializing it. On a miss it asks the handler for a new
 * entry, makes room by evicting from the highest sortidx bucket downward, and links the wrapper in
 * under the cache lock. It then initializes the wrapper outside that lock. curSize is the sum of
 * the sizes of all linked wrappers, and init must run before any other use because it allocates
 * both bucket arrays.
 */
package com.sun.server.util;

import java.io.IOException;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MemoryCacheImpl extends HttpServlet implements MemoryCache
{
   private static boolean debug = false;
/**
 * Returns the index of the highest set bit: for 5 (binary 101), x shifts to 2, 1 and then 0,
 * giving 2. An input of 0 returns 0, and a negative input skips the loop and returns -1.
 */
static final int log2 (long x)
{
    if (x == 0)
	return 0;
    int l = -1;
    while (x > 0)
    {
	l++;
	x >>= 1;
    }
    return l;
}
/**
 * Must stay a power of two, because bucket indexes are taken by masking the hash with this value
 * minus one.
 */
static final int CACHED_ENTRIES_SIZE = 512;
/**
 * Valid sortidx values run from 0 to this value minus one, and lookupEntry refuses any wrapper
 * whose sortidx reaches it.
 */
static final int SORTED_ENTRIES_SIZE = 40;

EntryWrapper  cachedEntries[];
EntryWrapper  sortedEntries[];

long          maxSize = 64 * 1024;
long          curSize;
/**
 * Holds the highest sortidx inserted so far. Eviction starts from this bucket and lowers it only
 * when it finds that bucket empty.
 */
int           maxSorted;
Random        random = new Random ();

public MemoryCacheImpl ()
{
}

// ======================================================================
// Servlet interface

public void service (HttpServletRequest request, HttpServletResponse response) throws IOException
{
    String refresh;
    response.setContentType ("text/html");
     // The refresh parameter is copied unchanged into the Refresh header, so a browser reloads the
     // dump periodically.
     if ((refresh = request.getParameter ("refresh")) != null)
	 response.setHeader ("Refresh", refresh);

    ServletOutputStream out = response.getOutputStream ();
    out.println ("<h2>State</h2><dl>");
    out.println ("<dt>curSize<dd>" + curSize);
    out.println ("<dt>maxSize<dd>" + maxSize);
    out.println ("</dl><h2>Dump</h2><dl>");
    // Walks every hash bucket and its chain, listing each linked wrapper's key, size and sortidx.
    for (int i = 0; i < cachedEntries.length; i++)
    {
	EntryWrapper w = cachedEntries[i];
	while (w != null)
	{
	    out.println ("<dt>" + w.key + "<dd>size=" + w.size + " sortidx=" + w.sortidx);
	    w = w.cachedNext;
	}
    }
    out.println ("</dl>");
}

public void init (ServletConfig config) throws ServletException
{
    super.init (config);
    cachedEntries = new EntryWrapper[CACHED_ENTRIES_SIZE];
    sortedEntries = new EntryWrapper[SORTED_ENTRIES_SIZE];
}

// ======================================================================
// Implementation

public long getMaxSize ()
{
    return maxSize;
}

public synchronized void setMaxSize (long newsize)
{
    maxSize = newsize;
}

/**
 * Pushes the wrapper onto the head of both its hash chain and its sortidx chain and adds its size
 * to curSize. Every caller holds the cache lock.
 */
protected void doInsertEntry (EntryWrapper w)
{
    int h = w.index;
    int sortidx = w.sortidx;
    curSize += w.size;
    w.cachedNext = cachedEntries[h];
    cachedEntries[h] = w;
    maxSorted = Math.max (maxSorted, sortidx);
    w.sortedNext = sortedEntries[sortidx];
    sortedEntries[sortidx] = w;
}

/**
 * Unlinks the wrapper from both chains and subtracts its size. Callers either are synchronized or
 * lock this.
 */
protected void doRemoveEntry (EntryWrapper w)
{
    int h = w.index;
    int sortidx = w.sortidx;
    if (debug) System.out.println ("remove: " + w.key);

    curSize -= w.size;
    // find the predecessor of w; null means w is the list head
    EntryWrapper prevw = cachedEntries[h];
    while (prevw != null && prevw.cachedNext != w)
    {
	prevw = prevw.cachedNext;
    }
    if (prevw == null)
	cachedEntries[h] = w.cachedNext;
    else
	prevw.cachedNext = w.cachedNext;

    // The same predecessor search is repeated in the sortidx chain, since both lists are singly
    // linked.
    prevw = sortedEntries[sortidx];
    while (prevw != null && prevw.sortedNext != w)
    {
	prevw = prevw.sortedNext;
    }
    if (prevw == null)
	sortedEntries[sortidx] = w.sortedNext;
    else
	prevw.sortedNext = w.sortedNext;
}

// make sure we ACTUALLY make enough space
// could be called from multiple threads

protected synchronized boolean removeEntries (long reqSpace)
{
    if (debug)
	System.out.println ("removeEntries:  curSize=" + curSize + " reqSpace=" + reqSpace);
    // Evicts from the highest sortidx bucket downward until curSize plus reqSpace fits in maxSize.
    // With maxSize 65536, curSize 60000 and reqSpace 8000, it removes wrappers until curSize is at
    // most 57536. Returns false once bucket 0 is empty and space is still short.
    EntryWrapper w = sortedEntries[maxSorted];
    while (curSize + reqSpace > maxSize)
    {
	while (w == null)
	{
	    if (maxSorted-1 < 0)
		return false;
	    maxSorted--;
	    w = sortedEntries[maxSorted];
	}
	EntryWrapper next = w.sortedNext;
	doRemoveEntry (w);
	w = next;
    }
    return true;
}

protected boolean initializeEntry (EntryWrapper w, Object info)
{
    // Starts as failed, so any exception other than the caught one still leaves STATE_ERROR for the
    // waiters.
    int retstate = EntryWrapper.STATE_ERROR;
    try
    {
	w.data.init (info);
	retstate = EntryWrapper.STATE_OK;
    }
    catch (MemoryCacheEntryInitException e)
    {
    }
    finally
    {
	// State is set under the wrapper's monitor so that threads blocked in checkAndWaitFor see it,
	// and notifyAll is called only when some thread has registered as waiting.
	synchronized (w)
	{
	    w.state = retstate;
	    if (w.waitersCount > 0)
		w.notifyAll ();
	}
    }
    if (w.state != EntryWrapper.STATE_OK)
	return false;
    else
	return true;
}

protected EntryWrapper lookup (int h, String key)
{
    EntryWrapper w = cachedEntries[h];
    while (w != null && !w.key.equals (key))
    {
	w = w.cachedNext;
    }
    return w;
}

protected boolean checkAndWaitFor (EntryWrapper w, Object info)
{
    // still being initialized by another thread
    if (w.state == EntryWrapper.STATE_FETCH)
    {
	synchronized (w)
	{
	    // waitersCount tells initializeEntry whether to notify. The loop rechecks the state after
	    // each wait, and because interrupts are swallowed, the thread keeps waiting until the
	    // state leaves STATE_FETCH.
	    w.waitersCount++;
	    while (w.state == EntryWrapper.STATE_FETCH)
	    {
		try
		{
		    w.wait ();
		}
		catch (InterruptedException e)
		{
		    /* ignored */
		}
	    }
	    w.waitersCount--;
	}
    }
    // A finished entry counts as a hit only if it initialized without error and its data reports
    // itself fresh for this info; otherwise lookupEntry builds a replacement.
    if (w.state == EntryWrapper.STATE_OK && w.data.isFresh (info))
	return true;
    else
	return false;
}

public MemoryCacheEntry lookupEntry (MemoryCacheHandler h, String key, Object info)
{
    // stage1: lookup
    if (debug) System.out.println ("stage1: lookup " + key);
    // For example, a hashCode of 1025 masks to bucket 1, since 1025 & 511 is 1.
    int index = key.hashCode () & (CACHED_ENTRIES_SIZE-1);
    EntryWrapper w = lookup (index, key);
    if (w != null && checkAndWaitFor (w, info))
    {
	/*  at this point, w is fully initialized  */
	return w.data;
    }
    // stage2: enough space?
    long size = h.getEstimatedEntrySize (key, info);
    if (debug) System.out.println ("stage2: check size " + size);
    // This check uses the estimated size and runs without the cache lock. Stage 3 repeats it under
    // the lock using the wrapper's own size.
    if (curSize + size >= maxSize)
	if (!removeEntries (size))
	{
	    return null;
	}
    // stage3: try to insert
    if (debug) System.out.println ("stage3: creating entry for " + key);
    
    // The handler builds the entry outside the lock, so two threads missing on the same key may
    // each build one. Whichever takes the lock later unlinks the earlier wrapper, even one still
    // initializing.
    MemoryCacheEntry entry = h.handleCacheMiss (key, info);
    EntryWrapper neww = new EntryWrapper (key, entry, index, info);
    synchronized (this)
    {
	EntryWrapper oldw = lookup (index, key);
	if (oldw != null)
	{
	    switch (oldw.state)
	    {
		// Finished entries (ok or failed) and ones still initializing are replaced; any other
		// state is an error.
		case EntryWrapper.STATE_FETCH:
		case EntryWrapper.STATE_OK:
		case EntryWrapper.STATE_ERROR:
		    {
			doRemoveEntry (oldw);
			break;
		    }
		default:
		    {
			throw (new RuntimeException ("Invalid entry state: " + neww.state));
		    }
	    }
	}
	// Rejects a wrapper whose sortidx has no bucket, or for which eviction cannot free enough
	// space. Any old wrapper for this key has already been unlinked by this point.
	if (neww.sortidx >= SORTED_ENTRIES_SIZE || curSize + neww.size >= maxSize && !removeEntries (neww.size))
	{
	    return null;
	}
	doInsertEntry (neww);
    }
    MemoryCacheEntry ne = neww.data;
    // stage4: initialization
    if (debug) System.out.println ("stage4: init entry for " + key);
    // Initialization runs outside the cache lock. On failure, the wrapper is unlinked only if the
    // key still maps to it, because another thread may have replaced it in the meantime.
    if (!initializeEntry (neww, info))
    {
	ne = null;
	synchronized (this)
	{
	    if (lookup (index, key) == neww)
		doRemoveEntry (neww);
	}
    }
    return ne;
}

public String insertEntry (MemoryCacheEntry entry)
{
    // The key is a random long in decimal form. The three-argument wrapper is linked in without
    // any space check or eviction.
    String key = Long.toString (random.nextLong ());
    EntryWrapper w = new EntryWrapper (key, entry, null);
    synchronized (this)
    {
	doInsertEntry (w);
    }
    return key;
}

public void removeEntry (String key)
{
    // 511 equals CACHED_ENTRIES_SIZE minus one, so this reaches the same bucket that lookupEntry
    // used.
    int index = key.hashCode () & 511;
    synchronized (this)
    {
	EntryWrapper w = lookup (index, key);
	if (w != null)
	{
	    doRemoveEntry (w);
	}
    }
}
}
