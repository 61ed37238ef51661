package com.sun.server.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes base64 text (RFC 2045 alphabet, '=' padding), as sent in
 * HTTP Basic authorization headers and stored in password files.
 */
public class BASE64Decoder extends CharacterDecoder {

    public BASE64Decoder() {
    }

    /**
     * Every four characters give up to three bytes.
     */
    protected byte[] decode(String text) throws IOException {
	// Without this check the JDK decoder would accept a final group missing its '=' padding; text
	// whose length is not a multiple of four ends inside a group.
	if (text.length() % 4 != 0) {
	    throw new CEStreamExhausted();
	}
	try {
	    return Base64.getDecoder().decode(text);
	} catch (IllegalArgumentException e) {
	    // An illegal character or misplaced '=' is reported as the IOException subtype callers
	    // expect.
	    throw new CEFormatException(e.getMessage());
	}
    }
}
