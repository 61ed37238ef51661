package com.sun.server.util;

/**
 * Base of the encoders that turn bytes into printable text, which a
 * matching CharacterDecoder turns back into the bytes.
 */
public abstract class CharacterEncoder {

    /**
     * This is read once, when the class loads; without the property, "\n" is used.
     */
    private static final String lineSeparator =
	System.getProperty("line.separator", "\n");

    /**
     * Encodes the bytes as one line of text, ended by the line
     * separator.
     */
    public String encodeBuffer(byte buf[]) {
	// However long the input, the result is a single line.
	return new StringBuffer(encode(buf)).append(lineSeparator).toString();
    }

    /**
     * Encodes the bytes, without a line separator.
     */
    protected abstract String encode(byte buf[]);
}
