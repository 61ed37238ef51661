/*
 * Carries the underlying IOException with a realm error message, so callers catching
 * BadRealmException can get the cause through getException.
 */
package com.sun.server.realm;

import java.io.IOException;

/**
 * Indicates a format error.
 *
 */
public class BadRealmIOException extends BadRealmException {

    private IOException exception;

    public BadRealmIOException(IOException ioe, String message) {
        super(message);
        exception = ioe;
    }

    public IOException getException() {
        return exception;
    }
}
