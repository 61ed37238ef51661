package com.sun.server.admin.toolkit.security;

/**
 * An encoder of bytes into printable text.
 */
public abstract class CharacterEncoder {

    /**
     * Returns the encoded bytes as lines of text, each ended by a newline.
     */
    public abstract String encodeBuffer(byte[] buf);
}
