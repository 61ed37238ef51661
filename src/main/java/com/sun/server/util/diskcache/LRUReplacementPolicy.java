/*
 * Keeps cache entries in LRU order for DiskCache. notifyOfPut and notifyOfGet move an entry to the
 * head of the list, and each entry keeps a link to its own list node. makeSpace evicts entries
 * from the tail. setCache must be called before the other methods, because it supplies both the
 * cache and the table they use.
 */
package com.sun.server.util.diskcache;

import com.sun.server.util.List;
import com.sun.server.util.ListEntry;
import com.sun.server.util.SimpleHashtable;

import java.io.PrintStream;
import java.util.Enumeration;

/** This just implements a pretty vanilla LRU ReplacementPolicy.  
    @see ReplacementPolicy
    @see DiskCache
*/
public class LRUReplacementPolicy implements ReplacementPolicy, CacheConstants
{
  DiskCache cache;
  List stack=new List();
  SimpleHashtable cacheEntries;

  /** this should only be called by the cache itself!
      @see DiskCache
  */
  public void setCache(DiskCache c) 
  {
	  cache=c;
	  cacheEntries=c.getCacheTable();
  }
	
  /**
   * Evicts from the tail until the freed content lengths reach bytesNeeded or the list runs out,
   * so the total returned can be more or less than asked. Example: a need of 500 with tail lengths
   * 300 and 400 frees 700. It locks the same table that DiskCache.put locks.
   */
  public int makeSpace(int bytesNeeded) 
  {		
    int freedUp=0;

    synchronized (cacheEntries) {
      while (bytesNeeded > freedUp) { 
        DiskCacheEntry entry=(DiskCacheEntry) stack.deleteTail();
        if (entry==null) {
          break;
        }
        cacheEntries.remove(entry.getKey());
        freedUp+=entry.getContentLength();
        cache.killEntry(entry);
      }
      return freedUp;
    }
  }
	
  public void notifyOfGet(DiskCacheEntry entry) 
  {
    if (entry==null) {
      return;
    }
    stack.makeFirst((ListEntry) entry.getReplacementObject());
  }

  public void notifyOfPut(DiskCacheEntry entry) 
  {
    if (entry==null) {
      return;
    }
    
    // A re-put entry drops its old node first, so each entry sits in the list only once.
    ListEntry le=(ListEntry) entry.getReplacementObject();
    if (le!=null) {
      stack.deleteListEntry(le);
    }
    entry.setReplacementObject(stack.insertHead(entry));
  }
	
  public void notifyOfRemove(DiskCacheEntry entry) 
  {
	  ListEntry le=(ListEntry) entry.getReplacementObject();
	  if (le!=null) {
		  stack.deleteListEntry(le);
	  }
  }
	
  public void dumpStack(PrintStream out) 
  {
    Enumeration e=stack.elements();
    out.println("LRU stack:");
    while (e.hasMoreElements()) { 
      DiskCacheEntry entry=(DiskCacheEntry) e.nextElement();
      if (entry!=null) 
        entry.dump(out);
    }
  }
}
