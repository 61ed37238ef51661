package com.sun.server.security;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the jar files of a directory: names ending in ".jar".
 */
class JarFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
	return name.endsWith(".jar");
    }
}
