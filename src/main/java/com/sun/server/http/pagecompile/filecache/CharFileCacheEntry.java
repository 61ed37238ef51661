package com.sun.server.http.pagecompile.filecache;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 *
 * An entry in the LRUCache that represents a File that
 * uses two bytes per char to represent itself in memory
 */
class CharFileCacheEntry extends FileCacheEntry implements CharFileData {

  char mFileData[];

  public CharFileCacheEntry() {
  }

  public CharFileCacheEntry(String fileName, 
                            String encoding, 
                            File f, 
                            char fileData[]) {

    super(fileName, encoding, f, fileData.length * 2);
    mFileData = fileData;
  }

  /**
   * Holds no open resources.
   */
  public void close() {
  }

  public void writeChars(int start, int length, Writer writer) throws IOException {
    writer.write(mFileData, start, length);
  }

  public void getChars(int start, int length, char buffer[], int offset) 
    throws IOException {
    System.arraycopy(mFileData, start, buffer, offset, length);
  }

}
