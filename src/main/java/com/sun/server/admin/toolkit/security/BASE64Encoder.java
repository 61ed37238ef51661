package com.sun.server.admin.toolkit.security;

/**
 * The base64 encoding of MIME (RFC 2045), on one line ended by a line
 * separator, as com.sun.server.util.BASE64Encoder writes it.
 */
public class BASE64Encoder extends CharacterEncoder {

    /**
     * Builds a new encoder on each call, so no state is kept between calls.
     */
    public String encodeBuffer(byte[] buf) {
	return new com.sun.server.util.BASE64Encoder().encodeBuffer(buf);
    }
}
