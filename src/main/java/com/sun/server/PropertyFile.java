/*
 * Represents one properties file on disk together with its loaded contents. The contents are read
 * once in the constructor. A load failure is only reported, which leaves the properties empty. The
 * `changed` flag is kept for callers, and `save` writes regardless of it.
 */
package com.sun.server;

import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;

import java.io.File;
import java.io.IOException;

/**
 * Encapsulates a property file and all of its information.
 */

class PropertyFile extends File {
    PropertyFile(File parent, String child) {
	super(parent, child);
	try {
	    // Field initializers run right after `super`, so `properties` already exists here even
	    // though it is declared below.
	    properties.load(getAbsolutePath());
	} catch (IOException ie) {
	    ErrorMessages.error("Cannot load property file " + child + "in "+ parent +": " + ie.getMessage());
	}
    }

    private boolean changed=false;
    private ExProperties properties= new ExProperties();

    public boolean hasChanged() {
	return changed;
    }

    public void setChanged(boolean isChanged) {
	this.changed = isChanged;
    }

    public ExProperties getProperties() {
	return properties;
    }

    public void save() throws IOException {
	properties.save(getAbsolutePath(), null);
    }
}
