package com.sun.server;

/**
 * Session handling; currently without any function.
 *
 */

public class Session {

    /**
     * Save all sessions; currently does nothing.
     *
     */
    public synchronized void saveAllSessions() {
    }
}
