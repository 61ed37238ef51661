/*
 * Integer constants for the disk cache: five entry state codes, with ENTRY_UNUSED at -1 and the
 * others from 1 to 4, plus four default sizes.
 */
package com.sun.server.util.diskcache;

public interface CacheConstants {

    // entry states
    public static final int ENTRY_UNUSED = -1;
    public static final int ENTRY_COMPLETE = 1;
    public static final int ENTRY_IN_PROGRESS = 2;
    public static final int ENTRY_HOSED = 3;
    public static final int ENTRY_DYING = 4;
    public static final int DEFAULT_TABLE_SIZE = 1024;
    public static final int DEFAULT_UNKNOWN_FREE = 1024*8;
    public static final int NUMB_NAMES = 1024*8;
    public static final int DEFAULT_DYING_SIZE = 256;
}
