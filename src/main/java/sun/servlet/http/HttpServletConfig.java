package sun.servlet.http;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The ServletConfig the servlet runner gives a servlet. The init
 * parameters come from a string "k1=v1,k2=v2": it is split on commas and
 * each token at its first '=', keys and values are trimmed, tokens
 * without '=' are skipped. A null string means no parameters.
 */
public class HttpServletConfig implements ServletConfig {

    // The servlet context
    protected ServletContext context;

    // Init parameter name to value
    protected Hashtable params = new Hashtable();

    public HttpServletConfig(ServletContext context, String initArgs) {
	this.context = context;
	if (initArgs != null) {
	    StringTokenizer t = new StringTokenizer(initArgs, ",");
	    while (t.hasMoreTokens()) {
		String token = t.nextToken();
		int eq = token.indexOf('=');
		// Only the first '=' splits a token, so "a = 1,b=x=y,c" gives a as 1 and b as x=y, and
		// skips c. A later duplicate key replaces an earlier one.
		if (eq != -1) {
		    params.put(token.substring(0, eq).trim(), 
			       token.substring(eq + 1).trim());
		}
	    }
	}
    }

    public ServletContext getServletContext() {
	return context;
    }

    public String getInitParameter(String name) {
	return (String)params.get(name);
    }

    public Enumeration getInitParameterNames() {
	return params.keys();
    }
}
