/*
 * Node of a doubly linked list, pairing a key with a count that starts at 1.
 */
package com.sun.server.http.admin;

class CList {
    public Object key;
    public int value;
    public CList prev, next;

    public CList(Object key) {
	this.key = key;
	value = 1;
	prev = null;
	next = null;
    }
}
