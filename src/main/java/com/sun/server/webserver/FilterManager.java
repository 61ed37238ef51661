package com.sun.server.webserver;

import com.sun.server.http.HttpServletManager;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * This class manages a filter chain.  It holds the filter properties 
 * for later and when a message is received, it launches the 
 * servlet after setting up the pipe between filters.
 */
class FilterManager {
    private HttpService service;
    private ExProperties filterProps;
    private Servlet fileServlet;
    private FilterThread thread;

    /**
     * Pass in a properties list of servlet filters. When set-up chain is 
     * called, this list is used to find the filter for the mime type
     */
    public FilterManager(HttpService service, ExProperties filterProps) {
	this.service = service;
	this.filterProps = filterProps;
    }
    
    /**
     * Launches the next servlet of the chain. Returns false if none is
     * given or it cannot be launched.
     */
    public boolean chainNextServlet(HttpServiceRequest req, HttpServiceResponse resp, 
				    String nextFilter) {
	// A null name ends the chain.
	if(nextFilter == null) 
	    return false;
	try {
	    launchServlet((HttpServletManager)service.getServletManager(), 
			  nextFilter, req, resp);
	}
	catch (Exception ex) {
	    ErrorMessages.error("filter manager failed to launch servlet: " + 
				nextFilter, ex);
	    return false;
	}
	return true;
    }

    /**
     * Launches the filter servlet configured for the given MIME type.
     * Returns false if there is none or it cannot be launched.
     */
    public boolean setUpChain(HttpServiceRequest req, HttpServiceResponse resp, 
			      String targetMime) {
	if(targetMime == null) 
	    return false;
	// filterProps maps a MIME type to the filter servlet's name.
	String nextServlet = (String)filterProps.get(targetMime);
	if(nextServlet == null)
	    return false;
	try {
	    launchServlet((HttpServletManager)service.getServletManager(), 
			  nextServlet, req, resp);
	}
	catch (Exception ex) {
	    ErrorMessages.error("filter manager failed to launch servlet: " + 
				nextServlet, ex);
	    return false;
	}
	return true;
    }
 
    private void launchServlet(HttpServletManager fileinfo, String nextServlet, 
				HttpServiceRequest req, HttpServiceResponse resp) 
        throws IOException, ServletException {
	// The current response's output is redirected into pos (below), so the next filter reads it
	// from pis as its request body.
	PipedInputStream pis = new PipedInputStream();
	PipedOutputStream pos = new PipedOutputStream(pis);
	HttpServiceRequest nreq = new HttpServiceRequest();
	nreq.init(req.getConnection());
	nreq.setMethod(req.getMethod());
	((HttpInputStream)nreq.getInputStream()).next();
	nreq.setRawInputStream(pis);
	// The previous stage's response headers become the next stage's request headers, and
	// Authorization is carried over from the original request.
	nreq.setHeaders(resp.getHeaders());
	nreq.setHeader("Authorization", req.getHeader("Authorization"));
	nreq.setParameters(getParameters(req));
	nreq.setRequest(req);
	nreq.setScheme(req.getScheme());
	nreq.setRequestPath(req.getRequestPath());
	nreq.setServletPath(req.getServletPath());
	nreq.setServletPath(req.getServletPath());
	nreq.setPathInfo(req.getPathInfo());
	HttpServiceResponse nres = new HttpServiceResponse(resp.getHandler());
	nres.init(resp.getHandler());
	nres.next();
	nres.setFilterManager(resp.getFilterManager());
	nres.setRawOutputStream(resp.getRawOutputStream(), true);
	// HTTP/1.0 and earlier get keep-alive printed. Major version 1 replies as HTTP/1.1. Higher
	// majors get 505 and no filter is started.
	if(req.getMajorVersion() < 1)
	    nres.printKeepAlive();
	else if(req.getMajorVersion() == 1){
	    if(req.getMinorVersion() == 0)
		nres.printKeepAlive();
	    nres.setProtocol("HTTP/1.1");
	}
	else {
	    nres.sendError(HttpServletResponse.SC_HTTP_VERSION_NOT_SUPPORTED);
	    return;
	}
	nres.setServletChain(resp.getServletChain());
	nres.setPositionInChain(resp.getPositionInChain() + 1);
	// The handler waits for close, and the filter's stream signals it. This keeps the connection
	// open until the filter thread finishes writing.
	resp.getHandler().setWaitOnClose();
	HttpOutputStream hos = nres.getHttpOutputStream();
	hos.setSignalOnClose(resp.getHandler());
	hos.setInFilter();
	resp.getHttpOutputStream().setInFilter();
	// This must follow the setRawOutputStream call on nres above, since it swaps resp's stream for
	// the pipe.
	resp.setRawOutputStreamNewBuffer(pos, false);
	try {
	    thread = new FilterThread(service);
	    thread.init(fileinfo, nextServlet, nreq, nres);
	    // A piped stream's reader and writer must be on different threads, so the filter runs on
	    // its own thread.
	    thread.start();
	}
	catch (Exception ex) {
	    ErrorMessages.error("filter manager failed to start filterThread", ex);
	}
    }

    /**
     * Only the first value of each parameter name is copied.
     */
    private Hashtable getParameters(HttpServiceRequest req) {
	Hashtable parameters = new Hashtable();
	Enumeration names = req.getParameterNames();
	while(names.hasMoreElements()){
	    Object key;
	    parameters.put(key = names.nextElement(), req.getParameter((String)key));
	}
	return parameters;
    }
}
