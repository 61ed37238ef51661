package com.sun.server.http.security;

/**
 * Writes a digest as lowercase hexadecimal, two digits per byte, the form
 * digest authentication (RFC 2069) exchanges.
 */
class MD5Encoder {

    private static final char[] hexDigits = {
	'0', '1', '2', '3', '4', '5', '6', '7',
	'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Returns the bytes as lowercase hexadecimal.
     */
    public static String encode(byte[] binaryData) {
	char[] buffer = new char[binaryData.length * 2];
	for (int i = 0; i < binaryData.length; i++) {
	    buffer[2 * i] = hexDigits[(binaryData[i] >> 4) & 0x0f];
	    buffer[2 * i + 1] = hexDigits[binaryData[i] & 0x0f];
	}
	return new String(buffer);
    }
}
