package com.sun.server.http.pagecompile;

class VersionInfo {
  long time;
  /**
   * lastChecked starts at construction time and is measured with System.currentTimeMillis.
   */
  long lastChecked; // time of last check in millis since 1970.
  int version;

  VersionInfo(long inTime, int pageVersion)
  {
    time = inTime;
    version = pageVersion;
    lastChecked = System.currentTimeMillis();
  }
}
