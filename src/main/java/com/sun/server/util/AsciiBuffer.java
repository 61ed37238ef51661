package com.sun.server.util;

import sun.servlet.http.MessageBytes;

/**
 * A class for manipulating ASCII bytes. This is specialized for
 * processing HTTP request/response headers. For performance, it 
 * has the following assumptions:
 * 
 * <OL>
 * <LI> The bulk of the text is in the data member <code>buff</code>.
 *      <code>buff</code> might hold more text than there is in fact,
 *      <code>length</code> holds the current length of the valid text.
 * <LI> All processing happens without changing the data so the 
 *      buffer can be reused.
 * </OL>
*/

public class AsciiBuffer extends ByteBuffer {
    // For ASCII characters, they carry over to byte.
    private final static byte[] toUpper = new byte[256];
    private final static byte[] toLower = new byte[256];
    private final static boolean[] isAlpha = new boolean[256];
    private final static boolean[] isUpper = new boolean[256];
    private final static boolean[] isLower = new boolean[256];
    private final static boolean[] isWhite = new boolean[256];
    private final static boolean[] isDigit = new boolean[256];
    static {
	// init toupper
	for (int i = 0; i < 256; i++) {
	    // Every byte first maps to itself, so only the letters set below change.
	    toUpper[i] = (byte)i; toLower[i] = (byte)i;
	}
	// to upper
	for (int lc = 'a'; lc <= 'z'; lc++) {
	    int uc = lc + 'A' - 'a';
	    // Only ASCII a-z and A-Z are mapped; bytes 128-255 keep their own value.
	    toUpper[lc] = (byte)uc; toLower[uc] = (byte)lc;
	    isAlpha[lc] = true; isAlpha[uc] = true;
	    isLower[lc] = true; isUpper[uc] = true;
	}
	isWhite[' '] = isWhite['\t'] = isWhite['\r'] = isWhite['\n'] = true;
	// Backspace and form feed also count as white space here.
	isWhite['\f'] = isWhite['\b'] = true;
	for (int i = '0'; i <= '9'; i++)
	    isDigit[i] = true;
    }

    /** 
     * Constructor.
     * Creates a buffer of the given size.
     */
    public AsciiBuffer(int nSize) {
	super(nSize);
    }

    public AsciiBuffer() {
    }
    
    public AsciiBuffer(String value) {
    	super(value);
    }
    
    public AsciiBuffer(byte[] value) {
	super(value);
    }
    
    public AsciiBuffer(MessageBytes value) {
    	super(value);
    }
    
    /** 
     * Return the start of the next line. Return -1 if there is none.
     * \r\n, \r, or \n will end the line.
     */
    public int nextLine (int cordp) {
	byte ar[] = buff; int ln = length;
	// cordp must be below length. Example: for "ab\r\ncd", nextLine(0) returns 4. A line end that
	// is the last valid byte gives -1.
	while (ar[cordp] != '\n' && ar[cordp] != '\r') 
	    if (++cordp >= ln)
		return -1;
	cordp++;
	if (cordp == ln)
	    return -1;
	else if (ar[cordp] == '\n' && ar[cordp - 1] == '\r')
	    cordp++;
	if (cordp == ln)
	    return -1;
	else
	    return cordp;
    }

    /**
     * Return the start of the next word. Returns -1 if there is no
     * next word.
     */
    public int nextWord (int cordp) {
	byte ar[] = buff; int ln = length; boolean isWh[] = isWhite;
	// Indexes the table with the signed byte and no 0xff mask, so the text must be 7-bit ASCII. A
	// word that runs to the last byte gives -1. Example: "ab cd" from 0 returns 3.
	while (!isWh[ar[cordp]])
	    if (cordp == ln - 1)
		return -1;
	    else
		cordp++;
	while (isWh[ar[cordp]])
	    if (cordp == ln - 1)
		return -1;
	    else
		cordp++;
	return cordp;
    }

    /**
     * Return the position of the first white space after this word.
     * Does not change internal state. Returns -1 if there's no end to
     * this word.
     */
    public int endOfWord (int cordp) {
	byte ar[] = buff; int ln = length; boolean isWh[] = isWhite;
	// Returns -1 when the word runs to the last valid byte with no white space after it.
	while (!isWh[ar[cordp]])
	    if (cordp == ln - 1)
		return -1;
	    else
		cordp += 1;
	return cordp;
    }

    /**
     * Does the buffer start with this argument. The equality
     * is done with no case and the sense of equality is "shorter
     * buffers start with themselves".
     *
     * @param b an <code>AsciiBuffer
     * @param cordp a <code>int
     * @return <code>true if this buffer starts with <code>b 
     */
    public boolean startsWithIgnoreCase (AsciiBuffer b, int cordp) {
	byte ar[] = buff; byte arb[] = b.buff; byte toL[] = toLower;
	if (ar == null)
	    return false;
	else if (cordp < 0)
	    return false;
	else {
	    // Compares from the end of b backwards. The caller must keep cordp + b.length() within
	    // this buffer's array, because nothing here checks it.
	    for (int i = b.length() - 1, j = i + cordp; i >= 0; i--, j--) {
		if (toL[arb[i]] != toL[ar[j]])
		    return false;
	    }
	    return true;
	}
    }

    /**
     * Parse an integer from this ByteBuffer.
     *
     * @param cordp    the starting position for the integer
     * @param length   the number of bytes to parse
     * @return the parsed integer
     * @exception NumberFormatException if the bytes are not a valid integer.
     */
    public int parseInt (int cordp, int length) throws NumberFormatException {
	byte[] ar = buff;
	byte b;
	// No sign is accepted and overflow is not detected: more than ten digits wrap around. Example:
	// "123" with length 3 gives 1*100 + 2*10 + 3 = 123.
	if (ar == null || length <= 0 || !isDigit[b = ar[cordp++]])
	    throw new NumberFormatException ();
	int k = b - '0';
	while (--length > 0) {
	    if (!isDigit[b = ar[cordp++]])
		throw new NumberFormatException ();
	    k = 10 * k + b - '0';
	}
	return k;
    }

    /**
     * Parse an integer from this ByteBuffer. The integer is assumed
     * to have no extra character at either ends. 
     *
     * @param cordp the starting position for the integer.
     * @return the parsed integer
     * @exception NumberFormatException if the bytes are not a valid integer.
     */
    public int parseInt (int cordp) throws NumberFormatException {
	byte[] ar = buff;
	byte b;
	// Stops at the first non-digit, so a non-digit must follow the number inside the array.
	// Reading does not stop at length.
	if (ar == null || !isDigit(b = ar[cordp++]))
	    throw new NumberFormatException ();
	int k = b - '0';
	while (isDigit(b = ar[cordp++])) {
	    k = 10 * k + b - '0';
	}
	return k;
    }

    public static int toUpper (int b) {
	// & 0xff turns negative bytes into 128-255 so any int indexes the table, and the result is
	// always 0-255.
	return toUpper[b & 0xff] & 0xff;
    }
    public static int toLower (int b) {
	return toLower[b & 0xff] & 0xff;
    }
    public static boolean isAlpha (int b) {
	return isAlpha[b & 0xff];
    }
    public static boolean isUpper (int b) {
	return isUpper[b & 0xff];
    }
    public static boolean isLower (int b) {
	return isLower[b & 0xff];
    }
    public static boolean isWhite (int b) {
	return isWhite[b & 0xff];
    }
    public static boolean isDigit (int b) {
	return isDigit[b & 0xff];
    }

    /**
     * Parse an integer from a byte array. The array is interpreted as
     * an ASCII-8. The bytes are assumed to be consecutive from 
     * <code>offset and ending with <code>length.
     *
     * @param b the byte array to parse
     * @param offset    the starting position for the integer
     * @param length   the number of bytes to parse
     * @return the parsed integer
     * @exception NumberFormatException if the bytes are not a valid integer.
     */
    public static int parseInt (byte[] b, int offset, int length) 
	throws NumberFormatException {

	if (b == null || length <= 0 || !isDigit(b[offset++]))
	    throw new NumberFormatException ();
	// offset was already advanced by the check above, hence offset - 1.
	int k = (int) b[offset - 1] - '0';
	while (--length > 0) {
	    if (!isDigit(b[offset++]))
		throw new NumberFormatException ();
	    else
		k = 10 * k + (int) b[offset - 1] - '0';
	}
	return k;
    }

    /**
     * Returns the string created from the internal buffer.
     */
    public String toString () {
	// With hibyte 0, each byte becomes the char with the same low 8 bits, and no charset is used.
	return new String (buff, 0, 0, length);
    }

    public byte[] getToLower() {
	// Returns the shared static table itself. Writing to it changes case mapping for every
	// instance.
	return toLower;
    }

    public void append (AsciiBuffer data) {
	// ByteBuffer.append takes (bytes, length, offset), so this appends data.length bytes from
	// index 0.
	append (data.buff, 0, data.length);
    }
}
