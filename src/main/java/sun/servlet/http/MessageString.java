package sun.servlet.http;

/**
 * A MessageBytes made from a String, for a value that was computed rather
 * than read, such as a request path with a part removed.  The bytes are the
 * low eight bits of the characters; toString() returns the String itself.
 */
public class MessageString extends MessageBytes {

    private String value;

    /**
     * Creates a MessageString holding the given String.
     */
    public MessageString(String value) {
	this.value = value;
	int len = value.length();
	byte[] b = new byte[len];
	// Characters above 0xFF lose their high byte here, while toString() still returns them whole.
	value.getBytes(0, len, b, 0);
	setBytes(b, 0, len);
    }

    /**
     * Returns the String this was made from.
     */
    public String toString() {
	return value;
    }
}
