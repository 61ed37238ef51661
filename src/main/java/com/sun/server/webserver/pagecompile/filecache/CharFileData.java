/*
 * Random-access reads of decoded characters from file content, in memory or on disk.
 */
package com.sun.server.webserver.pagecompile.filecache;

import java.io.IOException;
import java.io.Writer;

public interface CharFileData extends FileData {
  void writeChars(int start, int length, Writer out) throws IOException;
  void getChars(int start, int length, char[] chars, int index) throws IOException;
}
