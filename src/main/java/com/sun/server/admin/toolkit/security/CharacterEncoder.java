package com.sun.server.admin.toolkit.security;

/**
 * An encoder of bytes into printable text.
 */
public abstract class CharacterEncoder {

    /**
     * Returns the encoded bytes as text ended by a line separator.
     */
    public abstract String encodeBuffer(byte[] buf);
}
