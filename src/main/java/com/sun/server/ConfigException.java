package com.sun.server;

/**
 * Exception raised when a configuration problem is encountered before
 * the actual <b>Acme</b> server instantiation.
 * <p>
 * These exception can be used to return an error
 * when user configured objects cannot be instantiated or access denied
 * to classes loaded using a custom class loader.
 */

public class ConfigException extends InstantiationException {

    /**
     * Constructs a ConfigException with no detail message.
     */
    public ConfigException() {
        // Extending InstantiationException lets callers that already catch instantiation failures
        // receive configuration failures through the same catch clause.
        super();
    }

    /**
     * Constructs a ConfigException with the specified detail message.
     * @param s the detail message
     */
    public ConfigException(String s) {
        super(s);
    }
}
