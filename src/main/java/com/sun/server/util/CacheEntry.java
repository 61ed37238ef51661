package com.sun.server.util;

class CacheEntry extends Ref {
    /**
     * The hash code for the key.
     */
    int hash;

    /**
     * The key.
     */
    Object key;

    /**
     * The next CacheEntry.
     */
    CacheEntry next;

    /**
     * Change this method to match the needs of a specific cache.
     */
    public Object reconstitute() {
        // This version rebuilds nothing and always returns null.
        return null;
    }

}
