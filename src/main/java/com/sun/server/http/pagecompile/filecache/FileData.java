package com.sun.server.http.pagecompile.filecache;

/**
 * This class defines the minimum operation common between FileData
 * objects.
 * 
 */
public interface FileData {
  /**
   * close any and all open resources
   */
  public void close();
}
