package com.sun.server.util;

import java.util.Vector;

/**
 * A pool of simple wildcard patterns, each with a target object, that
 * a string is matched against. A pattern holds at most one '*', at its
 * start or its end: "/docs*" matches every string starting with "/docs",
 * "*.example.com" every string ending with ".example.com", "*" every
 * string, and a pattern without '*' only itself.
 *
 * Patterns are tried longest literal part first, so for "/docs/a.html"
 * the pattern "/docs*" comes before "/*". match() returns the best
 * match; reset() and matchNext() step through all matches in that
 * order. The result of a match is the pattern's target, or, if the
 * target is a RegexpTarget, what its found() returns when given the
 * part of the string that the '*' matched.
 */
public class RegexpPool {

    /**
     * The patterns, longest literal first. Among equal lengths an exact
     * pattern comes first, then the order of adding.
     */
    private Vector entries = new Vector();

    /**
     * Where the next matchNext() starts looking.
     */
    private int next = 0;

    public RegexpPool() {
    }

    /**
     * Adds a pattern with its target.
     * @exception REException if the pattern is not valid or already in the pool
     */
    public synchronized void add(String pattern, Object target)
	throws REException {
	// The entry is built first, so an invalid pattern is rejected before the duplicate check.
	PoolEntry e = new PoolEntry(pattern, target);
	if (find(pattern) >= 0) {
	    throw new REException("Pattern already in pool: " + pattern);
	}
	insert(e);
    }

    /**
     * Sets the target of a pattern, adding the pattern if it is not in
     * the pool yet.
     * @exception IllegalArgumentException if the pattern is not valid
     */
    public synchronized void replace(String pattern, Object target) {
	int i = find(pattern);
	if (i >= 0) {
	    ((PoolEntry)entries.elementAt(i)).target = target;
	    return;
	}
	try {
	    insert(new PoolEntry(pattern, target));
	} catch (REException ex) {
	    // A pattern that is not valid becomes an unchecked exception, since replace declares none.
	    throw new IllegalArgumentException(ex.getMessage());
	}
    }

    /**
     * Removes a pattern.
     * @return its target, or null if the pattern was not in the pool
     */
    public synchronized Object delete(String pattern) {
	int i = find(pattern);
	if (i < 0) {
	    return null;
	}
	PoolEntry e = (PoolEntry)entries.elementAt(i);
	entries.removeElementAt(i);
	// Removing below next shifts later entries down; without this decrement, matchNext would skip
	// one.
	if (next > i) {
	    next--;
	}
	return e.target;
    }

    /**
     * Makes the next matchNext() start again with the best match.
     */
    public synchronized void reset() {
	next = 0;
    }

    /**
     * Returns the next match of the string after the ones already
     * returned since reset(), or null when there are no more.
     */
    public synchronized Object matchNext(String s) {
	int size = entries.size();
	while (next < size) {
	    // next advances even on a miss. Once it reaches the end, every call returns null until
	    // reset.
	    PoolEntry e = (PoolEntry)entries.elementAt(next++);
	    String star = e.match(s);
	    if (star != null) {
		return result(e, star);
	    }
	}
	return null;
    }

    /**
     * Returns the best match of the string, or null if no pattern
     * matches.
     */
    public synchronized Object match(String s) {
	int size = entries.size();
	for (int i = 0; i < size; i++) {
	    PoolEntry e = (PoolEntry)entries.elementAt(i);
	    String star = e.match(s);
	    if (star != null) {
		return result(e, star);
	    }
	}
	return null;
    }

    /**
     * Lists the patterns and their targets, one a line.
     */
    public synchronized String toString() {
	StringBuffer sb = new StringBuffer();
	int size = entries.size();
	for (int i = 0; i < size; i++) {
	    PoolEntry e = (PoolEntry)entries.elementAt(i);
	    sb.append(e.pattern).append(" -> ").append(e.target).append('\n');
	}
	return sb.toString();
    }

    private Object result(PoolEntry e, String star) {
	// found receives the part matched by '*', so "/docs*" on "/docs/a.html" passes "/a.html".
	if (e.target instanceof RegexpTarget) {
	    return ((RegexpTarget)e.target).found(star);
	}
	return e.target;
    }

    private int find(String pattern) {
	int size = entries.size();
	for (int i = 0; i < size; i++) {
	    if (((PoolEntry)entries.elementAt(i)).pattern.equals(pattern)) {
		return i;
	    }
	}
	return -1;
    }

    private void insert(PoolEntry e) {
	int size = entries.size();
	int i = 0;
	// The new entry goes after every entry it does not precede, so equal entries keep the order of
	// adding. "*.example.com", whose literal has 12 characters, goes before "/docs*", which has 5.
	while (i < size && !e.before((PoolEntry)entries.elementAt(i))) {
	    i++;
	}
	entries.insertElementAt(e, i);
	// Inserting at or below next shifts entries up; incrementing next keeps matchNext from
	// returning an entry twice.
	if (next > i) {
	    next++;
	}
    }

    /**
     * One pattern of the pool, split into its kind and literal part.
     */
    static class PoolEntry {
	static final int EXACT = 0;
	static final int PREFIX = 1;	// "literal*"
	static final int SUFFIX = 2;	// "*literal"

	String pattern;
	String literal;
	int kind;
	Object target;

	PoolEntry(String pattern, Object target) throws REException {
	    this.pattern = pattern;
	    this.target = target;
	    int star = pattern.indexOf('*');
	    if (star < 0) {
		kind = EXACT;
		literal = pattern;
	    } else if (star != pattern.lastIndexOf('*')) {
		throw new REException("More than one * in pattern: " + pattern);
	    } else if (star == pattern.length() - 1) {
		kind = PREFIX;
		literal = pattern.substring(0, star);
	    } else if (star == 0) {
		kind = SUFFIX;
		literal = pattern.substring(1);
	    } else {
		throw new REException("* must start or end the pattern: " + pattern);
	    }
	}

	/**
	 * Returns the part of s matched by the '*' ("" for an exact
	 * pattern), or null if s does not match.
	 */
	String match(String s) {
	    switch (kind) {
	    case EXACT:
		// "" rather than null, so an exact hit still counts as a match.
		return s.equals(literal) ? "" : null;
	    case PREFIX:
		return s.startsWith(literal) ? s.substring(literal.length()) : null;
	    default:
		return s.endsWith(literal) ?
		    s.substring(0, s.length() - literal.length()) : null;
	    }
	}

	/**
	 * Tells whether this entry is tried before the other one.
	 */
	boolean before(PoolEntry other) {
	    if (literal.length() != other.literal.length()) {
		return literal.length() > other.literal.length();
	    }
	    // A prefix and a suffix pattern of equal length precede neither one another, so the order
	    // of adding decides.
	    return kind == EXACT && other.kind != EXACT;
	}
    }
}
