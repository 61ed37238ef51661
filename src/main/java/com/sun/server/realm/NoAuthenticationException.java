package com.sun.server.realm;

/*
 * The user's account does not have authentication enabled.
 *
 */
public class NoAuthenticationException extends Exception {

    public NoAuthenticationException(String s) {
        super(s);
    }
}
