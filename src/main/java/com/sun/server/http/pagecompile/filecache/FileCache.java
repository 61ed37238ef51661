package com.sun.server.http.pagecompile.filecache;

import com.sun.server.util.LRUCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * An LRUCache of files
 *
 * getFile returns a char version of the file when an encoding
 * is given and a byte version otherwise.
 *
 * Note, this class is NOT thread safe except if you are using the
 * getFile method, there is no race condition there.
 */
public class FileCache {
  LRUCache mLRUCache;
  int mMaxEntrySize;
  
  /**
   * construct a new LRU file cache from the parameters.
   * @param memory the max size allowed for this cache
   * @param maxEntry the largest file size that is allowed
   *  to be in the cache.  Larger files are read directly from disk
   */
  public FileCache(int memory, int maxEntry) {
    mLRUCache = new LRUCache(1000, memory);
    mMaxEntrySize = maxEntry;
  }
  
  /**
   * construct a file cache backed by the given LRUCache, whose own
   * bounds decide which files stay
   */
  public FileCache(LRUCache cache) {
    mLRUCache = cache;
    mMaxEntrySize = Integer.MAX_VALUE;
  }
  
  /**
   * get the requested File out of the cache or return null
   * if that file does not exist.
   */
  public FileData getFile(String file) {
    return getFile(file, null, 0);
  }

  /**
   * get the requested File out of the cache or return null
   * if that file does not exist.
   */
  public FileData getFile(String file, String encoding) {
    return getFile(file, encoding, 0);
  }

  /**
   * get the requested File out of the cache or return null
   * if that file does not exist.
   */
  public synchronized FileData getFile(String file, String encoding, long lastModified) {
   
    File f;
    FileCacheEntry entry = null;
    Object mapEntry;
    
    // A value is reused only if it is a FileCacheEntry whose file has not changed. Anything else
    // falls through to a reload from disk.
    mapEntry = mLRUCache.get(file);
    if(null != mapEntry) {
      if(mapEntry instanceof FileCacheEntry) {
        entry = (FileCacheEntry)mapEntry;
        if(entry.isUpToDate() && (null == encoding) == (entry instanceof ByteFileCacheEntry)) {
          return entry;
        }
      }
    }
    
    entry = null;
    f = new File(file);
    if(f.isFile() && f.canRead()) {
      // check the last modified date to see if it has changed
      if(0 != lastModified && lastModified != f.lastModified()) {
        return null;
      }
      // check the size of the file to see if it fits in the cache
      if(f.length() > mMaxEntrySize) {
        // oversized file, not kept in the cache
        return getOversizedFile(f, encoding);
      }
      // this is the normal condition
      entry = getCachedFile(file, f, encoding);
    }
    if(null == entry) {
      return null;
    }
    
    // Putting under the same key replaces any stale entry for this file.
    mLRUCache.put(file, entry);
    return entry;
  }

  /**
   * read the entire file into memory
   * @param encoding the encoding to use to read the file.    If the encoding is specified
   * a CharFileData will be returned.  If it isn't a ByteFileData will be returned.
   */
  FileCacheEntry getCachedFile(String file, File f, String encoding) {
    // we get the file length and we read it in this if we know the
    // encoding otherwise we read in the bytes.
    FileInputStream fileInput = null; 
    FileCacheEntry entry;
    Reader reader;
    byte byteFileData[];
    char charFileData[];
    
    try {
      int numRead, numNeeded;
      // The int cast holds because only files no longer than mMaxEntrySize, an int, reach this
      // method.
      int fileLength = (int)f.length();
      fileInput = new FileInputStream(f);
      if(null == encoding) {
        // the easy case.  we don't have to convert every character to two bytes 
        // of data
        byteFileData = new byte[fileLength];
        numNeeded = byteFileData.length;
        // Loops because read can return a partial count. It stops once the array is full or the
        // stream ends.
        while ((numNeeded > 0) && (numRead = fileInput.read(byteFileData, byteFileData.length - numNeeded, numNeeded)) != -1) {
          numNeeded -= numRead;
        }
        entry = new ByteFileCacheEntry(file, encoding, f, byteFileData);
      } else {
        // the harder case.  We need to convert bytes into chars
        charFileData = new char[fileLength];
        reader = new java.io.InputStreamReader(fileInput, encoding);
        numNeeded = charFileData.length;
        while (numNeeded > 0 && (numRead = reader.read(charFileData, charFileData.length - numNeeded, numNeeded)) != -1) {
          numNeeded -= numRead;
        }
        if (numNeeded > 0) {
          char trimmed[] = new char[charFileData.length - numNeeded];
          System.arraycopy(charFileData, 0, trimmed, 0, trimmed.length);
          charFileData = trimmed;
        }
        entry = new CharFileCacheEntry(file, encoding, f, charFileData);
      }
      return entry;
    } catch (IOException e) {
      // Any read or decoding failure yields null, which getFile then returns as-is.
      return null;
    } finally {
      // make sure that we don't leak files
      // don't trust the garbage collector
      try { if(null != fileInput) { fileInput.close(); } } catch (IOException e) { }
    }
  } 
  
  /**
   * return the oversized file
   * @param encoding if this is null then return a byte file
   * otherwise return a char file
   */
  FileData getOversizedFile(File f, String encoding) {
    // Both constructors open the file at once. Failing to open it yields null.
    try {
      if(null == encoding) {
        return new ByteFile(f);
      } else {
        return new CharFile(f, encoding);
      }
    } catch (IOException e) {
      return null;
    }
  }
}
