package com.sun.server.realm;

/**
 * User can't be removed because it is in use in a group or ACL.
 *
 */
public class InUseException extends Exception {

    public InUseException(String s) {
        super(s);
    }
}
