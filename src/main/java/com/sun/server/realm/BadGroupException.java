package com.sun.server.realm;

/**
 * Indicates an error in a group files.
 *
 */
public class BadGroupException extends BadRealmException {

    /**
     * The message describes the group file error.
     */
    public BadGroupException(String s) {
        super(s);
    }
}
