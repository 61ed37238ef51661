package com.sun.server.util;

/**
 * Simple static class to do sorting.
 */

public class Sort {

    /**
     * Sorting constants.
     */
    public static final int CASE_SENSITIVE    = 0;
    /**
     * Any sortType other than CASE_SENSITIVE compares strings case-insensitively.
     */
    public static final int CASE_INSENSITIVE  = 1;

    private Sort() {}

    /**
     * Quicksort an array of Sortable items.  
     */
    public static void quickSort(Object[] a) {
	// For an empty array r is -1, so the sort returns at once.
	quickSort(a, 0, a.length - 1, CASE_SENSITIVE);
    }

    /**
     * Quicksort an array of Sortable items.
     */
    public static void quickSort(Object[] a, int sortType) {
	quickSort(a, 0, a.length - 1, sortType);
    }

    /**
     * Quicksort an array of Sortable items.  
     */
    public static void quickSort(Object[] a, int length, int sortType) {
	// Only the first length elements are used as the range to sort.
	quickSort(a, 0, length - 1, sortType);
    }
    
    /**
     * Quicksort an array of Sortable items.
     */
    private static void quickSort(Object[] a, int p, int r, int sortType) {

	// A range of zero or one element is already in order; this also ends the recursion when i-1 <
	// p or i+1 > r.
	if( r <= p )
	    return;

	// Select the last element as the pivot point
	Object x = a[r];

	// Determine the partition wall -- everything to left of wall
	// is sorted properly
	int i = p-1;
	int j = r;

	while(true) {
	    // Find the elements out of line
	    while(++i < a.length && compare(a[i],x, sortType) <  0);
	    while(--j >= 0       && compare(a[j],x, sortType) >  0);

	    // See if we no longer divide the two
	    if( i >= j ) {
	       break;
	    }

	    // Swap the two and complete
	    Object t = a[i];
	    a[i] = a[j];
	    a[j] = t;
	}

	// Swap the pivot point where it belongs.
	Object t = a[i];
	a[i] = a[r];
	a[r] = t;

	// Sort the left and right-hand sides.
	quickSort(a,p,i-1, sortType);
	quickSort(a,i+1,r, sortType);
    }

    /**
     *  This method performs the compare of the two items.  
     *  It tries to find the most common types (Strings) as 
     *  quick as possible.  Or interfaces.
     */
    private static int compare(Object a,Object b, int sortType) {
	// Pairs of different or unlisted types compare as 0, so their relative order after sorting is
	// not defined.
	int result = 0;
	if( a instanceof String && b instanceof String ) {
	    String sa = (String)a;
	    String sb = (String)b;

	    if( sortType == CASE_SENSITIVE )
		result = sa.compareTo(sb);
	    else
		result = sa.toLowerCase().compareTo(sb.toLowerCase());
	}
	else if( a instanceof Integer && b instanceof Integer ) {
	    int ia  = ((Integer)a).intValue();
	    int ib = ((Integer)b).intValue();

	    result = (ia > ib) ? 1 : ((ia < ib) ? -1 : 0);
	}
	else if( a instanceof Long && b instanceof Long ) {
	    long ia  = ((Long)a).longValue();
	    long ib = ((Long)b).longValue();

	    result = (ia > ib) ? 1 : ((ia < ib) ? -1 : 0);
	}
	else if( a instanceof Float && b instanceof Float ) {
	    float fa  = ((Float)a).floatValue();
	    float fb = ((Float)b).floatValue();

	    // A NaN compares as equal to every value, because both > and < are false for it.
	    result = (fa > fb) ? 1  : ((fa < fb) ? -1 : 0);
	}
	else if( a instanceof Double && b instanceof Double ) {
	    double da  = ((Double)a).doubleValue();
	    double db = ((Double)b).doubleValue();

	    result = (da > db) ? 1  : ((da < db) ? -1 : 0);
	}
	else if( a instanceof Character && b instanceof Character ) {
	    char ca  = ((Character)a).charValue();
	    char cb  = ((Character)b).charValue();

	    result = (ca > cb) ? 1  : ((ca < cb) ? -1 : 0);
	}
	else if( (a instanceof Sortable) && (b instanceof Sortable ) ) {
	    Sortable sa = (Sortable)a;
	    Sortable sb = (Sortable)b;
	    result = sa.compareTo(sb);
	}

	return result;
    }
}
