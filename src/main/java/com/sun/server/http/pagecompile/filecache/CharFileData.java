package com.sun.server.http.pagecompile.filecache;

import java.io.IOException;
import java.io.Writer;

/**
 * This class represents a file in a cache that uses two bytes per character.
 *
 * Neither a CharFile nor a CharFileCacheEntry is
 * guaranteed to be thread safe.
 * 
 */
public interface CharFileData extends FileData {

  /**
   * write length characters to output 
   *
   * start is relative to the beginning of the file
   */
  public void writeChars(int start, int length, Writer writer) throws IOException; 

  /**
   * get length characters  beginning at start and set them in buffer beginning at
   * offset in buffer
   *
   * start is relative to the beginning of the file
   */
  public void getChars(int start, int length, char buffer[], int offset) throws IOException;
}
