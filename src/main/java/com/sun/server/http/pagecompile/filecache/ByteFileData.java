package com.sun.server.http.pagecompile.filecache;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents a file in a cache that only uses one byte per character.
 *
 * A ByteFile is ALWAYS thread safe, a ByteFileCacheEntry is not
 * guaranteed to be thread safe.
 * 
 */
public interface ByteFileData extends FileData {

  /**
   * write length bytes to output 
   *
   * start is relative to the beginning of the file
   */
  public void writeBytes(int start, int length, OutputStream output) throws IOException; 

  /**
   * get length bytes  beginning at start and set them in buffer beginning at
   * offset in buffer
   *
   * start is relative to the beginning of the file
   */
  public void getBytes(int start, int length, byte buffer[], int offset) throws IOException;

  /**
   * This is the length in bytes. A ByteFile asks the file on disk each time, while a cache entry
   * returns its array length.
   */
  public long getLength();
}
