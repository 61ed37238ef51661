/*
 * Cache entry holding a file's decoded characters in memory. The size given to the cache is two
 * bytes per char, so 1000 chars count as 2000.
 */
package com.sun.server.webserver.pagecompile.filecache;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

class CharFileCacheEntry extends FileCacheEntry implements CharFileData {
  char[] mFileData;

  public CharFileCacheEntry() {
  }

  public CharFileCacheEntry(String fileName, String encoding, File file, char[] fileData) {
    super(fileName, encoding, file, fileData.length*2);
    mFileData = fileData;
  }

  public void close() {
  }

  public void writeChars(int start, int length, Writer out) throws IOException {
    out.write(mFileData, start, length);
  }

  public void getChars(int start, int length, char[] chars, int index) throws IOException {
    System.arraycopy(mFileData, start, chars, index, length);
  }
}
