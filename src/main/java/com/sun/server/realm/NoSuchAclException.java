package com.sun.server.realm;

/**
 * An ACL by the name provided could not be found.
 *
 */
public class NoSuchAclException extends Exception {

    public NoSuchAclException(String s) {
        super(s);
    }
}
