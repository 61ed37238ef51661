package com.sun.server.http.pagecompile.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * this class represents a file that is not in the LRU
 * cache because it is too big; its bytes are read
 * from disk on demand.
 *
 * This class should NOT be used unless the File is very large
 */
class ByteFile implements ByteFileData {
  
  File mFile;
  InputStream mInput;
  int mPosition;
  byte mBuffer[];
  
  /**
   * Opens the stream at construction, so a missing or unreadable file fails here with IOException
   * rather than on the first read.
   */
  public ByteFile(File file) throws IOException {
    mFile = file;
    openFile();
  }
  
  void openFile() throws IOException {
    mInput = new FileInputStream(mFile);
    mPosition = 0;
  }
  
  // this is NOT thread safe
  void position(int position) throws IOException {

    if (position < mPosition) {
      close();
      openFile();
    }
    if (position > mPosition) {
      mInput.skip(position - mPosition);
      mPosition = position;
    }
  }
  
  /**
   * close any and all open resources
   */
  public void close() {
    try {
      mInput.close();
    } catch (IOException e) {
      // we ignore exceptions because we are done with the file
    }
  }
  
  /**
   * Synchronized because every read moves the shared stream position. The 4096-byte buffer is
   * created once and reused. For example, 10000 bytes go out as 4096, 4096 and 1808.
   */
  public synchronized void writeBytes(int start, int length, OutputStream output) throws IOException {
    int writeLength;

    if (null == mBuffer) {
      mBuffer = new byte[4096];
    }

    while (length > 0) {
      writeLength = length;

      if (writeLength > mBuffer.length) {
        writeLength = mBuffer.length;
      }

      getBytes(start, writeLength, mBuffer, 0);
      output.write(mBuffer, 0, writeLength);
      length -= writeLength;
      start += writeLength;
    }

  }

  public synchronized void getBytes(int start, int length, byte buffer[], int offset) throws IOException {
    int numRead, numNeeded;
    position(start);
    numNeeded = 0;
    // A single read may return fewer bytes than asked, so this loops until length bytes arrive.
    // End of file before that throws.
    while (numNeeded < length) {
      numRead = mInput.read(buffer, offset + numNeeded, length - numNeeded);
      if (numRead < 0) {
        throw new IOException("Failure reading: " + (length - numNeeded) + " bytes from " + (mPosition + offset + numNeeded) + " in the file");
      }
      numNeeded += numRead;
    }
    mPosition += length;
  }

  public long getLength() {
    return mFile.length();
  }  
}
