package sun.servlet.http;

/**
 * A part of a message held as bytes: a view of length bytes starting at
 * offset in a byte array, such as the request line or the path inside the
 * buffer a request was read into.  No bytes are copied when a view is set;
 * the array is shared with whoever set it.  The bytes are taken as
 * ISO-8859-1 characters when a String is made of them.
 */
public class MessageBytes {

    // The array the bytes are in, null while no bytes are set
    private byte[] bytes;

    // Start of the bytes in the array
    private int offset;

    // Number of bytes
    private int length;

    /**
     * Creates a MessageBytes with no bytes set.
     */
    public MessageBytes() {
    }

    /**
     * Sets the bytes to the len bytes starting at off in b.  The array is
     * used as it is, not copied.
     */
    public void setBytes(byte[] b, int off, int len) {
	bytes = b;
	offset = off;
	length = len;
    }

    /**
     * Returns the array holding the bytes; they start at getOffset().
     */
    public byte[] getBytes() {
	return bytes;
    }

    /**
     * Copies the bytes into dst starting at off.
     * @return the number of bytes copied
     */
    public int getBytes(byte[] dst, int off) {
	// Throws NullPointerException while no bytes are set. dst must have room for getLength() bytes
	// starting at off.
	System.arraycopy(bytes, offset, dst, off, length);
	return length;
    }

    /**
     * Returns the start of the bytes in the array.
     */
    public int getOffset() {
	return offset;
    }

    /**
     * Returns the number of bytes.
     */
    public int getLength() {
	return length;
    }

    /**
     * Returns the number of bytes, as getLength() does.
     */
    public int length() {
	return length;
    }

    /**
     * Returns true if bytes have been set.
     */
    public boolean isSet() {
	// An empty view, length 0 on some array, counts as set. Only reset(), or never setting, leaves
	// it unset.
	return bytes != null;
    }

    /**
     * Clears the bytes, leaving nothing set.
     */
    public void reset() {
	bytes = null;
	offset = 0;
	length = 0;
    }

    /**
     * Returns the bytes as a String of ISO-8859-1 characters, or null if no
     * bytes are set.
     */
    public String toString() {
	if (bytes == null)
	    return null;
	// The constructor taking a high byte of 0 makes each byte the char of the same value, so byte
	// 0xE9 becomes U+00E9.
	return new String(bytes, 0, offset, length);
    }
}
