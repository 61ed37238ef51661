package com.sun.server.security;

/**
 * Holds a servlet class loader together with
 * the time it was created.
 */

class ClassLoaderContainer {
    /**
     * Both fields are package-private and set directly; unset, the loader is null and the time is
     * 0.
     */
    ServletClassLoader cl;
    long creationTime;
}
