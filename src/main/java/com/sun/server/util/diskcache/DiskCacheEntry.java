package com.sun.server.util.diskcache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.BitSet;

/** This is the class that is stored with in the DiskCache.  The Entry
    can be kept in memory but the data is kept in a file (the wonder of
    wonders).  The fact that it is a class is useful because you can 
    hold on to an entry and have it remember important stuff about the entry.  
    For example, the reference to an entry also acts as a lock on the
    entry.  Note that when you hold a reference to a DiskCacheEntry retrieved
    from getReference, the cache manager prevents all deletions until you
    drop it by calling dropReference.  This means the identity of the 
    DiskCacheEntry isn't guaranteed until after you loose the reference.
    @see DiskCache
    @see CacheConstants
*/
public class DiskCacheEntry implements CacheConstants
{
  protected DiskCache        cache;
  protected Object           replacement; 

  /**
   * Expected length in bytes; -1 when unknown, replaced by the observed byte count on close.
   */
  protected int              contentLength;

  protected int	             fileNumber;
  // status: one of the ENTRY_ states of CacheConstants
  protected int              status;
  /**
   * Readers holding this entry through getReference; the file is not deleted while this is above
   * zero.
   */
  protected int	             numbReaders;
  protected Object           key;	

  /** store the name of the file as a String Buffer.
      this will prevent multiple conversions between 
      string and int to access the file.
  */
  protected StringBuffer     fileName;

  /** create an "other-preserving", invalid entry that serves as an
      identifiable lock.
  */
  public DiskCacheEntry()
  {
	  contentLength = -1;
	  fileNumber = -1;
	  fileName = new StringBuffer(10);
	  status = ENTRY_UNUSED;
  }
  
  /** create an in progress entry with an invalid file number
      (no sense in creating a file you aren't using, eh?)
  */
  public DiskCacheEntry(Object key, int length, DiskCache cache)
  {
	  this.contentLength  = -1;
	  this.fileNumber     = -1;
	  this.fileName       = new StringBuffer(10);
	  this.status         = ENTRY_IN_PROGRESS;
	  this.numbReaders    = 0;
	  this.replacement    = null;

	  this.key            = key;
	  this.contentLength  = length;
	  this.cache          = cache;
  }

  /** reset an entry.  (may be used to reuse an entry).
   */
  public void reset()
  {
	  this.contentLength  = -1;
	  this.fileNumber     = -1;
	  this.fileName.setLength(0);
	  this.status         = ENTRY_UNUSED;
	  this.key            = null;
	  this.numbReaders    = 0;
	  this.replacement    = null;
  }
  
  /** returned the hash code generated from the value of the "key" of the
      cache entry (as these entries will necessarily be placed in hash
      tables.
  */
  public int hashCode() 
  {
	  if (key == null) {
		  return 0;
	  }
	  return key.hashCode();
  }

  /** return an input stream to this cache
   */
  public InputStream getContents() throws IOException 
  {
    // Only a complete entry opens its file; in every other state the result is null.
    return (isComplete()) 
    ? new FileInputStream(new StringBuffer(cache.getPath()).append(getFileName()).toString())
    : null;
  }

  /** get the content length of the input stream.
   */
  public int getContentLength() 
  {
	  return contentLength;
  }

  /** set the content length.
   */
  public void setContentLength(int contentLength) 
  {
	  this.contentLength=contentLength;
  }

  /** return the hash key of the cache entry.
   */
  public Object getKey() 
  {
	  return key;
  }

  /** has this entry been completely cached?
   */
  public boolean isComplete() 
  {
	  if (status != ENTRY_COMPLETE) {
		  return false;
	  } else {
		  return true;
	  }
  }

  /** mark the entry as completed
   */
  public synchronized void entryComplete() 
  {
	  status=ENTRY_COMPLETE;
  }

  /** has this entry been invalidated or deleted
   */
  public boolean isDying()
  {
	  if (status != ENTRY_DYING) {
		  return false;
	  } else {
		  return true;
	  }
  }

  /** mark the entry as dying
   */
  public synchronized void entryDying()
  {
	  status=ENTRY_DYING;
  }

  /** is this entry still being written
   */
  public boolean isInProgress()
  {
	  if (status != ENTRY_IN_PROGRESS) {
		  return false;
	  } else {
		  return true;
	  }
  }

  /** mark the entry as in progress
   */
  public synchronized void entryInProgress()
  {
	  status=ENTRY_IN_PROGRESS;
  }

  /** has this entry been hosed...
   */
  public boolean isHosed()
  {
	  if (status != ENTRY_HOSED)
		  return false;
	  else 
		  return true;
  }

  /** mark the entry as hosed
   */
  public synchronized void entryHosed()
  {
	  status = ENTRY_HOSED;
  }

  /** increment the reader count
   */
  public synchronized void incrementReaderCount() 
  {
	  numbReaders++;
  }

  /** decrement the reader count
   */
  public synchronized void decrementReaderCount() 
  {
	  numbReaders--;
  }

  /** return the reader count
   */
  public int getReaderCount() 
  {
	  return numbReaders;
  }

  /** create a fileName consistent with the cache
   */
  public void pickFileName(BitSet names_used)
  {
    // A name is only picked once, while the entry is still being written.
    if (!isInProgress()) {
      return;
    }
    
    int max=names_used.size();
    // A time-based start spreads names out; the scan then moves up to the first free number.
    int i=(int) (System.currentTimeMillis()%max);

    synchronized (names_used) {
      while (names_used.get(i)) i++;
      names_used.set(i);
    }
    fileNumber=i;
    fileName.append(i);
  }

  public String getFileName()
  {
    return fileName.toString();
  }

  public int getFileNumber()
  {
    return fileNumber;
  }

  public void setReplacementObject(Object o) 
  {
      replacement=o;
  }

  public Object getReplacementObject()
  {
      return replacement;
  }

  public void dump(PrintStream out)
  {
      out.println("key:"+key);
      out.println("  file:"+fileNumber);
      out.println("  length:"+contentLength);
      out.println("   status:"+status);
      out.println("  readers:"+numbReaders);
  }

  public void dump()
  {
      dump(System.err);
  }

  public String toString() 
  {
    return new StringBuffer(String.valueOf(fileNumber)).append(",")
                      .append(status).append(",")
                      .append(numbReaders).append(",")
                      .append(contentLength).append("\n")
                      .toString();
  }
}
