/*
 * Stand-in for the Servlet API 2.0 class javax.servlet.http.HttpUtils, written from the
 * project's callers.
 */
package javax.servlet.http;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Helpers for servlets: parsing a query string and rebuilding the URL a
 * request was sent to.
 */
public class HttpUtils {

    public HttpUtils() {
    }

    /**
     * Parses a query string such as "a=1&b=x+y&a=2" into a Hashtable from
     * each name to a String[] of its values, in the order given; '+' and
     * "%xx" are decoded in names and values.
     *
     * @exception IllegalArgumentException if the string is null, a pair
     *		has no '=', or a "%xx" escape is malformed
     */
    public static Hashtable parseQueryString(String s) {
	if (s == null) {
	    throw new IllegalArgumentException();
	}
	Hashtable ht = new Hashtable();
	StringTokenizer st = new StringTokenizer(s, "&");
	while (st.hasMoreTokens()) {
	    String pair = st.nextToken();
	    int pos = pair.indexOf('=');
	    if (pos == -1) {
		throw new IllegalArgumentException();
	    }
	    String key = decode(pair.substring(0, pos));
	    String val = decode(pair.substring(pos + 1));
	    String[] values;
	    String[] old = (String[]) ht.get(key);
	    if (old == null) {
		values = new String[1];
	    } else {
		values = new String[old.length + 1];
		System.arraycopy(old, 0, values, 0, old.length);
	    }
	    values[values.length - 1] = val;
	    ht.put(key, values);
	}
	return ht;
    }

    /*
     * Turns '+' into a space and "%xx" into the char with that code.
     */
    private static String decode(String s) {
	StringBuffer sb = new StringBuffer();
	int len = s.length();
	for (int i = 0; i < len; i++) {
	    char c = s.charAt(i);
	    if (c == '+') {
		sb.append(' ');
	    } else if (c == '%') {
		int hi = (i + 2 < len) ? Character.digit(s.charAt(i + 1), 16) : -1;
		int lo = (i + 2 < len) ? Character.digit(s.charAt(i + 2), 16) : -1;
		if (hi < 0 || lo < 0) {
		    throw new IllegalArgumentException();
		}
		sb.append((char) (hi * 16 + lo));
		i += 2;
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Returns "scheme://host[:port]" followed by the request URI, without
     * the query string; the port is left out when it is the scheme's
     * default (80 for http, 443 for https).
     */
    public static StringBuffer getRequestURL(HttpServletRequest req) {
	StringBuffer url = new StringBuffer();
	String scheme = req.getScheme();
	int port = req.getServerPort();

	url.append(scheme);
	url.append("://");
	url.append(req.getServerName());
	// A scheme other than http or https gets its port appended here; the real class appends a port
	// only for http not on 80 or https not on 443.
	if (!(scheme.equals("http") && port == 80)
	    && !(scheme.equals("https") && port == 443)) {
	    url.append(':');
	    url.append(port);
	}
	url.append(req.getRequestURI());
	return url;
    }
}
