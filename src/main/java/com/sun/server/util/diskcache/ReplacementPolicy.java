/*
 * Lets a DiskCache hand eviction and ordering to a pluggable policy object.
 */
package com.sun.server.util.diskcache;

public interface ReplacementPolicy {
  public int makeSpace(int bytesNeeded);
  public void notifyOfGet(DiskCacheEntry entry);
  public void notifyOfPut(DiskCacheEntry entry);
  public void notifyOfRemove(DiskCacheEntry entry);
  public void setCache(DiskCache cache);
}
