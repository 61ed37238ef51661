package com.sun.server.util;

import java.io.ByteArrayOutputStream;

/**
 * Decodes text in the form used for URLs and form data: '+' stands for
 * a space and "%xx" for the byte with the hex value xx. Runs of such
 * bytes are turned into characters with the platform's default
 * character encoding. A '%' not followed by two hex digits is kept.
 */
public class URLDecoder {

    private URLDecoder() {
    }

    /**
     * Decodes the string; null gives null. For example "a+b%21" gives
     * "a b!".
     */
    public static String decode(String s) {
	// Empty input gives the empty string; only null gives null.
	if (s == null) {
	    return null;
	}
	int len = s.length();
	StringBuffer sb = new StringBuffer(len);
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	for (int i = 0; i < len; i++) {
	    char c = s.charAt(i);
	    // A '%' without two hex digits after it, including one in the last two places, is appended
	    // as it stands.
	    if (c == '%' && i + 2 < len
		&& Character.digit(s.charAt(i + 1), 16) >= 0
		&& Character.digit(s.charAt(i + 2), 16) >= 0) {
		// For example "%21" gives 2 * 16 + 1 = 33.
		bytes.write(Character.digit(s.charAt(i + 1), 16) * 16
			    + Character.digit(s.charAt(i + 2), 16));
		i += 2;
		continue;
	    }
	    // Pending bytes are turned into characters only when a literal character or the end is
	    // reached, so a multi-byte character written as several "%xx" is decoded from all its
	    // bytes at once.
	    if (bytes.size() > 0) {
		sb.append(bytes.toString());
		bytes.reset();
	    }
	    sb.append(c == '+' ? ' ' : c);
	}
	if (bytes.size() > 0) {
	    sb.append(bytes.toString());
	}
	return sb.toString();
    }
}
