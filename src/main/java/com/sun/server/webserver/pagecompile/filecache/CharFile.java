/*
 * Serves ranges of decoded characters from a file on disk through one Reader, for files over
 * FileCache's size limit. Positions count characters, not bytes, so skipping forward decodes
 * everything in between, and moving backwards reopens the file and decodes again from the start.
 * Unlike ByteFile, its methods are not synchronized.
 */
package com.sun.server.webserver.pagecompile.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

class CharFile implements CharFileData {
  File mFile;
  String mEncoding;
  Reader mInput;
  int mPosition;
  char[] mBuffer;

  public CharFile(File file, String encoding) throws IOException {
    mFile = file;
    mEncoding = encoding;
    openFile();
  }

  void openFile() throws IOException {
    // The stream is decoded with mEncoding; every position below counts decoded characters.
    mInput = new InputStreamReader(new FileInputStream(mFile), mEncoding);
    mPosition = 0;
  }

  /**
   * Going backwards reopens and skips from zero; e.g. at char 800, asking for 300 reopens and
   * skips 300.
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
   * Copies through a reused 4096-char buffer; 5000 chars go out as 4096 then 904.
   */
  public void writeChars(int start, int length, Writer out) throws IOException {
    if (mBuffer == null) {
      mBuffer = new char[4096];
    }
    while (length > 0) {
      int charsGotten = length;

      if (charsGotten > mBuffer.length) {
        charsGotten = mBuffer.length;
      }
      getChars(start, charsGotten, mBuffer, 0);
      out.write(mBuffer, 0, charsGotten);
      length -= charsGotten;
      start += charsGotten;
    }
  }

  public void getChars(int start, int length, char[] chars, int index) throws IOException {
    position(start);

    for (int charsRead=0; charsRead < length; ) {
      int charsNow = mInput.read(chars, index+charsRead, length-charsRead);

      // Running out of input before length chars is an IOException.
      if (charsNow < 0) {
        throw new IOException("Failure reading: "+(length-charsRead)+" characters from " + (mPosition+index+charsRead) +" in the file");
      }
      charsRead += charsNow;
    }
    mPosition += length;
  }
}
