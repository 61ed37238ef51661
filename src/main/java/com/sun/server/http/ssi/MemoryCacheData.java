/*
 * Pairs a servlet with a file and has no behaviour of its own.
 */
package com.sun.server.http.ssi;

import java.io.File;

class  MemoryCacheData {
  ServerSideInclude servlet;
  File file;

  MemoryCacheData(ServerSideInclude servlet, File file) {
    this.servlet = servlet;
    this.file = file;
  }
}
