package com.sun.server.http.pagecompile.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

/**
 * this class represents a file that is not in the LRU
 * cache because it is too big; its characters are read
 * from disk on demand using the given encoding.
 *
 * This class should NOT be used unless the File is very large
 * 
 * this class is NOT thread safe
 */
class CharFile implements CharFileData {
  
  File mFile;
  String mEncoding;
  Reader mInput;
  int mPosition;
  char mBuffer[];
  
  public CharFile(File file, String encoding) throws IOException {
    mFile = file;
    mEncoding = encoding;
    openFile();
  }
  
  void openFile() throws IOException {
    mInput = new InputStreamReader(new FileInputStream(mFile), mEncoding);
    mPosition = 0;
  }
  
  /**
   * Positions count decoded characters, not bytes. Going backwards therefore reopens the file and
   * decodes again from the start.
   */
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
   * Copies through a reused 4096-char buffer. For example, 5000 chars go out as 4096 and then 904.
   */
  public void writeChars(int start, int length, Writer writer) throws IOException {
    int writeLength;

    if (null == mBuffer) {
      mBuffer = new char[4096];
    }

    while (length > 0) {
      writeLength = length;

      if (writeLength > mBuffer.length) {
        writeLength = mBuffer.length;
      }

      getChars(start, writeLength, mBuffer, 0);
      writer.write(mBuffer, 0, writeLength);
      length -= writeLength;
      start += writeLength;
    }
  }

  public void getChars(int start, int length, char buffer[], int offset) 
  throws IOException 
  {
    int numRead, numNeeded;
    position(start);
    numNeeded = 0;
    // Reader.read may return fewer chars than requested, so this loops. Reaching the end early
    // throws.
    while (numNeeded < length) {
      numRead = mInput.read(buffer, offset + numNeeded, length - numNeeded);
      if (numRead < 0) {
        throw new IOException("Failure reading: " + (length - numNeeded) + " characters from " + (mPosition + offset + numNeeded) + " in the file");
      }
      numNeeded += numRead;
    }
    mPosition += length;
  }
}
