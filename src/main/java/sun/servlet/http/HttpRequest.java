package sun.servlet.http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import sun.servlet.ServletConnection;

/**
 * An HTTP request read from a connection.  One instance serves the
 * requests of a connection one after another: init() ties it to the
 * connection and each next() reads the request line and the headers of
 * the next request (HTTP/0.9, 1.0 or 1.1).  The body is left in the input
 * stream, limited to its Content-Length; finish() skips what the servlet
 * did not read.
 * <p>
 * Parameters come from the query string and, for a POST of
 * application/x-www-form-urlencoded data, from the body; they are parsed
 * when first asked for.  The request path is the path of the request URI,
 * without the query and with %xx escapes decoded; the request URI is
 * returned as it was sent, up to the query.  Sessions are kept in a
 * SessionContextImpl and tracked with a cookie.
 */
public class HttpRequest implements HttpServletRequest, Cloneable {

    // Name of the cookie that carries the session id
    private static final String SESSION_COOKIE = "sessionid";

    /**
     * The stream the body is read from.
     */
    protected HttpInputStream in = new HttpInputStream();

    /**
     * The header fields of the request.
     */
    protected MimeHeaders headers = new MimeHeaders();

    /**
     * The parameters, name to String[], or null until they are parsed.
     */
    protected Dictionary params;

    /**
     * The session id the request names, once looked up.
     */
    protected String requestedSessionID;

    // The connection and its (buffered) stream
    private ServletConnection con;
    /**
     * Request lines and body are read through this one buffered stream, so bytes buffered past the
     * headers are still there for the body.
     */
    private InputStream connIn;

    // Buffer lines are read into
    private byte[] lineBuf = new byte[256];

    // Bytes of the request read so far by next()
    private int totalBytes;

    // The parts of the request line
    private MessageBytes requestLine;
    private MessageBytes requestPath;
    private String method;
    private String requestURI;
    private String queryString;
    private String protocol;
    private int majorVersion;
    private int minorVersion;
    private boolean fullRequest;
    private boolean proxyRequest;
    private boolean keepAlive;

    private String pathInfo;
    private String servletPath;
    private String scheme;
    private String remoteUser;
    private String authType;
    private boolean filterRequest;

    // Dictionaries getAttribute looks in
    private Vector attributes;

    // The cookies of the request, once parsed
    private Cookie[] cookies;
    private boolean cookiesParsed;

    // Session tracking
    private SessionContextImpl sessionContext;
    private HttpResponse response;
    private HttpSessionImpl session;

    /**
     * Creates a request; init ties it to a connection.
     */
    public HttpRequest() {
	clear();
    }

    /**
     * Ties the request to a connection: requests are read from its stream.
     * The scheme and the attribute dictionaries of the previous connection
     * are dropped.
     */
    public void init(ServletConnection con) throws IOException {
	this.con = con;
	// readLine() reads a byte at a time, so the connection stream is buffered once per connection.
	connIn = new BufferedInputStream(con.getInputStream());
	in.init(connIn);
	// clear() leaves the scheme and the attribute dictionaries alone, so they last through all
	// requests of a connection and are reset only here.
	scheme = null;
	attributes = null;
	clear();
    }

    /**
     * Returns the connection the request came on.
     */
    public ServletConnection getConnection() {
	return con;
    }

    /**
     * Reads the next request from the connection: the request line and,
     * unless it is an HTTP/0.9 request, the headers.  Empty lines before
     * the request line are skipped.
     * @return false if the connection was closed before a request came
     * @exception InvalidRequestException if the request is not valid HTTP
     */
    public boolean next() throws IOException {
	clear();
	// The body limit of the previous request is cleared before lines are read.
	in.init(connIn);

	int n;
	do {
	    // The count restarts for each line, so blank lines before the request line are not counted
	    // and getTotalBytes() stays 0 while waiting.
	    totalBytes = 0;
	    n = readLine();
	    if (n == -1)
		return false;
	} while (n == 0);

	// lineBuf is reused for the header lines, so the request line gets its own copy.
	byte[] line = new byte[n];
	System.arraycopy(lineBuf, 0, line, 0, n);
	requestLine.setBytes(line, 0, n);
	parseRequestLine(line);

	if (fullRequest)
	    readHeaders();

	String connection = getHeader("Connection");
	// HTTP/1.1 and later stay open unless told "close"; HTTP/1.0 only with "keep-alive"; HTTP/0.9
	// never, as clear() set keepAlive false.
	if (majorVersion > 1 || (majorVersion == 1 && minorVersion >= 1))
	    keepAlive = !hasToken(connection, "close");
	else if (fullRequest)
	    keepAlive = hasToken(connection, "keep-alive");

	// A request without a Content-Length has no body
	int length;
	// A Content-Length that is not a number is a bad request rather than an empty body; a missing
	// or negative one limits the body to 0 bytes.
	try {
	    length = getContentLength();
	} catch (NumberFormatException e) {
	    throw new InvalidRequestException("bad Content-Length");
	}
	in.setContentLength(length >= 0 ? length : 0);
	return true;
    }

    /**
     * Clears the state of the current request.
     */
    public void reset() throws IOException {
	clear();
    }

    /**
     * Ends the request: the part of the body the servlet did not read is
     * skipped, so that the next request can be read.
     */
    public void finish() throws IOException {
	// Only a limited body is skipped; with no limit (-1, after setRawInputStream) reading on would
	// run to the end of the stream.
	if (in.getRemaining() > 0) {
	    byte[] b = new byte[1024];
	    while (in.read(b, 0, b.length) != -1)
		;
	}
    }

    // Resets everything of a single request.
    private void clear() {
	headers.clear();
	params = null;
	requestedSessionID = null;
	totalBytes = 0;
	requestLine = new MessageBytes();
	requestPath = new MessageBytes();
	method = null;
	requestURI = null;
	queryString = null;
	protocol = null;
	majorVersion = 0;
	// Major 0 and minor 9 stand for HTTP/0.9 until a request line says otherwise.
	minorVersion = 9;
	fullRequest = false;
	proxyRequest = false;
	keepAlive = false;
	pathInfo = null;
	// The servlet path is "" rather than null until it is set.
	servletPath = "";
	remoteUser = null;
	authType = null;
	filterRequest = false;
	cookies = null;
	cookiesParsed = false;
	// Only the session of the request is dropped; the session context and the response stay set
	// across requests.
	session = null;
    }

    // Reads a line into lineBuf, without its CRLF or LF.  Returns its
    // length, or -1 if the stream ended before anything was read.
    private int readLine() throws IOException {
	int n = 0;
	for (;;) {
	    int c = connIn.read();
	    // A last line cut off by the end of the stream is still returned.
	    if (c == -1) {
		if (n == 0)
		    return -1;
		break;
	    }
	    // The count includes the CR and LF of each line.
	    totalBytes++;
	    if (c == '\n')
		break;
	    // The buffer doubles as needed: 256, 512, 1024 and so on.
	    if (n == lineBuf.length) {
		byte[] b = new byte[n * 2];
		System.arraycopy(lineBuf, 0, b, 0, n);
		lineBuf = b;
	    }
	    lineBuf[n++] = (byte)c;
	}
	// Only one trailing CR is dropped, so CRLF and a bare LF both end a line.
	if (n > 0 && lineBuf[n - 1] == '\r')
	    n--;
	return n;
    }

    // Splits "METHOD URI [HTTP/x.y]" into its parts.
    private void parseRequestLine(byte[] line) throws InvalidRequestException {
	int len = line.length;
	int[] start = new int[3];
	int[] end = new int[3];
	int words = 0;
	int i = 0;
	for (;;) {
	    while (i < len && (line[i] == ' ' || line[i] == '\t'))
		i++;
	    if (i == len)
		break;
	    // A fourth word makes the request line invalid.
	    if (words == 3)
		throw new InvalidRequestException("bad request line");
	    start[words] = i;
	    while (i < len && line[i] != ' ' && line[i] != '\t')
		i++;
	    end[words++] = i;
	}
	if (words < 2)
	    throw new InvalidRequestException("bad request line");

	// This String constructor maps each byte to the char of the same value, so string indexes
	// match byte offsets in line.
	method = new String(line, 0, start[0], end[0] - start[0]);
	requestURI = new String(line, 0, start[1], end[1] - start[1]);

	// Two words make an HTTP/0.9 request: no headers follow.
	if (words == 2) {
	    protocol = "HTTP/0.9";
	    majorVersion = 0;
	    minorVersion = 9;
	    fullRequest = false;
	} else {
	    protocol = new String(line, 0, start[2], end[2] - start[2]);
	    int dot = protocol.indexOf('.');
	    if (!protocol.startsWith("HTTP/") || dot == -1)
		throw new InvalidRequestException("bad protocol " + protocol);
	    try {
		// "HTTP/1.1" has its dot at 6, giving 1 and 1; "HTTP/1.10" gives minor 10, which still
		// counts as 1.1 or later.
		majorVersion = Integer.parseInt(protocol.substring(5, dot));
		minorVersion = Integer.parseInt(protocol.substring(dot + 1));
	    } catch (NumberFormatException e) {
		throw new InvalidRequestException("bad protocol " + protocol);
	    }
	    fullRequest = true;
	}

	// the path ends at the query
	int pathStart = start[1];
	int pathEnd = end[1];
	int q = requestURI.indexOf('?');
	if (q != -1) {
	    queryString = requestURI.substring(q + 1);
	    // q indexes requestURI, whose chars match the bytes from start[1] one to one.
	    pathEnd = pathStart + q;
	}
	int sep = requestURI.indexOf("://");
	proxyRequest = sep > 0 && requestURI.indexOf('/') > sep
	    && (q == -1 || sep < q);
	setPath(line, pathStart, pathEnd - pathStart);
    }

    // Sets the request path to the given bytes, decoding %xx escapes
    // unless the request names an absolute URI for a proxy.
    private void setPath(byte[] b, int off, int len) {
	int end = off + len;
	int i = off;
	while (i < end && b[i] != '%')
	    i++;
	// Without any '%' the bytes are used as they are; the absolute URI of a proxy request is kept
	// escaped.
	if (i == end || proxyRequest) {
	    requestPath.setBytes(b, off, len);
	    return;
	}
	// Decoding only shortens, so len bytes are enough.
	byte[] path = new byte[len];
	int n = 0;
	for (i = off; i < end; i++) {
	    int hi, lo;
	    // A '%' needs two hex digits after it within the path; "%zz" or a "%4" at the end is kept
	    // as it stands.
	    if (b[i] == '%' && i + 2 < end
		&& (hi = Character.digit((char)b[i + 1], 16)) != -1
		&& (lo = Character.digit((char)b[i + 2], 16)) != -1) {
		// "a%20b" becomes "a b" and "%2F" becomes '/'.
		path[n++] = (byte)(hi * 16 + lo);
		i += 2;
	    } else {
		path[n++] = b[i];
	    }
	}
	requestPath.setBytes(path, 0, n);
    }

    // Reads header lines up to the empty line that ends them.  A line
    // starting with a space or tab continues the field before it.
    private void readHeaders() throws IOException {
	String name = null;
	StringBuffer value = null;
	int n;
	// Headers end at the empty line (0) or at the end of the stream (-1).
	while ((n = readLine()) > 0) {
	    // A continuation line is joined to the field before it with one space; before any field it
	    // is read as a field of its own.
	    if ((lineBuf[0] == ' ' || lineBuf[0] == '\t') && name != null) {
		value.append(' ').append(new String(lineBuf, 0, 0, n).trim());
		continue;
	    }
	    // A field is stored only when the next one starts, so its continuation lines are joined
	    // first.
	    if (name != null)
		headers.appendHeader(name, value.toString().trim());
	    int colon = 0;
	    while (colon < n && lineBuf[colon] != ':')
		colon++;
	    // A line without a colon, or with an empty name, makes the request invalid.
	    if (colon == 0 || colon == n)
		throw new InvalidRequestException("bad header line");
	    name = new String(lineBuf, 0, 0, colon).trim();
	    // The value keeps its leading spaces until it is trimmed when stored.
	    value = new StringBuffer(new String(lineBuf, 0, colon + 1, n - colon - 1));
	}
	if (name != null)
	    headers.appendHeader(name, value.toString().trim());
    }

    // True if the comma separated list has the token, in any case.
    private static boolean hasToken(String list, String token) {
	// Without a Connection header, an HTTP/1.1 request is kept alive and an HTTP/1.0 one is not.
	if (list == null)
	    return false;
	StringTokenizer st = new StringTokenizer(list, ",");
	while (st.hasMoreTokens()) {
	    if (st.nextToken().trim().equalsIgnoreCase(token))
		return true;
	}
	return false;
    }

    /**
     * Returns the number of bytes of the request read so far by next();
     * 0 while it is still waiting for a request.
     */
    public int getTotalBytes() {
	return totalBytes;
    }

    /**
     * Returns false for an HTTP/0.9 request, which has no headers.
     */
    public boolean isFullRequest() {
	return fullRequest;
    }

    /**
     * Returns true if the client wants the connection kept open.
     */
    public boolean getKeepAlive() {
	return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
	this.keepAlive = keepAlive;
    }

    /**
     * Returns the major version of the protocol, such as 1 for HTTP/1.0.
     */
    public int getMajorVersion() {
	return majorVersion;
    }

    /**
     * Returns the minor version of the protocol, such as 0 for HTTP/1.0.
     */
    public int getMinorVersion() {
	return minorVersion;
    }

    /**
     * Returns true if the request URI is absolute (http://host/path), as
     * in a request to a proxy.
     */
    public boolean isProxyRequest() {
	return proxyRequest;
    }

    /**
     * Returns the request line as it was sent.
     */
    public MessageBytes getRequestLine() {
	return requestLine;
    }

    /**
     * Returns the path of the request URI, without the query, decoded.
     */
    public MessageBytes getRequestPath() {
	return requestPath;
    }

    /**
     * Replaces the request path.
     */
    public void setRequestPath(String path) {
	requestPath = new MessageString(path);
    }

    public void setPathInfo(String info) {
	pathInfo = info;
    }

    /**
     * Sets the path info to len bytes of info starting at off.
     */
    public void setPathInfo(byte[] info, int off, int len) {
	// Each byte becomes the char of the same value.
	pathInfo = new String(info, 0, off, len);
    }

    public void setServletPath(String path) {
	servletPath = path;
    }

    void setQueryString(String query) {
	queryString = query;
    }

    /**
     * Sets a header field of the request, replacing any of that name; a
     * null value removes them.
     */
    public void setHeader(String name, String value) {
	headers.putHeader(name, value);
    }

    /**
     * Sets the parameters, a Dictionary of name to String[].
     */
    public void setParametersDictionary(Dictionary params) {
	this.params = params;
    }

    /**
     * Adds a Dictionary that getAttribute looks in.
     */
    public void addAttributeDictionary(Dictionary d) {
	if (attributes == null)
	    attributes = new Vector();
	attributes.addElement(d);
    }

    /**
     * Has the body read from the given stream, to its end.
     */
    public void setRawInputStream(InputStream is) throws IOException {
	// init() clears the length limit, so the body runs to the end of is.
	in.init(is);
    }

    public void setScheme(String scheme) {
	this.scheme = scheme;
    }

    public void setRemoteUser(String user) {
	remoteUser = user;
    }

    public void setAuthType(String type) {
	authType = type;
    }

    /**
     * Returns true for a request made to pass a response through a filter.
     */
    public boolean isFilterRequest() {
	return filterRequest;
    }

    public void setFilterRequest(boolean filterRequest) {
	this.filterRequest = filterRequest;
    }

    /**
     * Prints the request line, the paths and the headers.
     */
    public void dump(PrintStream out) {
	out.println("Request: " + requestLine);
	out.println("Servlet path: " + servletPath);
	out.println("Path info: " + pathInfo);
	out.println("Query: " + getQueryString());
	headers.dump(out);
    }

    /**
     * Returns a copy of the request with its own headers and its own input
     * stream, reading from the same place.
     */
    public Object clone() {
	try {
	    HttpRequest r = (HttpRequest)super.clone();
	    // The copy gets its own headers, body stream and list of attribute dictionaries; the
	    // dictionaries themselves are shared.
	    r.headers = headers.copy();
	    r.in = in.copy();
	    if (attributes != null)
		r.attributes = (Vector)attributes.clone();
	    return r;
	} catch (CloneNotSupportedException e) {
	    // cannot happen, this class is Cloneable
	    return null;
	}
    }

    /**
     * Takes over the request line, connection and session state of
     * another request; headers, parameters and body stay this request's.
     */
    protected void setRequest(HttpRequest r) {
	// Cookies are not taken over and are parsed again from this request's headers, but the session
	// id already looked up is.
	con = r.con;
	requestLine = r.requestLine;
	requestPath = r.requestPath;
	method = r.method;
	requestURI = r.requestURI;
	queryString = r.queryString;
	protocol = r.protocol;
	majorVersion = r.majorVersion;
	minorVersion = r.minorVersion;
	fullRequest = r.fullRequest;
	proxyRequest = r.proxyRequest;
	keepAlive = r.keepAlive;
	pathInfo = r.pathInfo;
	servletPath = r.servletPath;
	scheme = r.scheme;
	remoteUser = r.remoteUser;
	authType = r.authType;
	attributes = r.attributes;
	sessionContext = r.sessionContext;
	response = r.response;
	session = r.session;
	requestedSessionID = r.requestedSessionID;
    }

    //
    // Sessions
    //

    /**
     * Returns true if the client sent cookies, so it takes them.
     */
    public boolean cookiesSupported() {
	return getHeader("Cookie") != null;
    }

    /**
     * Sets the context sessions are kept in.
     */
    public void setSessionContext(SessionContextImpl context) {
	sessionContext = context;
    }

    /**
     * Sets the response the session cookie of a new session goes to.
     */
    public void setResponse(HttpResponse response) {
	this.response = response;
    }

    /**
     * Returns the session the request names or, with create, a new one
     * whose id is sent to the client in a cookie.  Returns null without a
     * session context.
     */
    public HttpSession getSession(boolean create) {
	// A session already found is reused while valid; an invalidated one is dropped and looked up
	// again.
	if (session != null && session.isValid())
	    return session;
	session = null;
	if (sessionContext == null)
	    return null;
	if (isRequestedSessionIdValid()) {
	    // isRequestedSessionIdValid() has just found this id in the context, so the session is not
	    // null.
	    session = (HttpSessionImpl)sessionContext.getSession(getRequestedSessionId());
	    session.access();
	    return session;
	}
	if (!create)
	    return null;
	session = new HttpSessionImpl(sessionContext);
	// Without a response the cookie cannot be set, and the client never learns the new id.
	if (response != null) {
	    Cookie c = new Cookie(SESSION_COOKIE, session.getId());
	    // Path "/" has the cookie sent back for every path on the server.
	    c.setPath("/");
	    response.addCookie(c);
	}
	return session;
    }

    /**
     * Returns the session id in the session cookie, or null.
     */
    public String getRequestedSessionId() {
	// A found id is kept for the request; with several session cookies the last one wins.
	if (requestedSessionID == null) {
	    Cookie[] c = getCookies();
	    if (c != null) {
		for (int i = 0; i < c.length; i++) {
		    if (c[i].getName().equals(SESSION_COOKIE))
			requestedSessionID = c[i].getValue();
		}
	    }
	}
	return requestedSessionID;
    }

    /**
     * Returns true if the session the request names still exists.
     */
    public boolean isRequestedSessionIdValid() {
	String id = getRequestedSessionId();
	return id != null && sessionContext != null
	    && sessionContext.getSession(id) != null;
    }

    public boolean isRequestedSessionIdFromCookie() {
	return getRequestedSessionId() != null;
    }

    /**
     * Returns false: session ids come in cookies only.
     */
    public boolean isRequestedSessionIdFromUrl() {
	return false;
    }

    //
    // HttpServletRequest methods
    //

    public String getMethod() {
	return method;
    }

    /**
     * Returns the request URI as it was sent, without the query; the
     * absolute URI of a proxy request is returned whole, as it names
     * what to fetch.
     */
    public String getRequestURI() {
	// The query is cut off each time from the URI as sent, even if setQueryString() changed the
	// query.
	int q = requestURI.indexOf('?');
	return (q == -1 || proxyRequest) ? requestURI : requestURI.substring(0, q);
    }

    public String getQueryString() {
	return queryString;
    }

    public String getProtocol() {
	return protocol;
    }

    /**
     * Returns the scheme, "http" unless another was set.
     */
    public String getScheme() {
	return (scheme == null) ? "http" : scheme;
    }

    public String getServletPath() {
	return servletPath;
    }

    public String getPathInfo() {
	return pathInfo;
    }

    public String getPathTranslated() {
	return (pathInfo == null) ? null : getRealPath(pathInfo);
    }

    public String getRemoteUser() {
	return remoteUser;
    }

    public String getAuthType() {
	return authType;
    }

    public String getHeader(String name) {
	return headers.getHeader(name);
    }

    public Enumeration getHeaderNames() {
	return headers.names();
    }

    /**
     * Returns the header as an integer, or -1 if there is none.
     * @exception NumberFormatException if it is not an integer
     */
    public int getIntHeader(String name) {
	String value = headers.getHeader(name);
	// The value is trimmed, so " 42 " gives 42.
	return (value == null) ? -1 : Integer.parseInt(value.trim());
    }

    /**
     * Returns the header as a date in milliseconds, or -1 if there is none.
     * @exception IllegalArgumentException if it is not a date
     */
    public long getDateHeader(String name) {
	String value = headers.getHeader(name);
	return (value == null) ? -1 : HttpDate.parse(value);
    }

    /**
     * Returns the cookies of the request, or null if it has none.
     * Attributes ($Version, $Path, $Domain) apply to the cookies they
     * follow; names that cannot be cookie names are skipped.
     */
    public Cookie[] getCookies() {
	// Parsed once per request; a request without cookies stays null without parsing again.
	if (cookiesParsed)
	    return cookies;
	cookiesParsed = true;
	String header = getHeader("Cookie");
	if (header == null)
	    return null;
	Vector v = new Vector();
	Cookie last = null;
	int version = 0;
	// Both ';' and ',' separate cookies, so "a=1; b=2" and "a=1, b=2" each give two.
	StringTokenizer st = new StringTokenizer(header, ";,");
	while (st.hasMoreTokens()) {
	    String token = st.nextToken().trim();
	    int eq = token.indexOf('=');
	    // A piece without '=' is skipped.
	    if (eq == -1)
		continue;
	    String name = token.substring(0, eq).trim();
	    String value = token.substring(eq + 1).trim();
	    if (value.length() >= 2 && value.charAt(0) == '"'
		&& value.charAt(value.length() - 1) == '"')
		value = value.substring(1, value.length() - 1);
	    if (name.equalsIgnoreCase("$Version")) {
		try {
		    // $Version sets the version of the cookies after it; a bad number leaves the previous
		    // version.
		    version = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}
	    } else if (name.equalsIgnoreCase("$Path")) {
		// $Path or $Domain before any cookie, or after a rejected one, is ignored.
		if (last != null)
		    last.setPath(value);
	    } else if (name.equalsIgnoreCase("$Domain")) {
		if (last != null)
		    last.setDomain(value);
	    } else {
		try {
		    last = new Cookie(name, value);
		    last.setVersion(version);
		    v.addElement(last);
		} catch (IllegalArgumentException e) {
		    // The Cookie constructor rejects names that cannot be cookie names; last is cleared so
		    // following attributes do not go to an earlier cookie.
		    last = null;
		}
	    }
	}
	// A Cookie header without any usable cookie gives an empty array, not null.
	cookies = new Cookie[v.size()];
	v.copyInto(cookies);
	return cookies;
    }

    //
    // ServletRequest methods
    //

    public int getContentLength() {
	return getIntHeader("Content-Length");
    }

    public String getContentType() {
	return getHeader("Content-Type");
    }

    public String getServerName() {
	return con.getServerName();
    }

    public int getServerPort() {
	return con.getServerPort();
    }

    public String getRemoteAddr() {
	return con.getRemoteAddr();
    }

    public String getRemoteHost() {
	return con.getRemoteHost();
    }

    public String getRealPath(String path) {
	return con.getRealPath(path);
    }

    public ServletInputStream getInputStream() {
	return in;
    }

    /**
     * Returns a reader for the body, in the charset of the content type
     * (ISO-8859-1 if it names none).
     */
    public BufferedReader getReader() throws IOException {
	String charset = "ISO-8859-1";
	String type = getContentType();
	if (type != null) {
	    // "text/plain; charset=UTF-8" gives "UTF-8"; a quoted name loses its quotes.  A charset
	    // the runtime lacks makes the InputStreamReader throw an IOException.
	    int i = type.toLowerCase().indexOf("charset=");
	    if (i != -1) {
		charset = type.substring(i + 8);
		int end = charset.indexOf(';');
		if (end != -1)
		    charset = charset.substring(0, end);
		charset = charset.trim();
		if (charset.length() > 1 && charset.charAt(0) == '"')
		    charset = charset.substring(1, charset.length() - 1);
	    }
	}
	return new BufferedReader(new InputStreamReader(in, charset));
    }

    public String getParameter(String name) {
	String[] values = getParameterValues(name);
	// The first value is returned; query values come before posted values.
	return (values != null && values.length > 0) ? values[0] : null;
    }

    /**
     * Returns the values of the named parameter, or null.  A parameter set
     * as a single String gives an array of one.
     */
    public String[] getParameterValues(String name) {
	if (params == null)
	    parseParameters();
	Object value = params.get(name);
	// A String comes from a dictionary given to setParametersDictionary.
	if (value instanceof String) {
	    String[] values = { (String)value };
	    return values;
	}
	return (String[])value;
    }

    public Enumeration getParameterNames() {
	if (params == null)
	    parseParameters();
	return params.keys();
    }

    /**
     * Returns the named attribute from the attribute dictionaries, or null.
     */
    public Object getAttribute(String name) {
	if (attributes != null) {
	    // The dictionary added first wins.
	    for (int i = 0; i < attributes.size(); i++) {
		Object value = ((Dictionary)attributes.elementAt(i)).get(name);
		if (value != null)
		    return value;
	    }
	}
	return null;
    }

    // Parses the parameters of the query string and of a posted form.
    private void parseParameters() {
	Hashtable table = new Hashtable();
	String query = getQueryString();
	if (query != null)
	    addParameters(table, query);
	String type = getContentType();
	// The method must be exactly "POST".  The form is read from the body stream when parameters
	// are first asked for, so after that the servlet cannot read the body, and a body the servlet
	// read first gives no parameters.
	if ("POST".equals(getMethod()) && type != null
	    && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
	    // Without a Content-Length the body is not read for parameters.
	    int len = getContentLength();
	    if (len > 0) {
		// The buffer starts at min(len, 1024) and doubles up to len: for 3000 it is 1024, 2048,
		// then 3000.
		byte[] b = new byte[Math.min(len, 1024)];
		int n = 0;
		try {
		    int r;
		    while (n < len) {
			if (n == b.length) {
			    // The doubling is done in long so 2 * n cannot overflow.
			    byte[] nb = new byte[(int)Math.min((long)len, 2L * n)];
			    System.arraycopy(b, 0, nb, 0, n);
			    b = nb;
			}
			// The body stream ends at the Content-Length, so the next request is not read; a body
			// cut short gives what arrived.
			if ((r = in.read(b, n, b.length - n)) == -1)
			    break;
			n += r;
		    }
		} catch (IOException e) {
		    // use what was read
		}
		// Each byte becomes the char of the same value.
		addParameters(table, new String(b, 0, 0, n));
	    }
	}
	params = table;
    }

    // Adds the parameters of s to table, after any values already there.
    // Data that is not a query string adds nothing.
    private static void addParameters(Hashtable table, String s) {
	Hashtable t;
	try {
	    // parseQueryString rejects malformed data with an IllegalArgumentException.
	    t = HttpUtils.parseQueryString(s);
	} catch (IllegalArgumentException e) {
	    return;
	}
	Enumeration e = t.keys();
	while (e.hasMoreElements()) {
	    Object key = e.nextElement();
	    String[] values = (String[])t.get(key);
	    String[] old = (String[])table.get(key);
	    // Values already there come first: the query is added before the posted form.
	    if (old != null) {
		String[] both = new String[old.length + values.length];
		System.arraycopy(old, 0, both, 0, old.length);
		System.arraycopy(values, 0, both, old.length, values.length);
		values = both;
	    }
	    table.put(key, values);
	}
    }
}
