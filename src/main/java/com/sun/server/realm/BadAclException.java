package com.sun.server.realm;

/**
 * Indicates an error in an access control list (ACL) file.
 *
 */
public class BadAclException extends BadRealmException {

    /**
     * The message describes the ACL error.
     */
    public BadAclException(String s) {
        super(s);
    }
}
