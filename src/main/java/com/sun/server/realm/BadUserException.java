package com.sun.server.realm;

/**
 * Indicates an error in a user file.
 *
 */
public class BadUserException extends BadRealmException {

    /**
     * The message describes the user file error.
     */
    public BadUserException(String s) {
        super(s);
    }
}
