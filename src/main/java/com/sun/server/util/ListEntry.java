package com.sun.server.util;

/**
 * One node of a doubly linked List, holding a value. Callers keep it
 * as a handle to move or delete the value in constant time.
 */
public class ListEntry {
    Object value;
    /**
     * prev is null both for the head and for an entry taken off the list.
     */
    ListEntry prev;
    ListEntry next;

    ListEntry(Object value) {
	this.value = value;
    }
}
