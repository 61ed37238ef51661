package com.sun.server.admin.toolkit.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 message digest (RFC 1321), computed by the platform's
 * MessageDigest: init() starts a new digest, update() adds bytes,
 * digest() returns the 16-byte result.
 */
public class MD5 {

    private MessageDigest md;

    public MD5() {
	try {
	    md = MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException e) {
	    // Every Java platform must provide MD5, so its absence means a broken runtime, not a
	    // checked failure.
	    throw new InternalError("MD5: " + e.getMessage());
	}
    }

    /**
     * Starts a new digest.
     */
    public void init() {
	md.reset();
    }

    /**
     * Adds len bytes of b, from off, to the digest.
     */
    public void update(byte[] b, int off, int len) {
	md.update(b, off, len);
    }

    /**
     * Returns the digest of the bytes added since init().
     */
    public byte[] digest() {
	// MessageDigest.digest() also resets it, so the next update starts a new digest even without
	// init().
	return md.digest();
    }
}
