package com.sun.server.admin.toolkit.security;

/**
 * The base64 encoding of MIME (RFC 2045): three bytes to four characters,
 * "=" padding, lines of at most 76 characters, each ended by a newline.
 */
public class BASE64Encoder extends CharacterEncoder {

    private static final char[] alphabet =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static final int charsPerLine = 76;

    public String encodeBuffer(byte[] buf) {
	StringBuffer sb = new StringBuffer();
	int lineLength = 0;
	for (int i = 0; i < buf.length; i += 3) {
	    int n = buf.length - i;
	    int b0 = buf[i] & 0xff;
	    int b1 = (n > 1) ? (buf[i + 1] & 0xff) : 0;
	    int b2 = (n > 2) ? (buf[i + 2] & 0xff) : 0;
	    sb.append(alphabet[b0 >> 2]);
	    sb.append(alphabet[((b0 << 4) | (b1 >> 4)) & 0x3f]);
	    sb.append((n > 1) ? alphabet[((b1 << 2) | (b2 >> 6)) & 0x3f] : '=');
	    sb.append((n > 2) ? alphabet[b2 & 0x3f] : '=');
	    lineLength += 4;
	    if (lineLength == charsPerLine) {
		sb.append('\n');
		lineLength = 0;
	    }
	}
	if (lineLength > 0)
	    sb.append('\n');
	return sb.toString();
    }
}
