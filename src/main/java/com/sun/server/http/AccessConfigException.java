package com.sun.server.http;

/**
 * A checked exception that carries only a detail message.
 */
public class AccessConfigException extends Exception {

    /**
     * Constructs an AccessConfigException.
     * @param   s   the detail message.
     */
    public AccessConfigException(String s) {
	super(s);
    }
}
