/*
 * Carries a servlet refusal, with optional detail appended after a colon.
 */
package com.sun.server.security;

public
class ServletSecurityException extends SecurityException {
    ServletSecurityException(String m) {
	super(m);
    }

    ServletSecurityException(String m, String t) {
	super(m + ":" + t);
    }
}
