package com.sun.server.util.diskcache;

import com.sun.server.util.SimpleHashtable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;

/** This class implements an in memory hash table of file backed 
    DiskCacheEntries.  The entries are copies of data from 
    somewhere else and the data can be disgarded at any time (though
    the policy used to decide when to discard an entry might entail 
    discarding the "youngest").  It can be used to cache data from 
    any source (an http url, a local file, a database, etc).  It 
    provides a replacement policy interface so that a proxy class can
    implement its own replacement policy.  The cache is represented 
    to the outside world strictly in terms of Objects and the 
    DiskCacheEntry and InputStream Classes. The cache provides an 
    InputStreamObserver interface so that users can manipulate 
    insantaneous observable input streams as inputs to the cache.
	
    @see CacheConstants
    @see DiskCacheEntry
    @see InputStream 
    @see InputStreamObserver
*/

public class DiskCache implements InputStreamObserver, CacheConstants
{
  protected ReplacementPolicy replacementPolicy;

  protected String path;
  protected long   size;
  protected Object spaceLock=new Object();
  protected long   space_available;

  protected SimpleHashtable cacheEntries;	
  protected SimpleHashtable dyingEntries;	
  protected BitSet available_names;	

  protected int numHits; 
  protected int numMisses;
  protected int numLookups;
  
  public DiskCache(String path, long size, ReplacementPolicy replacementPolicy)
    throws IOException 
  {
    // make sure path has a trailing slash
    if (path.endsWith(File.separator)) {
      this.path = path;
    } else { 
      // The separator is appended here so every file path below can be built by plain
      // concatenation of path and file name.
      this.path = new StringBuffer(path).append(File.separatorChar).toString();
    }

    File cache_path = new File(this.path);

    if (!cache_path.exists()) { 
      cache_path.mkdirs();
    }

    // Reached both when mkdirs failed and when the path already names a plain file.
    if (!cache_path.isDirectory()) { 
      throw new IOException ("cache path is not a directory");
    }

    this.size=size;
    space_available=size;
    cacheEntries=new SimpleHashtable(DEFAULT_TABLE_SIZE);
    dyingEntries=new SimpleHashtable(DEFAULT_DYING_SIZE);
    this.replacementPolicy=replacementPolicy;
	// The policy grabs the entry table through this call, so cacheEntries must already exist.
	replacementPolicy.setCache(this);

    // File numbers come from this set; a set bit means the number is in use by a live or dying
    // entry.
    available_names=new BitSet(NUMB_NAMES);
    for (int i=NUMB_NAMES - 1;i>=0 ; i--) { 
      available_names.clear(i);
    }
  }

  /** retrieve an entry from the cache.  the purpose of this 
      cache is to grant the readers of entries LOCKS! In order to 
      make use of this cache, all readers must call this method.
	  the caller of this method is always obligated to 
      call dropReference(entry).
      
      @see DiskCacheEntry
  */
  public DiskCacheEntry getReference(Object key) throws IOException 
  {
    if (key==null) return null;

    numLookups++;
		
    DiskCacheEntry entry=(DiskCacheEntry) cacheEntries.get(key);
		
    if (entry==null) {
      numMisses++;
      return null;
    } 


    // Complete entries are always returned; dying, hosed and in-progress entries are reported like
    // misses but are not counted in numMisses.
    if (!entry.isComplete()) {
      if (entry.isDying() || entry.isHosed()) {
		return null;
      }
	  
      if (entry.isInProgress()) {
		return null;
      }
    }
	
    replacementPolicy.notifyOfGet(entry);
    numHits++;
    // Every non-null return raises the reader count, so the caller owes exactly one dropReference.
    entry.incrementReaderCount();
    return entry;
  }

  /** this method decrements the reader count on the entry.
      it should always be called after a caller is finished accessing
      an entry retrieved by getReference.
	  
      @see #getReference
  */
  public void dropReference(DiskCacheEntry dce) throws IOException 
  {
    dce.decrementReaderCount();

    // The last reader of a dying entry releases its file number and deletes its file; a live entry
    // is left alone.
    if (dce.isDying() && dce.getReaderCount() == 0) {
      available_names.clear(dce.getFileNumber());
      (new File(new StringBuffer(path).append(dce.getFileName()).toString())).delete();
      dyingEntries.remove(dce.getKey());
    }
  }

  /** place a completely observed input stream into the cache with key "key"
      of length int.  The InputStream itself is still available to other
      observers.
      This method returns null if the cache cannot/is not willing to store
      the object.
      @return a DiskCacheEntry that can be discarded at any time (as it is entirely
      stored in a file on disk somewhere).
  */
  public DiskCacheEntry put(Object key, int length, ObservedInputStream stream,
							byte[] buffer, int offset, int count) 
    throws IOException 
	{
		DiskCacheEntry oldEntry=null;
		
		// An object larger than the whole cache can never fit, so nothing is created for it.
		if (length > size) {
			return null;
    }
	
    DiskCacheEntry entryToBe=new DiskCacheEntry(key,length,(DiskCache) this);
    entryToBe.entryInProgress();

    synchronized (cacheEntries) {
      // The swap happens under the table lock so a reader never sees the key without an entry.
      oldEntry=(DiskCacheEntry) cacheEntries.remove(key);
      cacheEntries.put(entryToBe.getKey(),entryToBe);
      replacementPolicy.notifyOfPut(entryToBe);
    }

    // The old entry is killed outside the lock; if it still has readers its file survives until
    // they drop it.
    if (oldEntry != null) killEntry(oldEntry);

    entryToBe.pickFileName(available_names);

    FileOutputStream file_output = 
      new FileOutputStream(new StringBuffer(path).append(entryToBe.getFileName()).toString());
    int bytes_read=0;
    // An unknown length (-1) reserves one chunk, and more chunks are taken as data
    // arrives.
    int bytes_to_reserve = (length == -1) ? DEFAULT_UNKNOWN_FREE : length;
    int available_space = acquireSpace(bytes_to_reserve);
	
    if (count > 0) {
      file_output.write(buffer, offset, count);
      bytes_read = count;
      // Once count exceeds the reservation this goes negative, and no space is given back.
      available_space -= bytes_read;
    } 
	
    // Either everything arrived in the buffer or there is nothing to observe, so the unused
    // reservation is returned now.
    if (bytes_read == length || stream == null) {
      file_output.close();
      entryToBe.setContentLength(bytes_read);
      entryToBe.entryComplete();
      if (available_space > 0) {
		addFreeSpace(available_space);
      }
      return entryToBe;
    }
	
    BuildingResources bu = new BuildingResources();
    bu.output=file_output;
    bu.entry=entryToBe;
    bu.space=available_space;
    bu.length=bytes_read;
    // The stream now calls observeRead for each later read, and the rest of the data is written
    // through bu.
    stream.addObserver(this,bu);
    return entryToBe;
  }

  /** this¨method is only needed if the caller wants to "know" when its data is
      gone.
	  
      notifies the replacement policy that the entry is going away.
      will abandon an entry that someone else is still using...
  */
  public void remove(Object key) throws IOException 
  {
    // A missing key yields null here, and nothing is removed.
    DiskCacheEntry entryToRemove=(DiskCacheEntry) cacheEntries.remove(key);
    if (entryToRemove == null) return;
    killEntry(entryToRemove);
    replacementPolicy.notifyOfRemove(entryToRemove);
  }
	
  /** the removal of an entry is complicated only by the 
      requirement that
      files must be deleted only when there are no longer any readers.
  */
  public void killEntry(DiskCacheEntry entry) 
  {
    // Marking the entry dying first makes getReference refuse it while its file is still on disk.
    entry.entryDying();
    if (entry.getReaderCount() == 0) { 
      available_names.clear(entry.getFileNumber());
      (new File(new StringBuffer(path).append(entry.getFileName()).toString())).delete();
    } else { 
      // With readers left, the last dropReference deletes the file.
      dyingEntries.put(entry.getKey(),entry);
    }
  }

  public SimpleHashtable getCacheTable() 
  {
    return cacheEntries;
  }
	
  public long getSpaceAvailable()
  {
	  return space_available;
  }

  protected void addFreeSpace(long freeSpace) 
  {
	  synchronized (spaceLock) {
		  space_available += freeSpace;
	  }
  }

  public int acquireSpace(int requestedSpace) 
  {
	  int space_avail;
	  synchronized (spaceLock) {
		  // The fast path subtracts the whole request while holding spaceLock.
		  if (space_available >= requestedSpace) {
			  space_available -= requestedSpace;
			  return requestedSpace;
		  }
		  space_avail = (int) space_available;
		  space_available = 0;
	  }
	  // not enough free space: let the replacement policy evict entries
	  int space_remaining = space_avail + 
		  replacementPolicy.makeSpace(requestedSpace-space_avail);
	  // Example: 100 free, 500 requested, the policy frees 600; 700 - 500 = 200 goes back to the
	  // pool.
	  if (space_remaining > requestedSpace) {
		  addFreeSpace(space_remaining-requestedSpace);
	  }
	  // The full request is granted even when eviction freed less than asked.
	  return requestedSpace;
  }
  
  public String getPath()
  {
	  return path;
  }
  
  public String toString()
  {
	  return cacheEntries.toString();
  }

  public void observeRead(Object key, int i) 
  {
    // -1 marks end of stream; it is not a data byte and is not written.
    if (i == -1) {
      return;
    }
	
    BuildingResources bu=(BuildingResources) key;
    bu.length++;

    try {
      bu.output.write(i);
    } catch (IOException e) {
      observeException(key, e);
      return;
    }

    bu.space--;
		
    // When the reservation is used up, another chunk is taken.
    if (bu.space <= 0) {
      bu.space += acquireSpace(DEFAULT_UNKNOWN_FREE);
    }
  }
  
  public void observeRead(Object key, byte[] data, int count) 
  {
    observeRead(key,data,count,0);
  }

  public void observeRead(Object key, byte[] data, int count, int offset) 
  {
    if (count == -1) {
      return;
    }
    
    BuildingResources bu=(BuildingResources) key;
	
    bu.length+=count;

    try {
      bu.output.write(data,offset,count);
    } catch (IOException e) {
      observeException(key, e);
      return;
    }

    bu.space-=count;

    if (bu.space<=0) {
    bu.space+=acquireSpace(DEFAULT_UNKNOWN_FREE);
    }
  }

  public void observeException(Object key, IOException e) 
  {
    BuildingResources bu = (BuildingResources) key;
    try {
      bu.output.close();
    } catch (IOException ioe) { }
    addFreeSpace(bu.space);
    bu.space = 0;
    // An entry already given up (hosed, then dying) is not removed and killed again.
    if (bu.entry.isHosed() || bu.entry.isDying()) {
      return;
    }
    bu.entry.entryHosed();
    // Removal from the table by key happens before the kill, so no new reader can find the entry.
    cacheEntries.remove(bu.entry.getKey());
    killEntry(bu.entry);
  }
	
  public void observeCloseEvent(Object key) 
  {
    BuildingResources bu=(BuildingResources) key;
    try { 
      bu.output.close();
    } catch (IOException e) { }
    bu.entry.setContentLength(bu.length); 
    // Whatever was reserved but not written goes back to the pool.
    addFreeSpace(bu.space);
  }

  public void observeComplete(Object key) 
  {
    BuildingResources bu=(BuildingResources) key;
    try { 
      bu.output.close();
    } catch (IOException e) { }
    bu.entry.setContentLength(bu.length);
    addFreeSpace(bu.space);
  }
}
