/*
 * Hands out file contents, either as whole-file entries kept in an LRUCache or, above a size
 * limit, as disk-backed readers. A null encoding selects byte access and any other value selects
 * decoded character access. A cached entry is reused only when its kind matches that choice and
 * its file has not changed; otherwise the file is read again and stored under its name. getFile
 * runs under this object's lock.
 */
package com.sun.server.webserver.pagecompile.filecache;

import com.sun.server.util.LRUCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileCache {
  LRUCache mLRUCache;
  int mMaxEntrySize;

  /**
   * maxEntrySize is compared with file length in bytes; longer files are never cached.
   */
  public FileCache(int tableSize, int maxEntrySize) {
    mLRUCache = new LRUCache(1000,tableSize);
    mMaxEntrySize = maxEntrySize;
  }

  /**
   * mMaxEntrySize stays 0 here, so every non-empty file goes through getOversizedFile.
   */
  public FileCache(LRUCache lruCache) {
    mLRUCache = lruCache;
  }

  public FileData getFile(String fileName) {
    return getFile(fileName, null, 0);
  }

  public FileData getFile(String fileName, String encoding) {
    return getFile(fileName, encoding, 0);
  }

  /**
   * lastModified of 0 skips the timestamp check; any other value must equal the file's current
   * time or null is returned.
   */
  public synchronized FileData getFile(String fileName, String encoding, long lastModified) {
    FileCacheEntry tmp = null;
    Object obj = mLRUCache.get(fileName);

    // A byte entry is never returned for a character request, or the reverse; a mismatch falls
    // through to a fresh read.
    if ((obj != null) && (obj instanceof FileCacheEntry)
        && ((encoding == null) ? (obj instanceof ByteFileCacheEntry) : (obj instanceof CharFileCacheEntry))) {
      tmp = (FileCacheEntry)obj;
      if (tmp.isUpToDate()) {
        return tmp;
      }
    }

    File file = new File(fileName);

    // A missing or unreadable file gives null, even when an older entry is still cached.
    if (!file.isFile() || !file.canRead()) { // File was removed
      return null;
    }

    // This check runs only after a miss or stale entry; an up-to-date cached entry is returned
    // without comparing lastModified.
    if ((lastModified != 0) && (lastModified != file.lastModified())) {
      return null;
    }

    // Disk-backed readers are not cached; each call opens a new stream, which the caller releases
    // with close.
    if (file.length() > mMaxEntrySize) {
      return getOversizedFile(file, encoding);
    }
    tmp = getCachedFile(fileName, file, encoding); /* Allocations */
    if (tmp == null) {
      return null;
    }
    // Replaces any stale entry stored under the same name.
    mLRUCache.put(fileName, tmp); /* Synchronized access to hash table */
    return tmp;
  }

  /**
   * With a null encoding it keeps raw bytes, otherwise decoded chars in an array sized to the
   * number of chars decoded. Returns null on IOException.
   */
  FileCacheEntry getCachedFile(String fileName, File file, String encoding) {
    // Byte length sizes both arrays; the cast assumes the file fits in an int.
    int sourceSize = (int)file.length();
    FileInputStream fileInput = null;

    try {

      /* Read entire file. */
      try {
        fileInput = new FileInputStream(file);
        if (encoding == null) {
          byte[] fileData = new byte[sourceSize];

          // Stops at end of file; if the file shrank after its length was read, the tail bytes
          // stay zero.
          for (int left = fileData.length; left > 0;) {
            int numRead;

            numRead = fileInput.read(fileData, fileData.length-left, left);
            if (numRead == -1) {
              break;
            }
            left -= numRead;
          }

          return new ByteFileCacheEntry(fileName, encoding, file, fileData);
        }
        else {
          // Reading stops once the char array is full or the reader ends.
          char[] fileData = new char[sourceSize];
          Reader reader = new InputStreamReader(fileInput,encoding);


          int left = fileData.length;
          for (; left > 0;) {
            int numRead = reader.read(fileData, fileData.length-left, left);
            if (numRead == -1) {
              break;
            }
            left -= numRead;
          }
          // Trims to the chars decoded; e.g. 100 bytes decoding to 90 chars leaves left at 10,
          // giving a 90-char array.
          if (left > 0) {
            char[] data = new char[fileData.length - left];
            System.arraycopy(fileData, 0, data, 0, data.length);
            fileData = data;
          }

          return new CharFileCacheEntry(fileName, encoding, file, fileData);
        }
      }
      finally {
        try {
          if (fileInput != null) {
            fileInput.close();
          }
        }
        catch (IOException ignore2) {
        }
      }
    }
    catch (IOException e) {
      return null;
    }
  }

  /**
   * Opening failure gives null rather than an exception.
   */
  FileData getOversizedFile(File file, String encoding) {
    try {
      if (encoding == null) {
        return new ByteFile(file);
      }
      else {
        return new CharFile(file, encoding);
      }
    }
    catch (IOException ignore) {
    }
    return null;
  }
}
