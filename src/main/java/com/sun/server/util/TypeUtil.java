package com.sun.server.util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers for converting between strings, string arrays and
 * numbers, and for checking class relationships.
 */
public class TypeUtil {

    private TypeUtil() {
    }

    /**
     * Splits a string at any of the delimiter characters. Empty pieces
     * are dropped, so "a,,b" gives {"a", "b"} and "" gives an empty array.
     * @param s the string to split, may be null
     * @param delims the delimiter characters
     * @return the pieces, or null if s is null
     */
    public static String[] stringToArray(String s, String delims) {
	if (s == null) {
	    return null;
	}
	// Runs of delimiters count as one, which is what drops the empty pieces.
	StringTokenizer st = new StringTokenizer(s, delims);
	// countTokens sizes the array before any token is taken.
	String result[] = new String[st.countTokens()];
	for (int i = 0; i < result.length; i++) {
	    result[i] = st.nextToken();
	}
	return result;
    }

    /**
     * Joins the strings with the separator between them, for example
     * {"a", "b"} and "," give "a,b".
     * @return the joined string, or null if the array is null
     */
    public static String arrayToString(String a[], String sep) {
	if (a == null) {
	    return null;
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < a.length; i++) {
	    if (i > 0) {
		sb.append(sep);
	    }
	    sb.append(a[i]);
	}
	return sb.toString();
    }

    /**
     * Tells whether c is the class base or extends it, directly or
     * through its superclasses.
     */
    public static boolean isSubclassOf(Class c, Class base) {
	// Only superclasses are walked, so an interface base gives false; a null c also gives false.
	for (; c != null; c = c.getSuperclass()) {
	    if (c == base) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Writes the decimal digits of v, with a leading '-' if negative,
     * as ASCII bytes into buf starting at off. A buffer that is too
     * small gives an ArrayIndexOutOfBoundsException.
     * @return the number of bytes written
     */
    public static int intGetBytes(int v, byte buf[], int off) {
	// The value is widened to long so that negating Integer.MIN_VALUE cannot overflow; -2147483648
	// writes 11 bytes.
	long n = v;
	int len = 0;
	if (n < 0) {
	    buf[off + len++] = (byte)'-';
	    n = -n;
	}
	int digits = 1;
	// Counts the digits first, for example 3 for 305, so the backward fill knows where to start.
	for (long t = n; t >= 10; t /= 10) {
	    digits++;
	}
	// Digits are filled in from the last one backwards.
	for (int i = digits - 1; i >= 0; i--) {
	    buf[off + len + i] = (byte)('0' + (int)(n % 10));
	    n /= 10;
	}
	// For example, -42 writes "-42" and returns 3.
	return len + digits;
    }

    /**
     * Breaks text into lines of at most width characters, breaking at
     * spaces and at newlines. A word longer than width gets a line of
     * its own. The result has at least one line.
     */
    public static String[] wordWrap(String text, int width) {
	Vector lines = new Vector();
	if (text == null) {
	    text = "";
	}
	// Newlines come back as tokens so that blank lines can be seen.
	StringTokenizer paragraphs = new StringTokenizer(text, "\n", true);
	// True at the start, so text starting with a newline begins with an empty line.
	boolean lastWasBreak = true;
	while (paragraphs.hasMoreTokens()) {
	    String p = paragraphs.nextToken();
	    if (p.equals("\n")) {
		// Two newlines in a row give an empty line.
		if (lastWasBreak) {
		    lines.addElement("");
		}
		lastWasBreak = true;
		continue;
	    }
	    lastWasBreak = false;
	    StringBuffer line = new StringBuffer();
	    StringTokenizer words = new StringTokenizer(p, " \t\r");
	    while (words.hasMoreTokens()) {
		String word = words.nextToken();
		// The 1 is the separating space. A word is always put on an empty line, even when it is
		// longer than width.
		if (line.length() > 0 && line.length() + 1 + word.length() > width) {
		    lines.addElement(line.toString());
		    line.setLength(0);
		}
		if (line.length() > 0) {
		    line.append(' ');
		}
		line.append(word);
	    }
	    // A piece of nothing but spaces still gives an empty line. A trailing newline adds no
	    // line.
	    lines.addElement(line.toString());
	}
	// Null or empty text gives one empty line.
	if (lines.size() == 0) {
	    lines.addElement("");
	}
	String result[] = new String[lines.size()];
	lines.copyInto(result);
	return result;
    }
}
