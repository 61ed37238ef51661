package sun.servlet.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Observable;
import java.util.Observer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.ServletConnection;

/**
 * The response to an HTTP request.  One instance serves the requests of a
 * connection one after another: init() ties it to the connection, next()
 * prepares it for each request and finish() ends each response.
 * <p>
 * The body goes through an HttpOutputStream.  The status line and the
 * headers are written when the stream commits, which it tells this
 * response through update(): by then the length of the body is known if
 * the whole body was buffered, otherwise the connection is closed after the
 * response.
 */
public class HttpResponse implements HttpServletResponse, Observer, Cloneable {

    /**
     * The stream the body is written to.
     */
    protected HttpOutputStream out;

    /**
     * The header fields of the response.
     */
    protected MimeHeaders headers = new MimeHeaders();

    /**
     * The status code and its reason phrase.
     */
    protected int status;
    protected String reason;

    /**
     * The protocol of the status line, such as "HTTP/1.0".
     */
    protected String protocol;

    /**
     * Whether the connection is kept open after this response, and whether
     * that is said with "Connection: Keep-Alive" (needed by HTTP/1.0).
     */
    protected boolean keepAlive;
    protected boolean printKeepAlive;

    /**
     * Whether the Content-Length was set by setContentLength.
     */
    protected boolean contentLenSet;

    // Set when the headers are written, or are not to be written
    private boolean headersWritten;

    // The writer handed out by getWriter, if any
    private PrintWriter writer;

    // The stream of the connection
    private OutputStream connOut;

    /**
     * Creates a response; init ties it to a connection.
     */
    public HttpResponse() {
	status = SC_OK;
	reason = getReason(SC_OK);
    }

    /**
     * Ties the response to a connection: the body goes to its stream.
     */
    public void init(ServletConnection con) throws IOException {
	connOut = con.getOutputStream();
	// The stream is created once and reused for every connection the response is tied to.
	if (out == null)
	    out = createHttpOutputStream();
	out.init(connOut);
	clear();
    }

    /**
     * Creates the stream the body is written to.
     */
    protected HttpOutputStream createHttpOutputStream() {
	return new HttpOutputStream();
    }

    /**
     * Prepares the response for the next request on the connection.
     */
    public void next() {
	// Without init there is no connection stream, and the stream keeps its current target.
	if (connOut != null)
	    out.init(connOut);
	clear();
    }

    // Resets everything of a single response.
    private void clear() {
	out.next();
	out.setObserver(this);
	headers.clear();
	protocol = null;
	status = SC_OK;
	reason = getReason(SC_OK);
	keepAlive = false;
	printKeepAlive = false;
	contentLenSet = false;
	headersWritten = false;
	writer = null;
    }

    /**
     * Ends the response: what the writer holds and what the stream buffers
     * are sent, with the headers if they are not sent yet.  A body sent to
     * another stream than the connection's (a filter's pipe) is ended by
     * closing that stream.
     */
    public void finish() throws IOException {
	if (writer != null) {
	    // the writer flushes the stream too: the body is complete by then
	    out.setClosed();
	    writer.flush();
	}
	out.close();
	// The connection stream stays open here; whether it is closed depends on getKeepAlive.
	if (out.out != connOut && out.out != null)
	    out.out.close();
    }

    /**
     * Returns true if the connection is to be kept open after the response.
     */
    public boolean getKeepAlive() {
	return keepAlive;
    }

    /**
     * Sets whether the connection is kept open after the response.  It is
     * closed anyway if the length of the body is not known.
     */
    public void setKeepAlive(boolean keepAlive) {
	this.keepAlive = keepAlive;
    }

    /**
     * Has a kept-alive connection announced with "Connection: Keep-Alive",
     * as an HTTP/1.0 client needs.
     */
    public void printKeepAlive() {
	printKeepAlive = true;
    }

    /**
     * Sets the protocol of the status line.
     */
    public void setProtocol(String protocol) {
	this.protocol = protocol;
    }

    /**
     * Returns a copy of the response with its own headers and its own
     * stream to the same place; its headers are written when that stream
     * commits.
     */
    public Object clone() {
	try {
	    HttpResponse r = (HttpResponse)super.clone();
	    // The headers are copied so that changes to one response do not show in the other.
	    r.headers = headers.copy();
	    r.out = createHttpOutputStream();
	    // The copy writes to the same target as this response, through a stream of its own.
	    r.out.init(out.out);
	    r.out.setObserver(r);
	    // A writer wraps the original stream, so the copy must build its own.
	    r.writer = null;
	    return r;
	} catch (CloneNotSupportedException e) {
	    // cannot happen, this class is Cloneable
	    return null;
	}
    }

    /**
     * Returns the stream for the body.
     */
    public ServletOutputStream getOutputStream() {
	return out;
    }

    /**
     * Returns a writer for the body, in the character encoding of the
     * content type.
     */
    public PrintWriter getWriter() throws IOException {
	if (writer == null)
	    writer = new PrintWriter(new OutputStreamWriter(out, getCharacterEncoding()));
	return writer;
    }

    /**
     * Returns the charset of the content type, ISO-8859-1 if it has none.
     */
    public String getCharacterEncoding() {
	String type = headers.getHeader("Content-Type");
	if (type != null) {
	    int i = type.toLowerCase().indexOf("charset=");
	    if (i != -1) {
		// The charset starts 8 chars after the match, the length of "charset=". For text/html;
		// charset="UTF-8"; q=1 the steps give "UTF-8"; q=1, then "UTF-8", then UTF-8 without the
		// quotes.
		String charset = type.substring(i + 8);
		int end = charset.indexOf(';');
		if (end != -1)
		    charset = charset.substring(0, end);
		charset = charset.trim();
		if (charset.length() > 1 && charset.charAt(0) == '"')
		    charset = charset.substring(1, charset.length() - 1);
		return charset;
	    }
	}
	return "ISO-8859-1";
    }

    /**
     * Called by the stream just before the response commits: writes the
     * status line and the headers unless they are written already.
     */
    public void update(Observable o, Object arg) {
	if (headersWritten)
	    return;
	try {
	    writeHeaders();
	} catch (IOException e) {
	    // Observer.update cannot throw an IOException, so it is kept in the stream and surfaces
	    // from there.
	    out.setIOException(e);
	}
    }

    /**
     * Writes the status line and the headers to the stream.  The
     * Content-Length is added when the length of the body is known;
     * otherwise the connection cannot be kept alive.
     */
    protected void writeHeaders() throws IOException {
	// The flag is set first, so that a second update from the stream returns at once instead of
	// writing the block again.
	setHeadersWritten();
	int contentLength = out.getContentLength();
	// With a length of -1 the client cannot tell where the body ends except by the connection
	// closing, so keep-alive is turned off.
	if (contentLength == -1)
	    keepAlive = false;
	else if (!contentLenSet)
	    headers.putIntHeader("Content-Length", contentLength);
	if (keepAlive) {
	    if (printKeepAlive)
		headers.putHeader("Connection", "Keep-Alive");
	} else {
	    headers.putHeader("Connection", "close");
	}
	headers.putDateHeader("Date");

	// Without a protocol set, the status line says HTTP/1.0.
	String statusLine = ((protocol == null) ? "HTTP/1.0" : protocol)
	    + " " + status + " " + reason + "\r\n";
	int len = statusLine.length();
	byte[] buf = new byte[512];
	// The block is built in one array: if the status line or the headers do not fit, an
	// IndexOutOfBoundsException is thrown and the whole block is rebuilt in an array twice as
	// large, so 512 bytes grow to 1024, then 2048, until everything fits.
	for (;;) {
	    try {
		// This form of getBytes keeps only the low eight bits of each char, so one char gives one
		// byte.
		statusLine.getBytes(0, len, buf, 0);
		// getAll writes the headers after the status line and returns how many bytes it wrote; the
		// closing CRLF follows them.
		int n = len + headers.getAll(buf, len);
		buf[n++] = '\r';
		buf[n++] = '\n';
		out.setHeader(buf, 0, n);
		return;
	    } catch (IndexOutOfBoundsException e) {
		buf = new byte[buf.length * 2];
	    }
	}
    }

    /**
     * Marks the headers as written, so that they are not written when the
     * response commits: for HTTP/0.9, which has none, and for responses
     * whose body goes elsewhere.
     */
    public void setHeadersWritten() {
	headersWritten = true;
	out.dropHeader(this);
    }

    /**
     * Returns the status code.
     */
    public int getStatus() {
	return status;
    }

    /**
     * Returns the length of the body, or -1 if it is not known.
     */
    public int getEntityBytes() {
	return out.getContentLength();
    }

    /**
     * Starts the body over: what was buffered is dropped, and the response
     * is told again before it commits.
     */
    public void reinitStreamState() {
	// Once committed the bytes are already sent and cannot be dropped; only the writer is let go.
	if (!out.isCommitted())
	    restartBody();
	writer = null;
    }

    // Drops what the stream buffers, and a header block it holds back
    // (those headers are written again); the response is told again
    // before it commits unless it is to have no headers.
    private void restartBody() {
	// A header block the stream still holds back is dropped together with the buffer, so the
	// headers must be written again.
	if (out.holdsHeader())
	    headersWritten = false;
	out.next();
	// If the headers are marked written and none are held back, the response is not asked again.
	if (!headersWritten)
	    out.setObserver(this);
	writer = null;
    }

    /**
     * Removes the Content-Length, for a body that will differ from the one
     * it was set for.
     */
    public void unsetContentLength() {
	headers.removeHeader("Content-Length");
	contentLenSet = false;
	// The stream is told too, so that writeHeaders treats the length as not known.
	out.setContentLength(-1);
    }

    /**
     * Returns the header fields.
     */
    public MimeHeaders getHeaders() {
	return headers;
    }

    /**
     * Adds a header field, keeping any fields of the same name.
     */
    public void appendHeader(String name, String value) {
	headers.appendHeader(name, value);
    }

    /**
     * Returns the stream the body is sent to.
     */
    public OutputStream getRawOutputStream() {
	return out.out;
    }

    /**
     * Sends the body to another stream.  With newBuffer this response
     * starts a new body there, with headers of its own; without it, the
     * bytes buffered so far go there too.
     */
    public void setRawOutputStream(OutputStream raw, boolean newBuffer) throws IOException {
	out.initNewBuffer(raw, newBuffer);
	// Only a new buffer has headers of its own; otherwise the buffered bytes and any header
	// already written go on to the new stream.
	if (newBuffer) {
	    headersWritten = false;
	    out.setObserver(this);
	}
    }

    //
    // HttpServletResponse methods
    //

    public void setContentLength(int len) {
	headers.putIntHeader("Content-Length", len);
	contentLenSet = true;
	// The stream gets the length as well, so the header and the stream agree.
	out.setContentLength(len);
    }

    public void setContentType(String type) {
	headers.putHeader("Content-Type", type);
    }

    /**
     * Adds a Set-Cookie header for the cookie: in the Netscape form for
     * version 0, in the RFC 2109 form otherwise.
     */
    public void addCookie(Cookie cookie) {
	StringBuffer buf = new StringBuffer();
	int version = cookie.getVersion();
	String value = cookie.getValue();
	buf.append(cookie.getName()).append('=');
	if (version == 0) {
	    if (value != null)
		buf.append(value);
	    // A negative max age gives no expiry, so the cookie lasts only for the browser session.
	    if (cookie.getMaxAge() >= 0) {
		HttpDate date = new HttpDate();
		// The multiplication is done in long: a max age of 3,000,000 seconds gives 3,000,000,000
		// milliseconds, which is more than an int holds.
		date.setTime(date.getCurrentTime() + cookie.getMaxAge() * 1000L);
		buf.append("; expires=").append(date.toString());
	    }
	    if (cookie.getPath() != null)
		buf.append("; path=").append(cookie.getPath());
	    if (cookie.getDomain() != null)
		buf.append("; domain=").append(cookie.getDomain());
	    if (cookie.getSecure())
		buf.append("; secure");
	} else {
	    // A null value is sent as an empty quoted string.
	    buf.append('"').append(value == null ? "" : value).append('"');
	    buf.append("; Version=").append(version);
	    if (cookie.getComment() != null)
		buf.append("; Comment=\"").append(cookie.getComment()).append('"');
	    if (cookie.getDomain() != null)
		buf.append("; Domain=").append(cookie.getDomain());
	    if (cookie.getMaxAge() >= 0)
		buf.append("; Max-Age=").append(cookie.getMaxAge());
	    if (cookie.getPath() != null)
		buf.append("; Path=").append(cookie.getPath());
	    if (cookie.getSecure())
		buf.append("; Secure");
	}
	// Appended, not put, so each cookie gets a Set-Cookie line of its own.
	headers.appendHeader("Set-Cookie", buf.toString());
    }

    public boolean containsHeader(String name) {
	return headers.containsHeader(name);
    }

    public void setStatus(int sc, String sm) {
	status = sc;
	reason = sm;
    }

    public void setStatus(int sc) {
	setStatus(sc, getReason(sc));
    }

    public void setHeader(String name, String value) {
	headers.putHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
	headers.putIntHeader(name, value);
    }

    public void setDateHeader(String name, long date) {
	HttpDate d = new HttpDate();
	d.setTime(date);
	headers.putHeader(name, d.toString());
    }

    /**
     * Sends an error reply with a short HTML page showing msg (the reason
     * phrase if msg is null) and ends the response.  What was buffered is
     * dropped.  Once the response is committed nothing can be sent.
     */
    public void sendError(int sc, String msg) throws IOException {
	if (out.isCommitted())
	    return;
	restartBody();
	// The body is replaced by the error page, so a length set for the old body no longer holds.
	headers.removeHeader("Content-Length");
	contentLenSet = false;
	setStatus(sc);
	// 204 and 304 carry no body, so no page is written and no Content-Type is sent.
	if (sc != SC_NO_CONTENT && sc != SC_NOT_MODIFIED) {
	    if (msg == null)
		msg = reason;
	    setContentType("text/html");
	    String page = "<html><head><title>" + sc + " " + reason
		+ "</title></head>\n<body><h1>" + sc + " " + reason
		+ "</h1>\n" + msg + "\n</body></html>\n";
	    byte[] b = new byte[page.length()];
	    page.getBytes(0, b.length, b, 0);
	    out.write(b, 0, b.length);
	} else {
	    headers.removeHeader("Content-Type");
	}
	out.close();
    }

    public void sendError(int sc) throws IOException {
	sendError(sc, null);
    }

    /**
     * Redirects the client to location with 302 and a short HTML page, and
     * ends the response.
     */
    public void sendRedirect(String location) throws IOException {
	if (out.isCommitted())
	    return;
	// Whatever the servlet buffered is dropped before the redirect page is written.
	restartBody();
	setStatus(SC_MOVED_TEMPORARILY);
	setHeader("Location", location);
	setContentType("text/html");
	String page = "<head><title>Document moved</title></head>\r\n"
	    + "<body><h1>Document moved</h1>\r\n"
	    + "This document has moved <a href=\"" + location + "\">here</a>.<p>\r\n"
	    + "</body>\r\n";
	byte[] b = new byte[page.length()];
	page.getBytes(0, b.length, b, 0);
	// The page has one byte per char, so its length is b.length.
	setContentLength(b.length);
	out.write(b, 0, b.length);
	out.close();
    }

    /**
     * Returns the URL unchanged: sessions are tracked with cookies.
     */
    public String encodeUrl(String url) {
	return url;
    }

    /**
     * Returns the URL unchanged: sessions are tracked with cookies.
     */
    public String encodeRedirectUrl(String url) {
	return url;
    }

    /**
     * Returns the reason phrase of a status code.
     */
    static String getReason(int sc) {
	switch (sc) {
	case 100: return "Continue";
	case 101: return "Switching Protocols";
	case 200: return "OK";
	case 201: return "Created";
	case 202: return "Accepted";
	case 203: return "Non-Authoritative Information";
	case 204: return "No Content";
	case 205: return "Reset Content";
	case 206: return "Partial Content";
	case 300: return "Multiple Choices";
	case 301: return "Moved Permanently";
	case 302: return "Moved Temporarily";
	case 303: return "See Other";
	case 304: return "Not Modified";
	case 305: return "Use Proxy";
	case 400: return "Bad Request";
	case 401: return "Unauthorized";
	case 402: return "Payment Required";
	case 403: return "Forbidden";
	case 404: return "Not Found";
	case 405: return "Method Not Allowed";
	case 406: return "Not Acceptable";
	case 407: return "Proxy Authentication Required";
	case 408: return "Request Time-out";
	case 409: return "Conflict";
	case 410: return "Gone";
	case 411: return "Length Required";
	case 412: return "Precondition Failed";
	case 413: return "Request Entity Too Large";
	case 414: return "Request-URI Too Large";
	case 415: return "Unsupported Media Type";
	case 416: return "Requested Range Not Satisfiable";
	case 500: return "Internal Server Error";
	case 501: return "Not Implemented";
	case 502: return "Bad Gateway";
	case 503: return "Service Unavailable";
	case 504: return "Gateway Time-out";
	case 505: return "HTTP Version not supported";
	// Any code not in this list gets the phrase "Unknown".
	default: return "Unknown";
	}
    }
}
