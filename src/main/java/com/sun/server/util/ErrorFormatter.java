/*
 * Builds and prints diagnostic lines on standard error, joining an optional prefix, an optional
 * label and the text.
 */
package com.sun.server.util;

class ErrorFormatter
{
	private static StringBuffer sb = new StringBuffer();

	private static String lineSep =
		System.getProperty("line.separator");

    protected static String messagePrefix = "JavaServer";

	static synchronized String formatMessage(String s,
		String s1, String s2)
	{
		// The one static buffer is reused, hence the synchronization. Example: JavaServer, ERROR
		// and disk full give JavaServer ERROR: disk full; with both nulls only the text remains.
		sb.setLength(0);

		if (s != null) {
            sb.append(s);
            if (s1 != null)
                sb.append(" ");
        }
		if (s1 != null)
			sb.append(s1);
		if (s != null || s1 != null)
			sb.append(": ");
		sb.append(s2);

		return (sb.toString());
	}

	static void printMessage(String s, String s1)
	{
		System.err.print(formatMessage(messagePrefix, s, s1) + lineSep);
	}

	static void printMessage(String s)
	{
		System.err.print(s + lineSep);
	}
}
