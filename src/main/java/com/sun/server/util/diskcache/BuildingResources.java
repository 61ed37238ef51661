package com.sun.server.util.diskcache;

import java.io.OutputStream;

// resources used when building an entry
class BuildingResources {
    /**
     * Holds the stream and entry in use while one cache entry is being written.
     */
    OutputStream output;
    DiskCacheEntry entry;
    int space;
    int length;
}
