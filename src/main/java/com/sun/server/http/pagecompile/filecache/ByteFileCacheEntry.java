package com.sun.server.http.pagecompile.filecache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * An entry in the LRUCache that represents a File that
 * uses one byte per char to represent itself in memory
 */
class ByteFileCacheEntry extends FileCacheEntry implements ByteFileData {

  byte mFileData[];

  public ByteFileCacheEntry() {
  }

  public ByteFileCacheEntry(String fileName, 
                            String encoding, 
                            File f, 
                            byte fileData[]) {

    super(fileName, encoding, f, fileData.length);
    mFileData = fileData;
  }

  /**
   * Nothing to release, because the data lives only in the array.
   */
  public void close() {
  }

  /**
   * Range checks come from the array and stream calls, which throw IndexOutOfBoundsException on a
   * bad start or length.
   */
  public void writeBytes(int start, int length, OutputStream output) throws IOException {
    output.write(mFileData, start, length);
  }

  public void getBytes(int start, int length, byte buffer[], int offset) 
    throws IOException {
    System.arraycopy(mFileData, start, buffer, offset, length);
  }

  public long getLength() {
    return mFileData.length;
  }
}
