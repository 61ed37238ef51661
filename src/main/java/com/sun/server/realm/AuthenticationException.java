package com.sun.server.realm;

/**
 * A bad password was supplied.
 *
 */
public class AuthenticationException extends Exception {

    /**
     * The message describes the failed authentication.
     */
    public AuthenticationException(String s) {
        super(s);
    }
}
