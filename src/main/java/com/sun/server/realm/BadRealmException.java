package com.sun.server.realm;

/**
 * Indicates a format error.
 *
 */
public class BadRealmException extends Exception {

    /**
     * The message describes the format error.
     */
    public BadRealmException(String message) {
        super(message);
    }
}
