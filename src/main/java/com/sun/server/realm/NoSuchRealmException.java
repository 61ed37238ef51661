package com.sun.server.realm;

/**
 * A realm was specified but could not be found.
 *
 */
public class NoSuchRealmException extends Exception {

    public NoSuchRealmException(String s) {
        super(s);
    }
}
