/*
 * Computes digest-authentication hashes. computeDigest hashes "user:realm:password" and
 * "method:uri", then hashes "H(A1):nonce:H(A2)". Each hash is the MD5 bytes passed through
 * MD5Encoder.
 */
package com.sun.server.http.security;

import com.sun.server.util.ServerTracer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MD5Digest {

    /*
     * Returns a MD5 hash of the string <s>.
     */
    public static String hash(String s) throws NoSuchAlgorithmException {
	return MD5Encoder.encode(getMD5Digest(s));
    }

    /*
     * Returns the digest H(H(A1):nonce:H(A2)).
     */
    public static String computeDigest(String user, String pwd, String realm,
				       String reqmethod, String digesturi, String nonce) throws NoSuchAlgorithmException {

	if (tracer.isTracing()) {
	    debug(user + " " + reqmethod + " " + digesturi + " " + nonce);
	}
	// For user "u", realm "r" and password "p", A1 is "u:r:p"; with GET and "/x", A2 is "GET:/x".
	String A1 = user + ":" + realm + ":" + pwd;
	String h_A1 = hash(A1);

	if (tracer.isTracing()) {
	    debug("H(A1) = " + h_A1);
	}
	String A2 = reqmethod + ":" + digesturi;
	String h_A2 = hash(A2);

	if (tracer.isTracing()) {
	    debug("A2 = " + A2);
	    debug("H(A2) = " + h_A2);
	}
	/* final */
	String F = h_A1 + ":" + nonce + ":" + h_A2;
	String h_F = hash(F);

	if (tracer.isTracing()) {
	    debug("final = " + F);
	    debug("H(final) = " + h_F);
	}
	return h_F;
    }

    /**
     * A new MessageDigest is made on each call. The string is encoded with the platform default
     * charset, so non-ASCII input can hash differently across platforms.
     */
    private static synchronized byte[] getMD5Digest(String s) throws NoSuchAlgorithmException {

	byte[] data = s.getBytes();
	MessageDigest algorithm = MessageDigest.getInstance("MD5");
	algorithm.update(data, 0, data.length);

	return algorithm.digest();

    }

    private static ServerTracer tracer = new ServerTracer("MD5Digest");

    private static void debug(String msg) {
	tracer.trace(msg);
    }
}
