/*
 * Checked exception raised when an authentication scheme name is not recognized.
 */
package com.sun.server.http.security;

public class NoSuchSchemeException extends Exception {

    public NoSuchSchemeException(String msg) {
	super(msg);
    }
}
