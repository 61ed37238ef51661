package com.sun.server.util;

import java.util.Base64;

/**
 * Encodes bytes as base64 text (RFC 2045 alphabet, '=' padding).
 */
public class BASE64Encoder extends CharacterEncoder {

    public BASE64Encoder() {
    }

    /**
     * Every three bytes give four characters; the last group is padded
     * with '='.
     */
    protected String encode(byte buf[]) {
	// The basic encoder adds no line breaks, so 5 bytes give 8 characters on one line.
	return Base64.getEncoder().encodeToString(buf);
    }
}
