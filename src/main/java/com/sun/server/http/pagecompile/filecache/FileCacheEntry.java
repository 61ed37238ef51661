package com.sun.server.http.pagecompile.filecache;

import com.sun.server.util.Cacheable;

import java.io.File;

/**
 * base class for files held in memory; subclasses hold the
 * contents either as bytes or as chars
 *
 * This class (and its subclasses) are used in the LRUCache
 */
class FileCacheEntry implements FileData, Cacheable {
  String mFileName;
  String mEncoding;
  File mFile;
  long mLastModified;
  int mSize;
  Object mContext;

  public FileCacheEntry() {
  }
  
  public FileCacheEntry(String fileName, String encoding, File file, int size) {
    mFileName = fileName;
    mEncoding = encoding;
    mFile = file;
    // The timestamp is captured when the entry is built. isUpToDate compares against it.
    mLastModified = mFile.lastModified();
    mSize = size;
  }

  /**
   * The entry is stale when the file is gone or its timestamp is newer than the recorded one. A
   * timestamp moved backwards is not detected.
   */
  public boolean isUpToDate() {
    // used to verify that the file is up to date
    if(!mFile.exists() || 
        mFile.lastModified() > mLastModified) {
        // if someone updates file then we return false so that the
        // cache will reload the file.
        return false;
    }
    return true;
  }
    
  public void close() {
  }
 
  // for Cacheable
  public int size() {
    return mSize;
  }
  
  public void setContext(Object context) {
    mContext = context;
  }

  public Object getContext() {
    return mContext;
  }

  public boolean replaceNotify() {
    return true;
  }
}
