package com.sun.server.util;

import java.io.IOException;

/**
 * Base of the decoders that turn printable text back into the bytes a
 * CharacterEncoder encoded. Line breaks and other white space in the
 * text are skipped; the subclass decodes the remaining characters.
 * Bad text gives a CEFormatException, text that ends inside an encoded
 * unit a CEStreamExhausted.
 */
public abstract class CharacterDecoder {

    /**
     * Decodes the text, which may be split over several lines.
     */
    public byte[] decodeBuffer(String inputString) throws IOException {
	// The result can only be shorter than the input, so its length is enough.
	StringBuffer sb = new StringBuffer(inputString.length());
	for (int i = 0; i < inputString.length(); i++) {
	    char c = inputString.charAt(i);
	    // Only these four characters are dropped; any other character reaches decode and must be
	    // valid there.
	    if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
		sb.append(c);
	    }
	}
	return decode(sb.toString());
    }

    /**
     * Decodes text from which the white space has been removed.
     */
    protected abstract byte[] decode(String text) throws IOException;
}
