package sun.servlet.http;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The directives of a Cache-Control header, such as
 * "no-cache, max-age=60".  Directive names are matched without regard to
 * case; a value may be quoted.
 */
public class CacheControlHeader {

    // Directive name, in lower case, to its value ("" for none)
    private Hashtable directives = new Hashtable();

    /**
     * Parses the given header value.
     */
    public CacheControlHeader(String value) {
	// "no-cache, max-age=\"60\"" gives no-cache to "" and max-age to "60".
	StringTokenizer st = new StringTokenizer(value, ",");
	while (st.hasMoreTokens()) {
	    String directive = st.nextToken().trim();
	    String arg = "";
	    int eq = directive.indexOf('=');
	    if (eq != -1) {
		arg = directive.substring(eq + 1).trim();
		directive = directive.substring(0, eq).trim();
		// The quotes are removed only when the value starts and ends with one; a lone quote stays.
		if (arg.length() >= 2 && arg.charAt(0) == '"'
		    && arg.charAt(arg.length() - 1) == '"')
		    arg = arg.substring(1, arg.length() - 1);
	    }
	    // Empty pieces, as from ",," or a trailing comma, are skipped.
	    if (directive.length() > 0)
		directives.put(directive.toLowerCase(), arg);
	}
    }

    /**
     * Returns true if the header has the named directive.
     */
    public boolean isDirectiveSet(String name) {
	// A directive without a value maps to "", not null, so it still counts as set.
	return directives.get(name.toLowerCase()) != null;
    }

    /**
     * Returns the value of the named directive as an integer, such as the
     * seconds of max-age, or -1 if it is not set or not a number.
     */
    public int getIntDirective(String name) {
	String arg = (String)directives.get(name.toLowerCase());
	if (arg == null)
	    return -1;
	try {
	    // "max-age=60" gives 60; a directive without a number gives -1, as if it were absent.
	    return Integer.parseInt(arg);
	} catch (NumberFormatException e) {
	    return -1;
	}
    }
}
