package com.sun.server.webserver.util;

import java.io.File;
import java.io.IOException;

/**
 * Removes a directory with everything below it, as "rm -r" does: links
 * found inside are removed, not followed. On failure, getErrorMsg() tells
 * which file could not be removed.
 */
public class RemDir {

    private File dir;
    private String errorMsg;

    /**
     * @param dir the directory to remove.
     */
    public RemDir(String dir) {
	this.dir = new File(dir);
    }

    /**
     * Removes the directory and its contents.
     *
     * @return true if everything was removed.
     */
    public boolean remove() {
	if (!dir.isDirectory()) {
	    errorMsg = dir.getPath() + " is not a directory";
	    return false;
	}
	return remove(dir);
    }

    /**
     * Returns the reason the last remove() failed.
     */
    public String getErrorMsg() {
	return errorMsg;
    }

    private boolean remove(File file) {
	// A link is deleted itself; what it points to is neither descended into nor removed.
	if (file.isDirectory() && !isLink(file)) {
	    String[] names = file.list();
	    // list() gives null when the directory cannot be read.
	    if (names == null) {
		errorMsg = "Cannot read directory " + file.getPath();
		return false;
	    }
	    for (int i = 0; i < names.length; i++) {
		// Stops at the first failure; entries already deleted stay deleted.
		if (!remove(new File(file, names[i])))
		    return false;
	    }
	}
	if (!file.delete()) {
	    errorMsg = "Cannot delete " + file.getPath();
	    return false;
	}
	return true;
    }

    // A link's canonical path differs from the path through its parent.
    private static boolean isLink(File file) {
	try {
	    // Only the parent is resolved, so a link higher up the path does not make this file count
	    // as one.
	    File parent = new File(file.getAbsoluteFile().getParentFile().getCanonicalPath(), file.getName());
	    return !parent.getCanonicalPath().equals(parent.getPath());
	} catch (IOException e) {
	    // When the paths cannot be resolved, the file is treated as a link and not descended into.
	    return true;
	}
    }
}
