package com.sun.server.webserver;

import com.sun.server.Endpoint;
import com.sun.server.EndpointHandler;
import com.sun.server.ServerProcess;
import com.sun.server.Service;
import com.sun.server.ServiceEndpoint;
import com.sun.server.ServletManager;
import com.sun.server.TcpEndpoint;
import com.sun.server.http.InvokerException;
import com.sun.server.log.TraceLog;
import com.sun.server.log.http.HttpLog;
import com.sun.server.util.ExProperties;
import com.sun.server.util.InetAddressCache;
import com.sun.server.util.TypeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Observable;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import sun.servlet.ServletConnection;
import sun.servlet.http.InvalidRequestException;
import sun.servlet.http.MessageBytes;

/**
 * @see com.sun.server.webserver.HttpService
 * @see sun.servlet.ServletConnection
 */
public class HttpServiceHandler extends com.sun.server.http.HttpServiceHandler
    implements ServletConnection, EndpointHandler
{
	/**
	 * Socket, client, counters, req and res are fields overwritten by each handleRequest call, so
	 * an instance serves one connection at a time.
	 */
	private HttpService service;
	private ServiceEndpoint serviceEndpoint; 
	private HttpServiceParameters params; 

	private InetAddress client; 
	private String serverInfo; 

	HttpServiceRequest req; 
	private HttpServiceResponse res = new HttpServiceResponse(this); 
	// the keep-alive requests handled so far this connection
	private int numRequests; 
	// maximum number of keep-alive loops
	private int keepAliveCount; 
	private TraceLog eventLog; 
	private HttpLog accessLog; 
	private HttpLog agentLog; 
	private HttpLog refererLog; 
	private TraceLog errorLog; 
	FilterManager filterManager; 
	Thread filterThread; 

	private Socket socket;

	private boolean initialized = false;

	private String serverName; 

	private HttpAccept acceptHeader; 

	/*
	 * this is the cache for mappings between client's addresses and
	 * host names.
	 */
	private InetAddressCache addressCache = new InetAddressCache(2048L); 

	private HttpRules rules; 

	/**
	 * Initialises handler.
	 * @param service service
	 * @param serviceEndpoint service endpoint
	 */
	public void init(Service service, ServiceEndpoint serviceEndpoint) {
		// needed before call to rule class
		this.service = (HttpService)service; 
		this.serviceEndpoint = serviceEndpoint; 
		super.init(service, serviceEndpoint); 
		String s = this.service.getConfiguration().getProperty("servletrequest.class"); 
		if (s == null) {
			s = "com.sun.server.webserver.HttpServiceRequest"; 
		}
		// slight paranoia
		try {
			// Any failure here, including a configured class of the wrong type, falls back to the
			// default request class.
			req = (HttpServiceRequest)(Class.forName(s).newInstance()); 
		} 
		catch (Exception e) {
			// errorLog is assigned only in initialize(), so nothing is logged here until a request
			// has been handled.
			if (errorLog != null) {
				errorLog.write(e); 
			}
			req = new HttpServiceRequest(); 
		}
		req.setSessionContext(this.service.getHttpSessionContext()); 
		req.setResponse(res); 
		try {
			s = this.service.getConfiguration().getProperty("servicerules.class"); 
			// Throwable is caught so that a missing property, since Class.forName(null) throws
			// NullPointerException, or a class that fails to link still leaves plain HttpRules in
			// place.
			rules = (HttpRules)(Class.forName(s).newInstance()); 
		}
		catch (Throwable t) {
			s = this.service.getConfiguration().getProperty("servicerules.class"); 
			if (errorLog != null) {
				errorLog.write(new StringBuffer("Cannot use rules class ").append(s).toString()); 
				errorLog.flush(); 
			}
			rules = new HttpRules(); 
		}
		return; 
	}

	private HttpRules getRules() {
		return rules; 
	}

	/**
	 * Processes HttpService parameter changes
	 * @param obs the observable that sent the update
	 * @param obj the parameter object sent
	 */
	public void update(Observable obs, Object obj) {
		super.update(obs, obj); 
		boolean enableFilters = false; 
		try {
			ExProperties props = (ExProperties)obj; 
			params = (HttpServiceParameters)service.getParameters(); 
			enableFilters = params.getEnableFilters(props); 
			// Cleared first so that turning filters off removes the previous manager from the
			// response.
			filterManager = null; 
			if (enableFilters) {
				filterManager = service.newFilterManager(); 
			}
			res.setFilterManager(filterManager); 
		}
		catch (ClassCastException e) {
			;
		}
	}
	/**
	 * Handle an HTTP request.
	 * @param endpoint endpoint connection to handle
	 * @see com.sun.server.Endpoint
	 */
	public void handleRequest(Endpoint endpoint)
		throws IOException 
	{
		Socket s = null; 
		try {
			if (!initialized) {
				initialize(); 
			}
			s = ((TcpEndpoint)endpoint).getSocket();
			waitOnClose = false; 
			socket = s; 
			client = s.getInetAddress(); 
			keepAliveCount = params.getKeepAliveCount(); 
			// The read timeout is set only when keep-alive is enabled, converted from seconds to
			// milliseconds (15 becomes 15000). An idle keep-alive read then ends in the
			// InterruptedIOException handled below.
			if (keepAliveCount != 0) {
				s.setSoTimeout(params.getKeepAliveTimeout() * 1000); 
			}
			numRequests = 0; 
			// This is the default root for each new connection, and setDocRoot may replace it per
			// virtual host.
			docRoot = params.getDocRoot(null); 
			req.init(this);
			res.init(this); 
			service.initRequest(req, s); 
			// handle keep-alive requests
			while (handleRequest(req, res) == true);
			// Wait in 60-second slices until waitOnClose is cleared, ignoring interrupts. The
			// finally block still closes the socket after the return.
			if (waitOnClose == true) {
				synchronized (closeSync) {
					while (waitOnClose == true) {
						try {
							closeSync.wait(60000);
						}
						catch (InterruptedException e) {
						}
					}
					return;
				}
			}
		}
		catch (IOException e) {
			errorLog.write(3, "IOException when handling request"); 
			errorLog.write(3, e); 
			// set response as is would have been for the request
			res = new HttpServiceResponse(this); 
			if (filterManager != null) {
				res.setFilterManager(filterManager); 
			}
			req.setResponse(res); 
		}
		finally {
			try {
				if (s != null) {
					s.close(); 
				}
			} 
			catch (Exception e) {
				/* don't care */
			}
		}
	}

	public HttpAccept getAccept() {
		return acceptHeader; 
	}

	/**
	 * Handles a request. Sets up the form for the next request and parses the
	 * given request. Does a best match for a servlet.
	 * @param request request to handle
	 * @param response response generated to the request
	 * @return true if all headers were read OK, else false
	 * @see com.sun.server.http.HttpServiceRequest
	 * @see com.sun.server.http.HttpServiceResponse
	 */
	public boolean handleRequest(HttpServiceRequest request, HttpServiceResponse response)
		throws IOException 
	{
		if (waitOnClose == true) {
			synchronized (closeSync) {
				while (waitOnClose == true) {
					try {
						closeSync.wait(60000);
					} 
					catch (InterruptedException e) {
						;
					}
				}
			}
		}
		// The response is reset before the next request is parsed, so errors sent while parsing
		// use a fresh response.
		response.next(); 
		try {
			if (request.next() == false) {
				return false; 
			}
		}
		// thrown if it was an invalid request
		catch (InvalidRequestException e) {
			errorLog.write(new StringBuffer("Invalid request from ").append(client).toString()); 
			errorLog.flush(); 
			response.sendError(HttpServletResponse.SC_BAD_REQUEST); 
			return false; 
		}
		catch (InterruptedIOException e) {
			/* see if we actually read any bytes - if we didn't,
			   then the client probably just closed an open
			   keep alive connection - if we did, then we're
			   miffed that we couldn't read the rest of the request */
			if (request.getTotalBytes() == 0) {
				return false; 
			}
			else {
				throw e; 
			}
		}

		/* 
		   incoming socketException could be caused by a closing keepalive
		   connection by the user agent. - pass it through..
		   we will get a 'broken pipe' in the response */
		catch (SocketException e) {
			throw e; 
		}

		catch (IOException e) {
			/* BrokenPipes are handled as SocketExceptions */
			if (e.getMessage() != null && e.getMessage().indexOf("Broken pipe") != -1) {
				throw e; 
			}
			else {
				errorLog.write("IOException when reading header"); 
				errorLog.write(e); 
				errorLog.flush(); 
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); 
				return false; 
			}
		}

		catch (Exception e) {
			errorLog.write("Exception when reading header"); 
			errorLog.write(e); 
			errorLog.flush(); 
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); 
			return false; 
		}

		// http/1.1 parsing and variable setup
		if (request.getMajorVersion() == 1 && request.getMinorVersion() > 0) {
			boolean val = handleAcceptHeaders(request, response); 
			if (val == false) {
				return val; 
			}
			String s = request.getHeader("Transfer-Encoding"); 
			if ("chunked".equals(s)) {
				request.setInputStream(new ChunkedInputStream(request.getInputStream())); 
				// no length limit: the chunked stream ends where the body ends
				((HttpInputStream)request.getInputStream()).setContentLength(-1); 
			}
		}

		// Major version 0 and HTTP/1.0 get the keep-alive header. Every 1.x request is answered as
		// HTTP/1.1, and major versions above 1 get 505.
		if (request.getMajorVersion() < 1) {
			response.printKeepAlive(); 
		}
		else if (request.getMajorVersion() == 1) {
			if (request.getMinorVersion() == 0) {
				response.printKeepAlive(); 
			}
			response.setProtocol("HTTP/1.1"); 
			response.setHeader("Server", serverInfo); 
		}
		else {
			response.sendError(HttpServletResponse.SC_HTTP_VERSION_NOT_SUPPORTED); 
			return false; 
		}

		/* an HTTP/1.1 OPTIONS request for '*' is answered with the
		   list of supported methods */

		if (request.getMajorVersion() == 1 && request.getMinorVersion() > 0 && request.getMethod().equals("OPTIONS") && request.getRequestURI().equals("*")) {
			Object req = null; 
			String comma = ","; 
			// Builds "GET, HEAD, TRACE, OPTIONS".
			String s = new StringBuffer(String.valueOf("GET")).append(comma).append(" HEAD").toString(); 
			s = new StringBuffer(String.valueOf(s)).append(comma).append(" TRACE").toString(); 
			s = new StringBuffer(String.valueOf(s)).append(comma).append(" OPTIONS").toString(); 
			response.setHeader("Allow", s); 
			response.writeHeaders(); 
			logTheReq(request, response); 
			return response.getKeepAlive(); 
		}

		/*
		 * let the rules class parse the path into a servlet name
		 */
		String servletName = getRules().parsePath(request, response, this, service); 
		ServletManager manager; 
		if (servletName == null) {
			return false; 
		}
		else {
			manager = service.getServletManager(); 
		}

		/* set the Keep-Alive flag for this connection.  */
		response.setKeepAlive(request.getKeepAlive() && (++numRequests < keepAliveCount)); 

		try {
			servletName = setQueryString(servletName, request); /*may throw IOException*/
			service.getServletManager().callServletService(servletName, request, response); 
			/* finish off the request if the servlet hasn't finished it on its
			   own. */
			request.finish(); 
			response.finish(); 
			/* update average perf info */
			service.performanceInfo.update(request); 
		}
		catch (InstantiationException e) {
			// A servlet that cannot be instantiated is reported as not found rather than as a
			// server error.
			response.sendError(HttpServletResponse.SC_NOT_FOUND); 
		}
		catch (InvokerException e) {
			/* If the servlet could not be loaded, return a not found
			   error, otherwise a more verbose HTML error page.
			 */
			Exception E = e.getException(); 
			if (E instanceof InstantiationException) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND); 
			}
			else {
				reportException(E, manager, servletName, request, response); 
			}
		}
		/*
		 * incoming socketException could be caused by a closing keepalive
		 * connection by the user agent. - pass it through..
		 * we will get a 'broken pipe' in the response.
		 */
		catch (SocketException e) {
			throw e; 
		}
		catch (IOException e) {
		/*
		 * BrokenPipes are handled as SocketExceptions.
		 */
			if (e.getMessage() != null && e.getMessage().indexOf("Broken pipe") != -1) {
				throw e; 
			}
			else {
				// Other I/O failures are wrapped so that the stack trace becomes the message
				// shown, escaped, on the error page.
				StringWriter sw = new StringWriter(); 
				e.printStackTrace(new PrintWriter(sw)); 
				reportException(new ServletException(sw.toString()), manager, servletName, request, response); 
			}
		}
		catch (Exception e) {
			reportException(e, manager, servletName, request, response); 
		}
		/* If the user hasn't set an access log in the server
		   properties file, we should complain. */
		if (accessLog == null) {
			errorLog.write("access log is not set in HttpServiceHandler"); 
		}
		logTheReq(request, response); 
		return response.getKeepAlive(); 
    }


	/**
	 * This routine is used to seperate the query string from the
	 * path to the servlet, and store it in the query string.
	 * It returns the servlet path.
	 * @param singleslashPath Path minus a *single* leading slash
 	 */

	private String setQueryString(String singleslashPath, HttpServiceRequest request)
		throws IOException
	{
		// Example: path "foo?a=1" with an existing query "b=2" gives path "foo" and query
		// "a=1&b=2".
		int questionmark = singleslashPath.indexOf('?'); 
		if (questionmark == -1) {
			/* Not present */
			return singleslashPath; 
		}
		String query = singleslashPath.substring(questionmark + 1); 
		String querysresetvalue; 
		if ((querysresetvalue = request.getQueryString()) != null) {
			query = new StringBuffer(String.valueOf(query)).append('&').append(querysresetvalue).toString(); 
		}
		singleslashPath = singleslashPath.substring(0, questionmark); 
		try {
			// A malformed query leaves the parameters as they were, but the combined query string
			// is still stored.
			request.setParameters(HttpUtils.parseQueryString(query)); 
		}
		catch (IllegalArgumentException e) {
			/* query has data in an illegal format */
		}
		request.setQueryString(query); 
		return singleslashPath; 
    }


	private void logTheReq(HttpServiceRequest request, HttpServiceResponse response) 
		throws IOException 
	{
		accessLog.write(request, response); 
		agentLog.write(request, response); 
		refererLog.write(request, response); 
    }


	private boolean handleAcceptHeaders(HttpServiceRequest request, HttpServiceResponse response) 
		throws IOException 
	{
		Object req = null; 
		String s = request.getHeader("Accept"); 
		if (s != null) {
			/* accept code must go first so that q values can be
			   retrieved by charset, language, and encoding */
			acceptHeader = new HttpAccept(params, s, request, response); 
			request.setAccept(acceptHeader); 
		}
		s = request.getHeader("Accept-Charset"); 
		if (s != null) {
			request.setAcceptCharset(new HttpAcceptCharset(params, s, request, response)); 
		}
		s = request.getHeader("Accept-Language"); 
		if (s != null) {
			request.setAcceptLanguage(new HttpAcceptLanguage(params, s, request, response)); 
		}

		s = request.getHeader("Accept-Encoding"); 
		if (s != null) {
			request.setAcceptEncoding(new HttpAcceptEncoding(params, s, request, response)); 
		}
		// This always returns true.
		return true; 
    }

	private void
	reportException (Exception E, ServletManager manager, String servletName,
			 HttpServiceRequest request, HttpServiceResponse response)
	    throws IOException
	{
	    StringBuffer       whatToReport = new StringBuffer();
	    int			severity = 2; // log level
	    String		requestURL;
	    boolean		isInvoker;

	    requestURL = HttpUtils.getRequestURL (request).toString();
	    // Through the invoker, the servlet name is the exception message up to its first ':'. For
	    // example, "snoop: failed" gives "snoop".
	    isInvoker  = servletName.equals ("invoker");
	    if ((E.getMessage() != null) && isInvoker) {
		StringTokenizer stok = new StringTokenizer(E.getMessage(), ":");
		servletName = stok.nextToken();
	    }
	    // The servlet name, URL and message come from the request or the exception, so each is
	    // escaped before going into the HTML page.
	    whatToReport.append ("<P>The servlet named \"<b>");
	    whatToReport.append (escapeHtml (servletName));
	    whatToReport.append ("</b>\", at the requested URL\n");
	    whatToReport.append ("<blockquote>");
	    whatToReport.append ("<a href=\"");
	    whatToReport.append (escapeHtml (requestURL));
	    whatToReport.append ("\">\n");
	    whatToReport.append (escapeHtml (requestURL));
	    whatToReport.append ("</a>");
	    whatToReport.append ("</blockquote>\n");
	    whatToReport.append ("reported this exception:");
	    whatToReport.append ("<em><blockquote>\n");
	    String message;
	    if ((message = E.getMessage()) == null)
		message = E.toString();
	    whatToReport.append (escapeHtml (message));
	    whatToReport.append ("</blockquote></em>\n");
	    whatToReport.append ("<P>The administrator of this web server");
	    whatToReport.append (" should resolve this problem.");

	    // The connection is closed after an error page, whatever the client asked for.
	    response.setKeepAlive (false);
	    response.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
				whatToReport.toString());

	    if (E instanceof IOException) {
		message = E.getMessage();

		// Some broken pipe cases we can't catch early,
		// so they don't necessarily mean a misbehaving servlet
		// and avoiding the stack trace is nice though still not
		// worth worrying about
		if ((message != null) && (message.indexOf ("Broken pipe") != -1))
		    severity = 3;
		else
		    severity = 2;
	    } else if (E instanceof UnavailableException) {
		Servlet servlet;
		UnavailableException ue;
		Servlet servletInstance;

		ue = (UnavailableException) E;
		servlet = ue.getServlet();

		servletInstance = manager.getServlet (servletName);
		// A named servlet is unloaded only when the exception names that same registered instance.
		// One servlet throwing on behalf of another only gets logged.
		if ((isInvoker == false) && (servlet == null ||
					     servlet != servletInstance))
		{
		    // servlet may have disabled some other servlet..
		    // dactivating other instances is a definite no-no!

		    errorLog.write (1,
			"** Servlet " + servletName + " called an"
			+ " unavailable servlet," 
			+ " which can't be disabled."); 
		} else {
		    errorLog.write (1, "** Disabling servlet "
			    + servletName + " due to unavailability");

		    // ensure that it will never be called again..

		    try {
			manager.unloadServlet (servletName);
		    } catch (Exception f) {
			errorLog.write (1, "** Can't remove servlet "
				+ servletName);
			errorLog.write (1, f);
		    }

		    if (ue.isPermanent())
			errorLog.write (1,
			    "** Check error log to see what administrative action is needed before restarting the server.");

		    // some sort of deadly error
		    severity = 1;
		}

	    } else {
		// any other error is cause for concern..
		severity = 1;
	    }
	    errorLog.write (severity, "Exception in servlet " + servletName);
	    errorLog.write (severity, E);
	    errorLog.flush();
	}

	/**
	 * null passes through unchanged. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, which
	 * is safe in both element text and quoted attributes.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null; 
		}
		StringBuffer buf = new StringBuffer(s.length()); 
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i); 
			switch (c) {
				case '<': buf.append("&lt;"); break; 
				case '>': buf.append("&gt;"); break; 
				case '&': buf.append("&amp;"); break; 
				case '"': buf.append("&quot;"); break; 
				case '\'': buf.append("&#39;"); break; 
				default: buf.append(c); 
			}
		}
		return buf.toString(); 
	}

	/*
	 * This routine parses a full URL from a proxy request, like
	 * http://host.example:8080/..., and checks whether its host
	 * and port name this server.
	 */
	protected void proxyRequestParse(String p) {
		MessageBytes protocol, host, url, port; 
		protocol = new MessageBytes(); 
		host = new MessageBytes(); 
		url = new MessageBytes(); 
		port = new MessageBytes(); 
		int bpos = 0; 
		byte[] bytes = new byte[p.length()]; 
		// This getBytes overload keeps only the low eight bits of each char.
		p.getBytes(0, p.length(), bytes, 0); 
		for (int pos = 0; pos < bytes.length; pos++) {
			if (bytes[pos] == '/' && pos != 0 && bytes[pos - 1] == ':') {
				protocol.setBytes(bytes, 0, pos-1); 
				bpos = pos; 
				break; 
			}
		}
		while (bytes[bpos] == '/') bpos++; 
		int hpos = bpos; 
		while (hpos < bytes.length && bytes[hpos] != ':' && bytes[hpos] != '/') {
			hpos++; 
		}
		host.setBytes(bytes, bpos, hpos - bpos); 
		if (isLocal(host.toString())) {
			int upos = hpos; 
			if (hpos < bytes.length && bytes[hpos] == ':') {
				while (bytes[hpos] != '/') 
					hpos++; 
				port.setBytes(bytes, upos + 1, hpos - upos - 1); 
				p = port.toString(); 
			}
			// no port given, assume the default
			else {
				p = "80"; 
			}
			if (p.equals(new Integer(socket.getPort()).toString())) {
				hpos = upos; 
			}
		}
	}

	/* 
	   local host in proxy mode - this basically checks
	   if we're getting a full uri about our own server
	   coming to us as a request */
	private boolean isLocal(String hostname) {
		// True when the proxy settings match the host name as one of this server's own names.
		if (service.getProxyProperties().matchLocalHost(hostname) != null) {
			return true; 
		}
		return false; 
	}

    void setFilterThread(Thread thr) {
	filterThread = thr;
    }

    protected void setDocRoot(String dummy) {
        docRoot = dummy;
    }


	/*
	 * Uses the document root of the requested virtual host for
	 * file-like resources. If the host has no known document root,
	 * the docRoot is left unchanged.
	 */
	protected void setDocRoot(String hostPort, String resourceType, String uri) {
		// Only file-like resources switch to a per-host root. Admin and applet paths keep the
		// connection's root.
		if (hostPort == null) {
			return; 
		}
		else if (!resourceType.equals("file") && !resourceType.equals("cgi-bin") && !resourceType.equals("ssinclude") && !resourceType.equals("pageCompile")) {
			return; 
		}
		else if (uri.startsWith("admin") || uri.startsWith("applet")) {
			return; 
		}

		String host; 
		StringTokenizer stok; 
		stok = new StringTokenizer(hostPort, ":"); 
		host = stok.nextToken(); // ignore port for now.
		String root = params.getDocRoot(host); 
		if (root != null) {
			docRoot = root; 
		}
	}


    // implementation of methods in ServletConnection for pure servlets

    /**
     * Get the name of the server.
     * It uses the serverEndpoint, and if that returns "*"
     * (which it does in a default installation),
     * the default host name is returned.
     */
    public String getServerName() {
	// Computed once and cached. "*" stands for all interfaces, so the default host is used
	// instead.
	if (serverName == null) {
	    serverName = serviceEndpoint.getInterface();
	    if (serverName.equals("*")) {
		serverName = ServerProcess.getParameters().getDefaultHost();
	    }
	}
	return serverName;
    }


    public int getServerPort() {
	return serviceEndpoint.getPort();
    }

    /**
     * This name may be an IP address if we couldn't get the name.
     */
    public String getRemoteHost() {
	return client.getHostName();
    }


    public String getRemoteAddr() {
	// On a cache miss the numeric address is returned.
	String address = addressCache.lookup(client);
	if (address == null) {
	    // there was no cached value, just return the straight address
	    return client.getHostAddress();
	} else {
	    return address;
	}
    }

    
    public InputStream getInputStream()
	throws IOException
    {
	return socket.getInputStream();
    }
    
    
    public OutputStream getOutputStream()
	throws IOException
    {
	return socket.getOutputStream();
    }

	private String[] createChain(String s) {
		return TypeUtil.stringToArray(s, ","); 
	}

    /**
     * Finish initializing service connection thread for actual service.
     */
	private void initialize() {
		// serverInfo takes the form "JavaWebServer/" plus the configured version and is sent as
		// the Server header on HTTP/1.x responses.
		params = (HttpServiceParameters)service.getParameters(); 
		StringBuffer buf = new StringBuffer("JavaWebServer/"); 
		buf.append(params.getVersion()); 
		serverInfo = buf.toString(); 
		accessLog = service.accessLog; 
		if (accessLog == null) {
			System.out.println("Why is the access log null?"); 
		}
		agentLog = service.agentLog; 
		refererLog = service.refererLog; 
		errorLog = service.errorLog; 
		eventLog = service.eventLog; 
		// update() may replace this later when filters are toggled.
		filterManager = service.filterManager; 
		if (filterManager != null) {
			res.setFilterManager(filterManager); 
		}
		initialized = true; 
	}

}
