package sun.servlet.http;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The header fields of a request or a response, kept in the order they were
 * added.  Names are matched without regard to case.  A name may occur more
 * than once (several Set-Cookie fields, for example); putHeader replaces all
 * fields of a name, appendHeader adds one more.
 */
public class MimeHeaders {

    // Names and values, one pair per field, in order
    private Vector names = new Vector();
    /**
     * The two vectors always have the same length. Entry i of each makes up one field.
     */
    private Vector values = new Vector();

    /**
     * Creates an empty header list.
     */
    public MimeHeaders() {
    }

    /**
     * Returns the value of the first field with the given name, or null if
     * there is none.
     */
    public String getHeader(String name) {
	int i = indexOf(name, 0);
	return (i == -1) ? null : (String)values.elementAt(i);
    }

    /**
     * Sets the field of the given name to value, replacing every field of
     * that name.  A null value only removes them.
     */
    public void putHeader(String name, String value) {
	// Removing first means a differently cased name, such as content-type, is replaced rather than
	// kept beside the new field.
	removeHeader(name);
	if (value != null)
	    appendHeader(name, value);
    }

    /**
     * Sets the field of the given name to an integer value.
     */
    public void putIntHeader(String name, int value) {
	putHeader(name, Integer.toString(value));
    }

    /**
     * Sets the field of the given name to the current time, as an HTTP date.
     */
    public void putDateHeader(String name) {
	putHeader(name, new HttpDate().toString());
    }

    /**
     * Removes every field.
     */
    public void clear() {
	names.removeAllElements();
	values.removeAllElements();
    }

    /**
     * Prints every field as "name: value", one a line.
     */
    public void dump(PrintStream out) {
	for (int i = 0; i < names.size(); i++)
	    out.println(names.elementAt(i) + ": " + values.elementAt(i));
    }

    /**
     * Writes every field as "Name: value" followed by CRLF into buf,
     * starting at off.  Each character is written as its low eight bits.
     * @return the number of bytes written
     * @exception ArrayIndexOutOfBoundsException if buf is too small; the
     * caller then tries again with a larger buffer
     */
    public int getAll(byte[] buf, int off) {
	// Each field takes name length + value length + 4 bytes: "Server: x" takes 6 + 1 + 4 = 11. On
	// overflow, part of buf is already written.
	int start = off;
	for (int i = 0; i < names.size(); i++) {
	    off = putString(buf, off, (String)names.elementAt(i));
	    buf[off++] = ':';
	    buf[off++] = ' ';
	    off = putString(buf, off, (String)values.elementAt(i));
	    buf[off++] = '\r';
	    buf[off++] = '\n';
	}
	return off - start;
    }

    private static int putString(byte[] buf, int off, String s) {
	int len = s.length();
	for (int i = 0; i < len; i++)
	    buf[off++] = (byte)s.charAt(i);
	return off;
    }

    /**
     * Adds a field, keeping any fields of the same name.
     */
    void appendHeader(String name, String value) {
	names.addElement(name);
	values.addElement(value);
    }

    /**
     * Removes every field of the given name.
     */
    void removeHeader(String name) {
	int i;
	// Each pass searches again from the start, since a removal shifts the later fields down.
	while ((i = indexOf(name, 0)) != -1) {
	    names.removeElementAt(i);
	    values.removeElementAt(i);
	}
    }

    /**
     * Returns true if there is a field of the given name.
     */
    boolean containsHeader(String name) {
	return indexOf(name, 0) != -1;
    }

    /**
     * Returns the names of the fields, each name once.
     */
    Enumeration names() {
	Vector v = new Vector();
	for (int i = 0; i < names.size(); i++) {
	    String name = (String)names.elementAt(i);
	    // A name counts only at its first occurrence, compared without case. Set-Cookie and
	    // set-cookie therefore give one entry, spelled as first added.
	    if (indexOf(name, 0) == i)
		v.addElement(name);
	}
	return v.elements();
    }

    /**
     * Returns a copy holding the same fields; changes to either leave the
     * other as it is.
     */
    MimeHeaders copy() {
	MimeHeaders h = new MimeHeaders();
	// A shallow clone suffices, since the elements are Strings, which cannot change.
	h.names = (Vector)names.clone();
	h.values = (Vector)values.clone();
	return h;
    }

    // Index of the first field named name at or after from, or -1
    private int indexOf(String name, int from) {
	for (int i = from; i < names.size(); i++) {
	    if (name.equalsIgnoreCase((String)names.elementAt(i)))
		return i;
	}
	return -1;
    }
}
