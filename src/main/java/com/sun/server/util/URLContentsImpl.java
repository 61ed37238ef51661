package com.sun.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;

/**
 * One cached URL entry; state tracks filling of the disk file and optional RAM copy, and waiters
 * are woken through this object's monitor.
 */
public class URLContentsImpl implements URLContents, Sortable {

  private URL                 url;
  private InputStream         is;
  private int                 len = -1; 
  private String              type;
  private long                date; 
  private String              message = "OK";
  private int                 status = 200;
  private boolean             canCache = true;
  private Hashtable           headerTable;
  private int                 numHits;
  private long                lastAccessedTime;
  private RefObject           ref;
  private FileWriter          fileWriter;
  private DiskCacheImpl       dc;
  private int                 maxRamCacheEntrySize;

  // file and states: used to know the progress of the cache population
  String        fileOnDisk;
  int           refCount;
  /**
   * State values: mustFetchData moves EMPTY to BEING_FETCHED, setContents to BEING_FILLED, and the
   * writer's callbacks to READY, FWRITE_FAILED or EMPTY.
   */
  public static final int CE_EMPTY = 0;          // Empty
  public static final int CE_DATA_BEING_FILLED = 1;   // Data is still being filled to disk or ref
  public static final int CE_DATA_BEING_FETCHED = 2; // Data is still being fetched from app
  public static final int CE_READY = 3;          // Data is available on disk or ref
  public static final int CE_FWRITE_FAILED = 4;  // disk writing failed but valid copy in memory
  private int		state = CE_EMPTY;

  /** 
   * Construct a URL Contents item given a valid URLConnection
   */
  public URLContentsImpl(URLConnection uc) throws IOException {
    setUrl(uc.getURL());
    setInputStream(uc.getInputStream());
    setLength(uc.getContentLength());
    setType(uc.getContentType());
    setDate(uc.getDate());
  }

  public URLContentsImpl(DiskCacheImpl dc, URL url, String fileName, 
			 int maxRamCacheEntrySize) {

    this.dc = dc;
    setUrl(url);
    this.fileOnDisk = fileName;
    this.maxRamCacheEntrySize = maxRamCacheEntrySize;
    state = CE_EMPTY;
  }

  /**
   * Rebuilds an entry already on disk; small content gets an empty RefObject so later reads go to
   * the file until the RAM copy is filled.
   */
  public URLContentsImpl(DiskCacheImpl dc, URL url, String fileName, 
			 int maxRamCacheEntrySize, int contentLen, 
			 String contentType, long date, long lastAccessedTime) {

    this.dc			= dc;
    this.url			= url;
    this.fileOnDisk		= fileName;
    this.maxRamCacheEntrySize	= maxRamCacheEntrySize;
    this.lastAccessedTime	= lastAccessedTime;
    setLength(contentLen);
    setType(contentType);
    setDate(date);
    setInputStream(null);
    setHeaders(null);
    // Content goes to RAM only when 0 < length < maxRamCacheEntrySize; unknown length (-1) always
    // goes to disk only.
    if ((contentLen > 0) &&
	(this.maxRamCacheEntrySize > 0) &&
	(contentLen < this.maxRamCacheEntrySize)) {
      // make a new RefObject that should remain in memory
      ref = new RefObject(this, contentLen);
      ref.setThing(null);
    }
    state = CE_READY;
  }

  public URLContentsImpl(URLContents urlp) {
    setContents(urlp);
  }

  /**
   * Fills this entry from freshly fetched content and starts the background disk write; waiters
   * are woken once filling starts.
   */
  public synchronized void setContents(URLContents url2) {

    log("in setContents");
    setUrl(url2.getURL());
    setLength(url2.getContentLength());
    setType(url2.getContentType());
    setDate(url2.getLastModifiedDate());

    setInputStream(null);
    setHeaders(url2.getHeaders());
    int contentLen = url2.getContentLength();
    log("len is " + contentLen);
    try {
      if ((contentLen > 0) && 
	  (maxRamCacheEntrySize > 0) &&
	  (contentLen < maxRamCacheEntrySize)){

	// If content len is known and below ram cache limit
	log("storing ref cache as len is less than maxRam");
	
	// Fetch the data into Ram as well as the Disk.
	CachedBytes cb = new CachedBytes(url2.getContents(), contentLen);
	
	// make a new RefObject
	ref = new RefObject(this, contentLen);
	ref.setThing(cb);

	// The writer reads the RAM copy, so the source stream is read only once.
	fileWriter = new FileWriter(this, fileOnDisk, cb.getInputStream());
      } else {

	log("no ram cache, writing to file");
	// writing to a FileWriter in a sep thread
	fileWriter = new FileWriter(this, fileOnDisk, url2.getContents());
      }
      // from here on, data available either in ref mem buffers and/or on disk
      // (the state is set first: a quick writer marks the entry ready when it ends)
      state = CE_DATA_BEING_FILLED;
      fileWriter.start();
      notifyAll();

    } catch (IOException iox) {
      // Resets to EMPTY so one waiter in mustFetchData takes over the fetch.
      dataFetchFailed();
    }
  }

  public URLContentsImpl() {

  }

  public void setUrl(URL u) {
    url = u;
  }

  public void setInputStream(InputStream is) {
    this.is = is;
  }

  public void setLength(int len) {
    this.len = len;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public URL getURL() {
    return url;
  }

  public int getContentLength() {
    return len;
  }

  public String getContentType() {
    return type;
  }

  public long getLastModifiedDate() {
    return date;
  }

  public int getResponseCode() {
    return status;
  }

  public String getResponseMessage() {
    return message;
  }

  public void setResponseCode(int status) {
    this.status = status;
  }

  public void setResponseMessage(String message) {
    this.message = message;
  }

  public boolean cacheable() {
    return canCache;
  }

  public void setCacheable(boolean tf) {
    canCache = tf;
  }

  public void setHeaders(Hashtable headerTable) {
    this.headerTable = headerTable;
  }

  public Hashtable getHeaders() {
    return headerTable;
  }

  public int numHits() {
    return numHits;
  }

  public long lastAccessTime() {
    return lastAccessedTime;
  }

  public void cacheHit() {
    numHits++;
    lastAccessedTime = (new Date()).getTime();
  }

  /** Returns the contents of this object. This method is used by handlers
    * retrieving resources from <code>URLContents</code> objects.  It should
    * never be called by the <code>URLConnection</code> instance that is
    * returning this object.
    */
  public synchronized InputStream getContents() throws IOException {
    log("in get Contents");
    if (is != null)
      return is;

    // Check if ref can be used to satisfy this.
    if (ref != null) {
      log("RAM ref present");
      CachedBytes cb = (CachedBytes) ref.get();
      if (cb != null) {
	// we have a valid CachedBytes. return its InputStream
	return cb.getInputStream();
      }
      // no valid CachedBytes object, the data is in disk only.
    }
    
  try {
      return getFileStream();
    } catch (IOException iox) {
      // no usable file: fetch the contents again
      URLContents url2 = dc.applicationFetch(this.url); 
      // If the refetched content is not cacheable the entry is not filled, so the fetched
      // contents are returned directly.
      if (url2.cacheable()) {
	setContents(url2);
      } else {
	return url2.getContents();
      }
      return getFileStream();
    }
  }

  public boolean available() {

    if (getState() == CE_READY) 
      return true;
    else 
      return false;
  }

  /**
   * Blocks while the writer is still filling the file; EMPTY or FWRITE_FAILED throw at once.
   */
  InputStream getFileStream() throws IOException {
    log("no ref copy, using file");

    if (state == CE_READY) {
      // we have a valid copy in FS.
      return new FileInputStream(fileOnDisk);
    } else {
      log("file not ready");
      // we have a half-written copy, fileWriter is creating this
      if ((state == CE_EMPTY) || (state == CE_FWRITE_FAILED))
	throw new IOException();
      else {
	log("waiting for file to be ready");
	// read once: ready() clears the field when the writer is done
	FileWriter fw = fileWriter;
	if ((fw != null && fw.waitForDone()) || state == CE_READY) {
	  // OK, fileWriter has succeeded writing the file
	  return new FileInputStream(fileOnDisk);
	} else throw new IOException();
      }
    }      
  }

  /**
   * Returns true to exactly one caller, who must then fetch and call setContents or
   * dataFetchFailed; other callers wait while the fetch is in progress.
   */
  synchronized boolean mustFetchData() {
    
    boolean ok = false;

    if (state == CE_EMPTY) {
      // Means nobody has stored the contents yet
      log("setting must fetch to true");
      state = CE_DATA_BEING_FETCHED;
      ok = true;
    } else if (state == CE_FWRITE_FAILED) {
      log("Write failed/in-memory copy is still valid");
      // no fetch needed while an in-memory copy exists
      if (ref != null) {
	ok = false;
      } else {
	ok = true;
      }
    } else {
      try {
	while (state == CE_DATA_BEING_FETCHED) {
	  log("waiting for data to be fetched");
	  wait();
	}
      } catch (Exception x) {
      }
      // The earlier fetcher failed, so this caller takes over.
      if (state == CE_EMPTY) {
	// means the fetch failed
	log("data fetch failed, setting must fetch to true");
	state = CE_DATA_BEING_FETCHED;
	ok = true;
      }
    }
    return ok;
  }

  synchronized void dataFetchFailed() {
    log("data fetch failed");
    state = CE_EMPTY;
    notifyAll();
  }

  /**
   * With a RAM copy the entry stays usable though the file is not; without one the entry goes back
   * to EMPTY.
   */
  synchronized void dataWriteFailed() {
    log("data write failed");
    if (ref != null) {
      // Invalidate the read access on Disk, writes have to be stopped yet
      state = CE_FWRITE_FAILED;
    } else {
      // No ref objs, no valid fs copy: false data fetch
      state = CE_EMPTY;
    }
    fileWriter = null;
    notifyAll();
  }

  /**
   * Not synchronized and does not notify; waiters for the file use fileWriter.waitForDone instead.
   */
  void ready() {
    log("data ready");
    state = CE_READY;
    fileWriter = null;
  }

  synchronized void deleteCachedFile() 
                         throws IOException {
    log("deleting cached file");
    File xfile;
    fileWriter = null;
    
    if (fileOnDisk != null) {
      xfile = new File(fileOnDisk);
      if ((xfile != null) && (xfile.exists()))
	xfile.delete();
    }
    fileOnDisk = null;
  }

  int getState() {
    return state;
  }

  /**
   * Orders by last access time, oldest first; never returns 0, even for equal times.
   */
  public int compareTo(Object o) {
    URLContents otherCache = (URLContents) o;
    if (lastAccessTime() > otherCache.lastAccessTime())
      return 1;
    else
      return -1;
  }

  //----------------- DEBUGGING HELPERS ----------------//

  private void log(String msg) {
  }

}
