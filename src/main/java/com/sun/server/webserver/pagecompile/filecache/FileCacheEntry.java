/*
 * Base cache entry recording a file, its encoding, a size, and the file's modification time when
 * the entry was built. Staleness is judged by comparing the file's current time with that recorded
 * one. It also carries an opaque context object and the replaceNotify hook for the cache.
 */
package com.sun.server.webserver.pagecompile.filecache;

import com.sun.server.util.Cacheable;

import java.io.File;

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
    mLastModified = mFile.lastModified();
    mSize = size;
  }

  /**
   * The entry stays valid while the file exists and its time is not newer; an older time still
   * counts as up to date.
   */
  public boolean isUpToDate() {
    if (mFile.exists() && (mFile.lastModified() <= mLastModified)) {
      return true;
    }
    return false;
  }

  public void close() {
  }

  public int size() {
    return mSize;
  }

  public void setContext(Object context) {
    mContext = context;
  }

  public Object getContext() {
    return mContext;
  }

  /**
   * Always true.
   */
  public boolean replaceNotify() {
    return true;
  }
}
