/*
 * Stand-in for the Servlet API 2.0 class javax.servlet.http.Cookie, written from the
 * project's callers.
 */
package javax.servlet.http;

/**
 * A cookie: a name and value with the attributes a Set-Cookie header carries.
 * The name is fixed when the cookie is made.
 */
public class Cookie {

    /** Characters that end an HTTP token. */
    private static final String tspecials = "()<>@,;:\\\"/[]?={} \t";

    private String name;
    private String value;
    private String comment;
    private String domain;
    private int maxAge = -1;
    private String path;
    private boolean secure;
    private int version = 0;

    /**
     * Makes a cookie; the name must be an HTTP token and none of the
     * attribute names (Comment, Discard, Domain, Expires, Max-Age, Path,
     * Secure, Version) nor start with '$'.
     *
     * @exception IllegalArgumentException if the name is not allowed
     */
    public Cookie(String name, String value) {
	if (!isToken(name)
	    || name.equalsIgnoreCase("Comment")
	    || name.equalsIgnoreCase("Discard")
	    || name.equalsIgnoreCase("Domain")
	    || name.equalsIgnoreCase("Expires")
	    || name.equalsIgnoreCase("Max-Age")
	    || name.equalsIgnoreCase("Path")
	    || name.equalsIgnoreCase("Secure")
	    || name.equalsIgnoreCase("Version")
	    || name.startsWith("$")) {
	    throw new IllegalArgumentException("Cookie name \"" + name + "\" is not allowed");
	}
	this.name = name;
	this.value = value;
    }

    /*
     * A token is one or more printable ASCII characters, none of them a
     * separator.
     */
    private static boolean isToken(String s) {
	if (s == null || s.length() == 0) {
	    return false;
	}
	int len = s.length();
	for (int i = 0; i < len; i++) {
	    char c = s.charAt(i);
	    if (c <= 0x20 || c >= 0x7f || tspecials.indexOf(c) != -1) {
		return false;
	    }
	}
	return true;
    }

    public String getName() {
	return name;
    }

    public void setValue(String value) {
	this.value = value;
    }

    public String getValue() {
	return value;
    }

    public void setComment(String comment) {
	this.comment = comment;
    }

    public String getComment() {
	return comment;
    }

    public void setDomain(String domain) {
	this.domain = domain;
    }

    public String getDomain() {
	return domain;
    }

    /**
     * Seconds the cookie lives; a negative value (the default) means until
     * the browser exits, zero deletes it.
     */
    public void setMaxAge(int maxAge) {
	this.maxAge = maxAge;
    }

    public int getMaxAge() {
	return maxAge;
    }

    public void setPath(String path) {
	this.path = path;
    }

    public String getPath() {
	return path;
    }

    /**
     * True if the cookie may be sent only over a secure connection.
     */
    public void setSecure(boolean secure) {
	this.secure = secure;
    }

    public boolean getSecure() {
	return secure;
    }

    /**
     * 0 for the original Netscape format (the default), 1 for RFC 2109.
     */
    public void setVersion(int version) {
	this.version = version;
    }

    public int getVersion() {
	return version;
    }
}
