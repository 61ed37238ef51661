package com.sun.server.webserver.session;

/**
 * This class is used to associate a SessionData instance with an entry in the
 * session list.
 */
public class SessionDataList {

    /**
     * Previous entry in session list.
     */
    SessionDataList mPrev;

    /**
     * Next entry in session list.
     */
    SessionDataList mNext;

    /**
     * Session data associated with this entry.
     */
    SessionData mSession;

    /**
     * Constructs an instance of this class.
     *
     * @param prev previous entry in session list.
     * @param next next entry in session list.
     * @param session SessionData instance associated with the entry.
     */
    public SessionDataList(SessionDataList prev, 
                           SessionDataList next, 
                           SessionData session) {

        // This is a node of a doubly linked list. The list itself has no owner object, and each
        // entry only holds its neighbours.
        mPrev = prev;
        mNext = next;
        mSession = session;
    }

    /** 
     * Constructs an instance of this class.
     * @param session SessionData instance associated with the entry.
     */
    public SessionDataList(SessionData session) {
        this(null, null, session);
    }

    /** 
     * Constructs an instance of this class.
     */
    public SessionDataList() {
        // This leaves the session null.
        this(null, null, null);
    }

    /** 
     * Returns the previous entry in the session list.
     *
     * @return the previous entry in the session list.
     */
    public SessionDataList getPrev() {
        return mPrev;
    }

    /** 
     * Sets the previous entry in the session list.
     *
     * @param prev the previous entry in the session list.
     */
    public void setPrev(SessionDataList prev) {
        mPrev = prev;
    }

    /** 
     * Returns the next entry in the session list.
     *
     * @return the next entry in the session list.
     */
    public SessionDataList getNext() {
        return mNext;
    }

    /** 
     * Sets the next entry in the session list.
     *
     * @param next the next entry in the session list.
     */
    public void setNext(SessionDataList next) {
        mNext = next;
    }

    /** 
     * Returns the SessionData instance associated with this entry.
     *
     * @return the SessionData instance associated with this entry.
     */
    public SessionData getSessionData() {
        return mSession;
    }

    /** 
     * Removes the entry from the session list.
     * Pointer to adjacent entries maintained by this entry are also set to
     * null.
     */
    public void remove() {

        // Calling remove on an unlinked entry changes nothing. The neighbours are cleared
        // afterwards, so the entry can be reinserted.
        if (mPrev != null) {
            mPrev.setNext(mNext);
        }

        if (mNext != null) {
            mNext.setPrev(mPrev);
        }

        mPrev = null;
        mNext = null;
    }

    /** 
     * Moves this entry in the session list so that it comes directly before
     * the given entry.
     *
     * @param newNext the entry to insert this entry before.
     * @throws NullPointerException if newNext is null.
     */
    public void insertBefore(SessionDataList newNext) {

        // An entry already directly before newNext stays where it is.
        if (mNext != newNext) {

            // remove from existing location
            remove();

            // mPrev is null when newNext is the first entry, and the checks below handle that.
            mPrev = newNext.getPrev();
            mNext = newNext;

            if (mPrev != null) {
                mPrev.setNext(this);
            }
            if (mNext != null) {
                mNext.setPrev(this);
            }
        }
    }

    /** 
     * Moves this entry in the session list so that it comes directly after
     * the given entry.
     *
     * @param newPrev the entry to insert this entry after.
     * @throws NullPointerException if newPrev is null.
     */
    public void insertAfter(SessionDataList newPrev) {

        // An entry already directly after newPrev stays where it is.
        if (mPrev != newPrev) {

            // remove from existing location
            remove();

            mPrev = newPrev;
            // mNext is null when newPrev is the last entry.
            mNext = newPrev.getNext();

            if (mPrev != null) {
                mPrev.setNext(this);
            }
            if (mNext != null) {
                mNext.setPrev(this);
            }
        }
    }
}
