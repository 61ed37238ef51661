package com.sun.server.util;

/**
 * One entry of a SimpleHashtable bucket chain: the key, its cached
 * hash code, the value and the next entry in the same bucket.
 */
class HashtableEntry {
    int hash;
    Object key;
    Object value;
    /**
     * This is null at the end of the chain.
     */
    HashtableEntry next;
}
