package com.sun.server.util;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Keeps the numeric text form of client addresses, so a handler that
 * asks for the same client's address again gets the string already
 * built. At most the given number of addresses are kept; when the
 * cache is full it is emptied and starts again.
 */
public class InetAddressCache {
    private Hashtable table = new Hashtable();
    private long maxEntries;

    /**
     * @param maxEntries the most addresses kept at a time
     */
    public InetAddressCache(long maxEntries) {
	this.maxEntries = maxEntries;
    }

    /**
     * Returns the numeric text form of the address, for example
     * "192.168.1.10", or null if the address is null.
     */
    public synchronized String lookup(InetAddress addr) {
	if (addr == null) {
	    return null;
	}
	String s = (String)table.get(addr);
	if (s == null) {
	    // This only formats the address, with no name lookup.
	    s = addr.getHostAddress();
	    // The whole table is cleared at once rather than one entry evicted; with maxEntries of
	    // zero or less it holds only the latest address.
	    if (table.size() >= maxEntries) {
		table.clear();
	    }
	    table.put(addr, s);
	}
	return s;
    }
}
