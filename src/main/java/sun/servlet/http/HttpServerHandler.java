package sun.servlet.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.ServletConnection;

/**
 * A connection handler of the servlet runner, run in its own thread. It
 * takes connections from the server until none arrives within the
 * server's timeout, and serves each one as its ServletConnection, one
 * request after another while the connection is kept alive. A request
 * for /servlet/<name>[/pathinfo] goes to the servlet the server loads
 * for that name; any other path is a file under the document directory.
 */
public class HttpServerHandler implements ServletConnection, Runnable {

    // HTTP version that this handler answers with
    private static final String VERSION = "HTTP/1.0";

    // The path prefix of servlet requests
    private static final String SERVLET_PREFIX = "/servlet/";

    // The server that hands out connections and servlets
    protected HttpServer server;

    // The current connection
    protected Socket socket;

    // The request and response objects, reused for every request
    protected HttpRequest req = new HttpRequest();
    protected HttpResponse res = new HttpResponse();

    /**
     * Constructs a handler taking its connections from the given
     * server.
     */
    public HttpServerHandler(HttpServer server) {
	this.server = server;
    }

    /**
     * Serves connections until the server has none for this handler.
     */
    public void run() {
	Socket connection;
	// A null connection from the server ends the loop, and with it this handler's thread.
	while ((connection = (Socket)server.getConnection()) != null) {
	    handleConnection(connection);
	}
    }

    /**
     * Serves the requests of one connection and closes it.
     */
    protected void handleConnection(Socket connection) {
	// Kept in a field because the ServletConnection methods below read the socket while a request
	// is being served.
	socket = connection;
	try {
	    // An idle connection is given up after the server's timeout
	    socket.setSoTimeout(server.timeout);

	    // The same request and response objects are bound to each new connection, so a handler
	    // serves only one connection at a time.
	    req.init(this);
	    res.init(this);
	    req.setSessionContext(server.getSessionContext());
	    req.setResponse(res);

	    // Handle requests until the connection is not kept alive
	    while (handleRequest())
		/* Do nothing */;
	}
	catch (IOException ex) {
	    server.log("IOException when handling request: " + ex);
	}
	finally {
	    // Runs on every path, including an IOException from reading or writing. An error while
	    // closing is ignored.
	    try { socket.close(); } catch (IOException ex) { }
	}
    }

    /**
     * Reads one request, serves it and finishes the request and
     * response.
     * @return true if the connection is to be kept alive
     */
    protected boolean handleRequest() throws IOException {
	// Prepare the response
	res.next();
	// The response is prepared before the request is read, so a 400 sent for a bad request line
	// already carries the protocol and the Server header.
	res.setProtocol(VERSION);
	res.setHeader("Server", server.getServerInfo());

	try {
	    // False if the client closed the connection
	    if (!req.next()) {
		return false;
	    }
	}
	catch (InvalidRequestException ex) {
	    res.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    return false;
	}
	catch (InterruptedIOException ex) {
	    // A timeout before any byte arrived means an idle kept-alive connection, and it ends
	    // quietly. A timeout in the middle of a request is rethrown and logged by
	    // handleConnection.
	    if (req.getTotalBytes() == 0) {
		// Timed out while waiting for a request
		return false;
	    }
	    throw ex;
	}

	if (!req.isFullRequest()) {
	    // An HTTP/0.9 response has no headers and no keep-alive
	    res.setHeadersWritten();
	    res.setKeepAlive(false);
	}
	else {
	    res.setKeepAlive(req.getKeepAlive());
	    // Only an HTTP/1.0 request gets printKeepAlive. Other full requests only have the
	    // keep-alive flag set.
	    if (req.getProtocol().equals(VERSION)) {
		res.printKeepAlive();
	    }
	}

	// The decoded path, without the query
	String path = req.getRequestPath().toString();
	if (path.startsWith(SERVLET_PREFIX)) {
	    // For /servlet/hello/a/b the part passed on is hello/a/b.
	    serveServlet(path.substring(SERVLET_PREFIX.length()));
	}
	else {
	    serveFile(path);
	}
	req.finish();
	res.finish();
	// Read from the response after the request was served, not taken from the request alone.
	return res.getKeepAlive();
    }

    /**
     * Serves a request for "<name>[/pathinfo]" with the named servlet:
     * 404 if it cannot be loaded, 500 if it fails.
     */
    protected void serveServlet(String path) throws IOException {
	String name = path;
	String pathInfo = null;
	int slash = path.indexOf('/');
	if (slash != -1) {
	    name = path.substring(0, slash);
	    // Path info keeps its leading slash: hello/a/b gives name hello and path info /a/b. A bare
	    // hello gives null path info.
	    pathInfo = path.substring(slash);
	}
	req.setServletPath(SERVLET_PREFIX + name);
	req.setPathInfo(pathInfo);

	Servlet servlet = null;
	try {
	    servlet = server.getServlet(name);
	    if (servlet != null) {
		servlet.service(req, res);
	    }
	}
	catch (Exception ex) {
	    // A failure while loading or serving is answered with 500. The return keeps the 404 below
	    // from also being sent.
	    server.log(ex, "Servlet " + name + " failed");
	    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    return;
	}
	// Reached only without an exception. Null means no servlet was loaded under that name.
	if (servlet == null) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
    }

    /**
     * Sends the file the path names under the document directory, or
     * 404 if there is no such file.
     */
    protected void serveFile(String uri) throws IOException {
	String path = server.getRealPath(uri);
	File file = null;
	if (path != null) {
	    file = new File(path);
	}
	// A directory, or a path the server cannot map, is answered the same way as a missing file.
	if (file == null || !file.isFile()) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
	String type = server.getMimeType(path);
	if (type != null) {
	    res.setContentType(type);
	}
	res.setContentLength((int)file.length());
	// A HEAD request gets the same headers, length included, but no body.
	if (req.getMethod().equals("HEAD")) {
	    return;
	}

	OutputStream out = res.getOutputStream();
	FileInputStream in = new FileInputStream(file);
	try {
	    byte[] buf = new byte[4096];
	    int n;
	    while ((n = in.read(buf)) != -1) {
		out.write(buf, 0, n);
	    }
	}
	finally {
	    // The file is closed even if writing to the client fails. The socket output stays open for
	    // later requests.
	    in.close();
	}
    }

    //
    // ServletConnection methods
    //

    public String getServerName() {
	// A configured host name wins over the address the connection arrived on.
	if (server.host != null) {
	    return server.host;
	}
	return socket.getLocalAddress().getHostAddress();
    }

    public int getServerPort() {
	return socket.getLocalPort();
    }

    public String getRemoteAddr() {
	return socket.getInetAddress().getHostAddress();
    }

    public String getRemoteHost() {
	return socket.getInetAddress().getHostName();
    }

    public String getRealPath(String path) {
	return server.getRealPath(path);
    }

    public InputStream getInputStream() throws IOException {
	return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
	return socket.getOutputStream();
    }
}
