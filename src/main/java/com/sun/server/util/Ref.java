package com.sun.server.util;

import java.lang.ref.SoftReference;

/**
 * Holds an object (the "thing") through a soft reference, so the
 * garbage collector may clear it when memory runs low. A subclass
 * says how to build the thing again with reconstitute(); get() does
 * that when the thing has been cleared, while check() only looks.
 */
public abstract class Ref {

    /**
     * The soft reference to the thing, or null if none is set.
     */
    private SoftReference ref;

    /**
     * Constructs a Ref without a thing.
     */
    public Ref() {
    }

    /**
     * Builds the thing again after it was cleared; null if it can't.
     */
    public abstract Object reconstitute();

    /**
     * Returns the thing, rebuilding it with reconstitute() if it has
     * been cleared or was never set.
     */
    public synchronized Object get() {
	// Checking and rebuilding under one lock keeps two threads from both calling reconstitute.
	Object thing = check();
	if (thing == null) {
	    // The local variable holds a strong reference, so the thing cannot be cleared before it is
	    // returned.
	    thing = reconstitute();
	    // A null result leaves no thing set, so the next get tries to rebuild again.
	    setThing(thing);
	}
	return thing;
    }

    /**
     * Returns the thing, or null if it has been cleared.
     */
    public synchronized Object check() {
	SoftReference r = ref;
	return (r == null) ? null : r.get();
    }

    /**
     * Sets the thing; null clears it.
     */
    public synchronized void setThing(Object thing) {
	ref = (thing == null) ? null : new SoftReference(thing);
    }

    /**
     * Drops the thing.
     */
    public synchronized void clear() {
	// The same as setThing(null).
	ref = null;
    }
}
