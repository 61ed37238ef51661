package com.sun.server.realm;

/**
 * A group by the name provided could not be found.
 *
 */
public class NoSuchGroupException extends Exception {

    public NoSuchGroupException(String s) {
        super(s);
    }
}
