/*
 * Common handle for file content; close releases any underlying stream.
 */
package com.sun.server.webserver.pagecompile.filecache;

public interface FileData {
  void close();
}
