/*
 * Stand-in for the Servlet API 2.0 class javax.servlet.http.HttpServlet, written from the
 * project's callers and subclasses.
 */
package javax.servlet.http;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet for HTTP. <code>service</code> hands each request to the
 * <code>doXXX</code> method of its HTTP method; subclasses override the ones
 * they support. A GET is answered with 304 when <code>getLastModified</code>
 * shows the resource unchanged since the client's If-Modified-Since, and a
 * HEAD runs <code>doGet</code> with the body counted and discarded.
 */
public abstract class HttpServlet extends GenericServlet {

    public HttpServlet() {
    }

    /**
     * Handles GET (and HEAD); the default refuses the request.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
		       "GET is not supported by this URL");
    }

    /**
     * Returns when the resource last changed, in milliseconds, or -1 (the
     * default) if unknown.
     */
    protected long getLastModified(HttpServletRequest req) {
	return -1;
    }

    /**
     * Handles POST; the default refuses the request.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
		       "POST is not supported by this URL");
    }

    /**
     * Handles PUT; the default refuses the request.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
		       "PUT is not supported by this URL");
    }

    /**
     * Handles DELETE; the default refuses the request.
     */
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
		       "DELETE is not supported by this URL");
    }

    /**
     * Answers OPTIONS with an Allow header naming the methods this servlet's
     * class overrides: GET (and HEAD with it), POST, PUT, DELETE, and always
     * TRACE and OPTIONS.
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	boolean get = false;
	boolean post = false;
	boolean put = false;
	boolean delete = false;

	for (Class c = getClass(); c != HttpServlet.class; c = c.getSuperclass()) {
	    Method[] methods = c.getDeclaredMethods();
	    for (int i = 0; i < methods.length; i++) {
		String name = methods[i].getName();
		if (name.equals("doGet")) {
		    get = true;
		} else if (name.equals("doPost")) {
		    post = true;
		} else if (name.equals("doPut")) {
		    put = true;
		} else if (name.equals("doDelete")) {
		    delete = true;
		}
	    }
	}

	StringBuffer allow = new StringBuffer();
	if (get) {
	    allow.append("GET, HEAD, ");
	}
	if (post) {
	    allow.append("POST, ");
	}
	if (put) {
	    allow.append("PUT, ");
	}
	if (delete) {
	    allow.append("DELETE, ");
	}
	allow.append("TRACE, OPTIONS");
	resp.setHeader("Allow", allow.toString());
    }

    /**
     * Answers TRACE by sending back, as "message/http", the request line and
     * headers the server received.
     */
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	StringBuffer buf = new StringBuffer();
	String query = req.getQueryString();

	buf.append("TRACE ").append(req.getRequestURI());
	if (query != null) {
	    // The real class leaves the query string out of the echoed request line.
	    buf.append('?').append(query);
	}
	buf.append(' ').append(req.getProtocol()).append("\r\n");
	for (Enumeration e = req.getHeaderNames(); e.hasMoreElements(); ) {
	    String name = (String) e.nextElement();
	    buf.append(name).append(": ").append(req.getHeader(name)).append("\r\n");
	}

	resp.setContentType("message/http");
	resp.setContentLength(buf.length());
	ServletOutputStream out = resp.getOutputStream();
	out.print(buf.toString());
    }

    /**
     * Hands the request to the method's <code>doXXX</code>; an unknown
     * method gets 501.
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	String method = req.getMethod();

	if (method.equals("GET")) {
	    long lastModified = getLastModified(req);
	    if (lastModified == -1) {
		doGet(req, resp);
	    } else {
		// The header carries whole seconds, so the time is cut to seconds too.
		long ifModifiedSince = req.getDateHeader("If-Modified-Since");
		if (ifModifiedSince < (lastModified / 1000) * 1000) {
		    setLastModified(resp, lastModified);
		    doGet(req, resp);
		} else {
		    resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}
	    }
	} else if (method.equals("HEAD")) {
	    NoBodyResponse noBody = new NoBodyResponse(resp);

	    setLastModified(resp, getLastModified(req));
	    doGet(req, noBody);
	    noBody.setContentLength();
	} else if (method.equals("POST")) {
	    doPost(req, resp);
	} else if (method.equals("PUT")) {
	    doPut(req, resp);
	} else if (method.equals("DELETE")) {
	    doDelete(req, resp);
	} else if (method.equals("OPTIONS")) {
	    doOptions(req, resp);
	} else if (method.equals("TRACE")) {
	    doTrace(req, resp);
	} else {
	    resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,
			   "Method " + method + " is not implemented by this servlet");
	}
    }

    /*
     * Sets Last-Modified, unless the time is unknown or the header is
     * already set.
     */
    private void setLastModified(HttpServletResponse resp, long lastModified) {
	if (lastModified >= 0 && !resp.containsHeader("Last-Modified")) {
	    resp.setDateHeader("Last-Modified", lastModified);
	}
    }

    /**
     * Casts the request and response to their HTTP types and calls the
     * HTTP <code>service</code>.
     */
    public void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException {
	// A non-HTTP request or response throws ClassCastException here; the real class wraps it in a
	// ServletException.
	service((HttpServletRequest) req, (HttpServletResponse) res);
    }

    /*
     * The response a HEAD request's doGet writes to: headers go to the real
     * response, the body is only counted, and the count becomes the
     * Content-Length unless the servlet set one.
     */
    private static class NoBodyResponse implements HttpServletResponse {

	private HttpServletResponse resp;
	private NoBodyOutputStream noBody = new NoBodyOutputStream();
	private PrintWriter writer;
	private boolean didSetContentLength;

	NoBodyResponse(HttpServletResponse resp) {
	    this.resp = resp;
	}

	/*
	 * Called after doGet: sets the counted length unless one was set.
	 */
	void setContentLength() {
	    if (writer != null) {
		writer.flush();
	    }
	    if (!didSetContentLength) {
		resp.setContentLength(noBody.getContentLength());
	    }
	}

	public void setContentLength(int len) {
	    resp.setContentLength(len);
	    didSetContentLength = true;
	}

	public void setContentType(String type) {
	    resp.setContentType(type);
	}

	public ServletOutputStream getOutputStream() throws IOException {
	    return noBody;
	}

	public String getCharacterEncoding() {
	    return resp.getCharacterEncoding();
	}

	public PrintWriter getWriter() throws UnsupportedEncodingException {
	    if (writer == null) {
		writer = new PrintWriter(new OutputStreamWriter(noBody, getCharacterEncoding()));
	    }
	    return writer;
	}

	public void addCookie(Cookie cookie) {
	    resp.addCookie(cookie);
	}

	public boolean containsHeader(String name) {
	    return resp.containsHeader(name);
	}

	public void setStatus(int sc, String sm) {
	    resp.setStatus(sc, sm);
	}

	public void setStatus(int sc) {
	    resp.setStatus(sc);
	}

	public void setHeader(String name, String value) {
	    resp.setHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
	    resp.setIntHeader(name, value);
	}

	public void setDateHeader(String name, long date) {
	    resp.setDateHeader(name, date);
	}

	public void sendError(int sc, String msg) throws IOException {
	    resp.sendError(sc, msg);
	}

	public void sendError(int sc) throws IOException {
	    resp.sendError(sc);
	}

	/*
	 * Only the status and Location header: a redirect page would be
	 * written to the real response.
	 */
	public void sendRedirect(String location) throws IOException {
	    // The real class forwards this to the real response's sendRedirect.
	    resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
	    resp.setHeader("Location", location);
	}

	public String encodeUrl(String url) {
	    return resp.encodeUrl(url);
	}

	public String encodeRedirectUrl(String url) {
	    return resp.encodeRedirectUrl(url);
	}
    }

    /*
     * Counts the bytes written and drops them.
     */
    private static class NoBodyOutputStream extends ServletOutputStream {

	private int contentLength = 0;

	int getContentLength() {
	    return contentLength;
	}

	public void write(int b) {
	    contentLength++;
	}

	public void write(byte buf[], int off, int len) throws IOException {
	    if (len < 0) {
		throw new IOException("negative length");
	    }
	    contentLength += len;
	}
    }
}
