/*
 * Pairs a timestamp with a version number, stamping creation time as lastChecked.
 */
package com.sun.server.webserver.pagecompile;

class VersionInfo {
  long time;
  long lastChecked;
  int version;

  VersionInfo(long time, int version) {
    this.time = time;
    this.version = version;
    this.lastChecked = System.currentTimeMillis();
  }
}
