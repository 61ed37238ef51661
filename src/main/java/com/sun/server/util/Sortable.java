package com.sun.server.util;

/**
 * Sortable interface for sorting algorithms.
 */

public interface Sortable {

    /**
     * Return an integer specifying if this < o: (-1), this == o (0), 
     * this > o (1).  No specific guarantees are made about the values.
     */
    public int compareTo(Object o);
}
