/*
 * Cache entry holding a whole file's bytes in memory and serving ranges by copying from that
 * array. The size given to the cache is the byte count.
 */
package com.sun.server.webserver.pagecompile.filecache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

class ByteFileCacheEntry extends FileCacheEntry implements ByteFileData {
  byte[] mFileData;

  public ByteFileCacheEntry() {
  }

  public ByteFileCacheEntry(String fileName, String encoding, File file, byte[] fileData) {
    super(fileName, encoding, file, fileData.length);
    mFileData = fileData;
  }

  /**
   * Holds no stream, so there is nothing to release.
   */
  public void close() {
  }

  public void writeBytes(int start, int length, OutputStream out) throws IOException {
    out.write(mFileData, start, length);
  }

  public void getBytes(int start, int length, byte[] chars, int index) throws IOException {
    System.arraycopy(mFileData, start, chars, index, length);
  }

  public long getLength() {
    return mFileData.length;
  }
}
