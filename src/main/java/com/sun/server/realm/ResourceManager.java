/*
 * Maps resource paths to Guards through a RegexpPool whose keys are paths ending in '*'. A Vector
 * keeps those same keys for listing and membership checks. protect and unprotect normalize the
 * path the same way and update both structures. getProtection asks the pool for the first pattern
 * matching a path, under the instance lock like the other methods.
 */
package com.sun.server.realm;

import com.sun.server.util.RegexpPool;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the ResourceManager
 *
 */
public class ResourceManager {

    private RegexpPool config;

    private Vector resources = new Vector(20, 20);

    public ResourceManager() {
        config = new RegexpPool();
    }

    public synchronized void protect(Object resource, Guard guard) {
        String path = (String) resource;
        // E.g. "/admin" is stored as "/admin*", while "/admin*" stays as given.
        if (!path.endsWith("*")) {
            path = new StringBuffer(path).append("*").toString();
        }
        // replace overwrites any guard already under this key, and the contains check keeps the
        // Vector free of duplicates.
        config.replace(path, guard);
        if (!resources.contains(path)) {
            resources.addElement(path);
        }
    }

    public synchronized void unprotect(Object resource) {
        String path = (String) resource;
        if (!path.endsWith("*")) {
            path = new StringBuffer(path).append("*").toString();
        }
        config.delete(path);
        resources.removeElement(path);
    }

    public Guard getProtection(Object resource) {
        // reset followed by matchNext on the shared pool must not interleave with other callers.
        synchronized (this) {
            config.reset();
            return (Guard) config.matchNext((String) resource);
        }
    }

    public synchronized Enumeration getProtectedResources() {
        return resources.elements();
    }

    public synchronized boolean isProtected(Object resource) {
        // Compares against the stored form with the trailing '*', added here when missing.
        Object path = resource;
        // Non-String resources are compared as given.
        if (resource instanceof String && !((String) resource).endsWith("*")) {
            path = new StringBuffer((String) resource).append("*").toString();
        }
        return resources.contains(path);
    }
}
