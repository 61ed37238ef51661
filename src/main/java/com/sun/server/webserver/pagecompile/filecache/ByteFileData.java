/*
 * Random-access reads of raw file bytes, served from memory or disk, plus the content length.
 */
package com.sun.server.webserver.pagecompile.filecache;

import java.io.IOException;
import java.io.OutputStream;

public interface ByteFileData extends FileData {
  void writeBytes(int start, int length, OutputStream out) throws IOException;
  void getBytes(int start, int length, byte[] chars, int index) throws IOException;
  long getLength();
}
