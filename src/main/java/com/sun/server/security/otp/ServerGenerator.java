package com.sun.server.security.otp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The server side of a one-time password scheme in the style of RFC 2289.
 * It keeps the hash algorithm ("md5"), the seed, and the last accepted
 * one-time password with its sequence number.  The challenge asks for the
 * password of the next lower sequence number, as in "otp-md5 487 dog2"; a
 * response is accepted when one pass of the hash, folded to 64 bits, turns
 * it into the stored password, which it then replaces.  Responses are read
 * in the hexadecimal form (16 hex digits, white space ignored).  The state
 * is written in a fixed number of bytes, so a record can be overwritten in
 * place.
 */
public class ServerGenerator implements Cloneable {

    /**
     * These lengths fix the record size. Each string has a leading length byte: 1 + 8, then 4,
     * then 1 + 16, then 8, for 38 bytes in all.
     */
    private static final int ALGORITHM_LENGTH = 8;
    private static final int SEED_LENGTH = 16;
    private static final int OTP_LENGTH = 8;

    private String algorithm;
    private int sequence;
    private String seed;
    private byte otp[];
    private MessageDigest md;

    /**
     * Makes a generator holding the one-time password of the given sequence
     * number.
     *
     * @param algorithm the hash algorithm identifier; only "md5" is known
     * @param sequence the sequence number of otp
     * @param seed the seed, 1 to 16 characters
     * @param otp the 8 bytes of the one-time password
     */
    public ServerGenerator(String algorithm, int sequence, String seed, byte otp[])
    throws NoSuchAlgorithmException
    {
	// Only "md5" is accepted, compared case-sensitively. otp is kept as given, not copied.
	if (!algorithm.equals("md5"))
	    throw new NoSuchAlgorithmException(algorithm);
	this.md = MessageDigest.getInstance("MD5");
	this.algorithm = algorithm;
	this.sequence = sequence;
	this.seed = seed;
	this.otp = otp;
    }

    public static ServerGenerator read(DataInput in)
    throws IOException, NoSuchAlgorithmException
    {
	String algorithm = readFixed(in, ALGORITHM_LENGTH);
	int sequence = in.readInt();
	String seed = readFixed(in, SEED_LENGTH);
	byte otp[] = new byte[OTP_LENGTH];
	in.readFully(otp);
	return new ServerGenerator(algorithm, sequence, seed, otp);
    }

    public void write(DataOutput out) throws IOException {
	writeFixed(out, algorithm, ALGORITHM_LENGTH);
	out.writeInt(sequence);
	writeFixed(out, seed, SEED_LENGTH);
	out.write(otp);
    }

    private static String readFixed(DataInput in, int length) throws IOException {
	int n = in.readUnsignedByte();
	byte b[] = new byte[length];
	in.readFully(b);
	// Only the first n bytes are text, and the rest is padding. ISO-8859-1 maps each byte to one
	// char, matching the single bytes writeFixed writes.
	return new String(b, 0, n, "ISO-8859-1");
    }

    private static void writeFixed(DataOutput out, String s, int length) throws IOException {
	out.writeByte(s.length());
	for (int i = 0; i < length; i++)
	    out.writeByte((i < s.length()) ? s.charAt(i) : 0);
    }

    public Object clone() {
	try {
	    ServerGenerator g = (ServerGenerator) super.clone();
	    // otp and md are copied, so validateResponse on the clone does not change this object.
	    g.otp = (byte[]) otp.clone();
	    g.md = (MessageDigest) md.clone();
	    return g;
	} catch (CloneNotSupportedException e) {
	    throw new InternalError(e.toString());
	}
    }

    /**
     * True while a password of a lower sequence number is left to ask for.
     */
    public boolean isEnabled() {
	// At sequence 1 the challenge would ask for sequence 0.
	return sequence > 1;
    }

    public String getChallenge() {
	return "otp-" + algorithm + " " + (sequence - 1) + " " + seed;
    }

    /**
     * Checks the response to the current challenge; if it is right, it
     * becomes the stored password and the sequence number goes down by one.
     */
    public boolean validateResponse(String response) {
	byte key[] = decodeHex(response);
	if (key == null)
	    return false;

	// digest() resets md, so each call hashes only key.
	byte digest[] = md.digest(key);
	byte folded[] = new byte[OTP_LENGTH];
	for (int i = 0; i < OTP_LENGTH; i++)
	    folded[i] = (byte) (digest[i] ^ digest[i + OTP_LENGTH]);

	if (!MessageDigest.isEqual(folded, otp))
	    return false;
	// The accepted response becomes the value the next response must hash to.
	otp = key;
	sequence--;
	return true;
    }

    /**
     * Returns the 8 bytes of 16 hex digits, or null if the text is not that.
     */
    private static byte[] decodeHex(String s) {
	byte key[] = new byte[OTP_LENGTH];
	int n = 0;
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (Character.isWhitespace(c))
		continue;
	    int d = Character.digit(c, 16);
	    // More than 16 digits are rejected at once, and fewer are rejected after the loop.
	    if (d < 0 || n == 2 * OTP_LENGTH)
		return null;
	    // Each pair of digits fills one byte, high digit first: "a3" gives 0xa3.
	    key[n / 2] = (byte) ((key[n / 2] << 4) | d);
	    n++;
	}
	return (n == 2 * OTP_LENGTH) ? key : null;
    }
}
