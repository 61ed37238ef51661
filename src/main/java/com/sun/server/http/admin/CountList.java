package com.sun.server.http.admin;

/**
 * Create a linked list sorted by number of occurrences
 */
class CountList {
    /**
     * Elements keep insertion order and move toward the head only as update() raises their counts.
     */
    public CountList() {}

    CList head = null;
    CList tail = null;

    // Add a value to the end of the list
    public void add(Object name) {
         // Create an element for the value
        CList thisCount = new CList (name);
        // Duplicates are not checked here; callers use find() before add() to keep keys unique.
        if (head == null) {
            head = thisCount;
            tail = thisCount;
        } else {
            // Update tail
            tail.next = thisCount;
            thisCount.prev = tail;
            tail =  thisCount;
        }
    }

    public boolean find(Object name) {
        CList tempCount = head;

        while (tempCount != null) {
            // Keys are compared with equals, so null keys in the list would throw.
            if ((tempCount.key).equals(name)) {
                return true;
            }
            tempCount = tempCount.next;
        }

        return false;
    }

    // Sort a value based on number of occurences
    public void update(Object name) {

        CList tempCount = head;

        // Find the matching element and move it by its number of occurences
        while (tempCount != null) {
            // Only the first element whose key matches is counted and moved; the loop ends with
            // break after it.
            if ((tempCount.key).equals(name)) {
            (tempCount.value)++;

            // Move the counter for this number of occurences
            // in the vector sorted by number of occurences
            if (tempCount == head) {
                // No need to reorder the head
                return;
            }
            // Get position of previous and next
            CList prevCount = tempCount.prev;
            CList nextCount = tempCount.next;

            // Find the position where to insert tempCount
            CList aCount = null;
            CList aNext = null;
            CList aPrev = tempCount.prev;
            // The walk stops at head, so the loop never follows a null prev.
            while (aPrev != head &&
                tempCount.value > aPrev.value) {
                aPrev = aPrev.prev;
            }
            if (aPrev == head) {
                if (tempCount.value > aPrev.value) {
                    head.prev = tempCount;
                    tempCount.next = head;
                    tempCount.prev = null;
                    head = tempCount;
                } else {
                    aCount = aPrev;
                }
            } else {
                aCount = aPrev;
                aNext = aCount.next;
            }

            // Splice out the tempCount
            if (prevCount != null) {
                prevCount.next = nextCount;
            }
            if (nextCount != null) {
                nextCount.prev = prevCount;
            } else {
                tail = prevCount;
            }

            // Insert into new place
            if (aCount != null) {
                aNext = aCount.next;
                aCount.next = tempCount;
                tempCount.prev = aCount;
                tempCount.next = aNext;
            }
            if (aNext != null) {
                aNext.prev = tempCount;
            } else if (aCount != null) {
                tail = tempCount;
            }
            break;

        }
        tempCount = tempCount.next;
        }

    } //end of update
}
