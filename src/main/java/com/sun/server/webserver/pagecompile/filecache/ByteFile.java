/*
 * Serves byte ranges of a file straight from disk through one sequential stream; FileCache uses it
 * for files over its size limit. A current position is kept: requests ahead of it skip forward,
 * requests behind it reopen the file from the start. The read methods are synchronized, so
 * concurrent callers cannot interleave positioning and reads.
 */
package com.sun.server.webserver.pagecompile.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ByteFile implements ByteFileData {
  File mFile;
  InputStream mInput;
  int mPosition;
  byte[] mBuffer;

  public ByteFile(File file) throws IOException {
    mFile = file;
    openFile();
  }

  void openFile() throws IOException {
    mInput = new FileInputStream(mFile);
    mPosition = 0;
  }

  /**
   * Going backwards reopens the stream; e.g. at 5000, asking for 100 reopens at 0 and skips 100.
   */
  void position(int pos) throws IOException {
    if (pos < mPosition) {
      close();
      openFile();
    }
    if (pos > mPosition) {
      mInput.skip(pos - mPosition);
      mPosition = pos;
    }
  }

  public void close() {
    try {
      mInput.close();
    }
    catch (IOException ignore) {}
  }

  /**
   * Copies through a reused 4096-byte buffer; 10000 bytes go out as 4096, 4096 and 1808.
   */
  public synchronized void writeBytes(int start, int length, OutputStream out) throws IOException {
    if (mBuffer == null) {
      mBuffer = new byte[4096];
    }
    while (length > 0) {
      int charsGotten = length;

      if (charsGotten > mBuffer.length) {
        charsGotten = mBuffer.length;
      }
      getBytes(start, charsGotten, mBuffer, 0);
      out.write(mBuffer, 0, charsGotten);
      length -= charsGotten;
      start += charsGotten;
    }
  }

  public synchronized void getBytes(int start, int length, byte[] buffer, int index) throws IOException {
    position(start);


    for (int dataRead=0; dataRead < length; ) {
      int charsRead = mInput.read(buffer, index+dataRead, length-dataRead);

      // Reaching end of file before length bytes are read is an IOException.
      if (charsRead < 0) {
        throw new IOException("Failure reading: "+(length-dataRead)+" bytes from " + (mPosition+index+dataRead) +" in the file");
      }
      dataRead += charsRead;
    }
    // Position advances only once the whole range has been read.
    mPosition += length;
  }

  public long getLength() {
    return mFile.length();
  }
}
