package com.sun.server.util.diskcache;

import com.sun.server.util.AsciiBuffer;

import java.io.PrintStream;

import sun.servlet.http.MessageBytes;

/** This class implements a DiskCacheEntry, but is specifically tuned to HTTP
    entries. In place of a String for the key, we have an Ascii Only URL
    (which is faster to use).  We also keep more information about the
    source of the data in the cache entry (lastModified, type).
    @see AsciiUrl
    @see DiskCacheEntry
*/

public class HttpCacheEntry extends DiskCacheEntry 
{
  // these items deal with the HTTP specifics
  private long        lastModified;
  private AsciiBuffer type;

  public HttpCacheEntry() 
  {
	  // The no-arg entry keeps status -1 like the base class, but only type is set up here.
	  type = new AsciiBuffer(10);
  }
  
    /** create an in progress entry with an invalid file number
        (no sense in creating a file you aren't using, eh?)  
    */

  public HttpCacheEntry(AsciiUrl key, int length, long lastModified,
                        MessageBytes type, HttpDiskCache cache)
  {
    this.type        = new AsciiBuffer(10);
    // The entry starts in progress; its file number stays -1 until pickFileName.
    this.status      = ENTRY_IN_PROGRESS;
    this.type.reset();
    this.type.append(type);
    this.key         = key;
    this.lastModified= lastModified;
    this.contentLength=length;
    this.cache       = cache;
  }

  public void reset()
  {
	  super.reset();
	  // -1 marks a reset entry with no modification time.
	  this.lastModified = -1;
  }
  
  /** return the lastModified time of the cache entry.
   */
  public long getLastModified() 
  {
	  return lastModified;
  }

  /** set the lastModified time.
   */
  public void setLastModified(int lastModified) 
  {
	  this.lastModified =lastModified;
  }

  public void dump(PrintStream out)
  {
      super.dump(out);
      out.println("  type:"+type);
  }

  public void dump()
  {
      dump(System.err);
  }

  public AsciiBuffer getType() 
  {
      return type;
  }

  public String toString() 
  {
      return new StringBuffer(String.valueOf(fileNumber)).append(",")
                      .append(status).append(",")
                      .append(numbReaders).append(",")
                      .append(contentLength)
			    .append(type).append("\n")
			    .toString();
  }
}
