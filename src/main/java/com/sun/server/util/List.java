package com.sun.server.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A doubly linked list with a head (most recent) and a tail (oldest),
 * as used for LRU ordering: values go in at the head, move back to the
 * head when used and are taken off at the tail.
 */
public class List {
    private ListEntry head;
    private ListEntry tail;

    public List() {
    }

    /**
     * Inserts the value at the head.
     * @return the entry, a handle for makeFirst and deleteListEntry
     */
    public synchronized ListEntry insertHead(Object value) {
	ListEntry e = new ListEntry(value);
	linkHead(e);
	return e;
    }

    /**
     * Removes the entry at the tail.
     * @return its value, or null if the list is empty
     */
    public synchronized Object deleteTail() {
	ListEntry e = tail;
	if (e == null) {
	    return null;
	}
	unlink(e);
	return e.value;
    }

    /**
     * Moves the entry to the head; an entry already taken off is left
     * alone.
     */
    public synchronized void makeFirst(ListEntry e) {
	// The head is already first; an entry taken off must not be linked back.
	if (e == null || e == head || !isLinked(e)) {
	    return;
	}
	unlink(e);
	linkHead(e);
    }

    /**
     * Removes the entry from the list; an entry already taken off is
     * left alone.
     */
    public synchronized void deleteListEntry(ListEntry e) {
	if (isLinked(e)) {
	    unlink(e);
	}
    }

    /**
     * Enumerates the values from head to tail.
     */
    public synchronized Enumeration elements() {
	// The enumeration follows the live links without the lock; an entry unlinked meanwhile has
	// next set to null, which ends the walk early.
	final ListEntry first = head;
	return new Enumeration() {
	    private ListEntry e = first;

	    public boolean hasMoreElements() {
		return e != null;
	    }

	    public Object nextElement() {
		if (e == null) {
		    throw new NoSuchElementException("List");
		}
		Object value = e.value;
		e = e.next;
		return value;
	    }
	};
    }

    /**
     * Only the head has no previous entry, so any other entry without
     * one is not in the list.
     */
    private boolean isLinked(ListEntry e) {
	// Relies on unlink clearing prev, so isLinked reports false afterwards.
	return e.prev != null || e == head;
    }

    private void linkHead(ListEntry e) {
	e.prev = null;
	e.next = head;
	if (head != null) {
	    head.prev = e;
	}
	head = e;
	if (tail == null) {
	    tail = e;
	}
    }

    private void unlink(ListEntry e) {
	if (e.prev != null) {
	    e.prev.next = e.next;
	} else {
	    head = e.next;
	}
	if (e.next != null) {
	    e.next.prev = e.prev;
	} else {
	    tail = e.prev;
	}
	// Cleared links make isLinked false and let a later makeFirst or deleteListEntry on this entry
	// do nothing.
	e.prev = null;
	e.next = null;
    }
}
