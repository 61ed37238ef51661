package com.sun.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Represents the contents of a URL, its attributes including the
 *	Status Message, Status Code and the Headers.
 * It also maintains information about the status of
 *	caching for dynamically generated (number of cache hits,
 *	time since last hit) content.
 */
public interface URLContents {
  /** Returns the URL this content corresponds to. 
    */
  public URL getURL();

  /** Returns the contents for this URL.
    */
  public InputStream getContents() throws IOException;

  /** Get the length of this URL.
    */
  public int getContentLength();

  /** Gets the type of this URL.
    */
  public String getContentType();

  /** Returns the last modified time of this URL.
    */
  public long getLastModifiedDate();

  /**
   * Status line values sent with this content.
   */
  public void setResponseCode(int code);
  public void setResponseMessage(String msg);

  public int getResponseCode();
  public String getResponseMessage();


  /** Returns true if this URL is cacheable
    */
  public boolean cacheable();

  /** Set whether this URL is cacheable or not.
    */
  public void setCacheable(boolean yesOrNo);

  /** Set the headers associated with this URL.
    */
  public void setHeaders(Hashtable headers);

  /** Gets the headers associated with this URL.
    */
  public Hashtable getHeaders();

  /** Returns the number of hits in the cache for this URL.
    */
  public int numHits();
  
  /** Returns the last access time for this url.
    */
  public long lastAccessTime();

  /** Tells this URL that a hit was made on the cache.
    */
  public void cacheHit();

  /**
   * True when the content is fully ready to read.
   */
  public boolean available();
}
