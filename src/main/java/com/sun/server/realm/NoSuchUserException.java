package com.sun.server.realm;

/**
 * A user was not found in the auth-user file.
 *
 */
public class NoSuchUserException extends Exception {

    public NoSuchUserException(String s) {
        super(s);
    }
}
