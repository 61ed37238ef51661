/*
 * Servlet that serves server-side-include templates. GET and POST obtain a ParsedDocument and let
 * it write the response, while PUT and DELETE always end in an error status. For filter requests
 * the template comes from the request body. Otherwise it comes from the translated file path: it
 * is looked up through the "memory-cache" servlet when one exists, and parsed directly when there
 * is none or the lookup returns nothing. Servlet chunks call back into callServletService to run
 * included servlets through the server's servlet manager.
 */
package com.sun.server.http.ssi;

import com.sun.server.ServletManager;
import com.sun.server.http.HttpService;
import com.sun.server.http.HttpServletContext;
import com.sun.server.log.TraceLog;
import com.sun.server.util.MemoryCache;
import com.sun.server.util.MemoryCacheEntry;
import com.sun.server.util.MemoryCacheHandler;
import com.sun.server.util.SimpleHashtable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;

/**
 * Merges static templates and servlet invocation.
 * Supports NCSA syntax.
 * Supports "ServletChaining".
 *
 */
public class ServerSideInclude extends HttpServlet implements MemoryCacheHandler {
    
    private static final boolean debug = false;

    HttpService service;
    TraceLog errlog;
    ServletManager servletManager;


    /**
     *    Method invoked by mem cache after a cache miss.
     */
    public MemoryCacheEntry handleCacheMiss(String key, Object data) {
	// The returned entry has not read the file; ParsedDocument.init parses it and records its
	// timestamp.
	MemoryCacheData mcdata = (MemoryCacheData)data;
	return new ParsedDocument(this, mcdata.file);
    }


    /**
     *    Method invoked by mem cache to obtain an estimate size of the cache entry.
     */
    public long getEstimatedEntrySize(String key, Object data) {
	// File length in bytes serves as the estimate, the same figure ParsedDocument.getSize reports.
	return ((MemoryCacheData)data).file.length();
    }
    
    /**
     *    Write an error to the error log.
     */
    protected void errlog(int level, String string) {
	errlog.write(level, string);
    }
    
    
    /**
     *    Write an error to the error log.
     */
    protected void errlog(String string) {
	errlog.write(2, string);
    }


    /**
     *    Call servlet as part of ServerSideInclude.
     */
    protected void callServletService(String name, String code, String codebase, HttpServletRequest req, HttpServletResponse res,
				   Properties props, Hashtable params)
	throws ServletException, IOException {
	// code falls back to name, and below name falls back to code, so either alone identifies the
	// servlet.
	if (code == null) code = name;
	
	try {
	    // create request

	    HttpRequest ssiReq = (HttpRequest)(((HttpRequest)req).clone());
	    
	    // get parameters

	    Dictionary dict = new SimpleHashtable(23);
	    // For keys in both the request and the tag, request values come first: request a=[x] plus
	    // tag a=[y] gives a=[x, y].
	    Enumeration names = req.getParameterNames ();
	    while (names.hasMoreElements ()) {
		String key = (String)names.nextElement ();
		String[] orig = req.getParameterValues(key);
		String[] param = (String[]) params.get(key);

		if (param != null) {
		    String tmp[] = new String[orig.length + param.length];
		    System.arraycopy(orig, 0, tmp, 0, orig.length);
		    System.arraycopy(param, 0, tmp, orig.length, param.length);
		    dict.put(key, tmp);
		}
		else
		    dict.put(key, orig);
	    }

	    // set copied parameters

	    names = params.keys();
	    // Tag parameters the request lacks are added unchanged.
	    while (names.hasMoreElements()) {
		String key = (String)names.nextElement();
		if (dict.get(key) == null)
		    dict.put(key, params.get(key));
	    }

	    ssiReq.setParametersDictionary(dict);
	    
	    
	    if (name == null)
		name = code;
	    
	    try {
		// Load failures are ignored; the lookup and call below run regardless.
		servletManager.loadServlet(name, code, codebase, props);
	    }
	    catch (Exception e) {
		// continue anyway
	    }

	    // Stops a template from including the SSI servlet itself, which would include again
	    // without end.
	    if (servletManager.getServlet(name) == this) 
		throw new ServletException("Recursive SSI setting !");

	    servletManager.callServletService(name, ssiReq, res);
	}
	catch (ServletException e) {
	    // ServletExceptions pass through; others are wrapped with their full stack trace as the
	    // message.
	    throw e;
	}
	catch (Exception e) {
	    StringWriter out = new StringWriter();
	    e.printStackTrace(new PrintWriter(out));
	    throw new ServletException(out.toString());
	}
    }


    /**
     * Filtered requests are parsed from the request input every time and never cached.
     */
    private void doService(HttpServletRequest req, HttpServletResponse res) throws ServletException {

	BufferedReader reader;
	ParsedDocument doc = null;

	String pathTranslated = req.getPathTranslated();


	if (((HttpRequest)req).isFilterRequest()) {
	    
	    /* request filtering */
	    
	    try {

		reader = new BufferedReader(new InputStreamReader(req.getInputStream()));
		doc = new ParsedDocument(this, reader);
	    }
	    catch (IOException e) {
		errlog("IO error while parsing filtered input");
		throw new ServletException("IO error: unable to filter");
	    }
	}
	else {

	    /* regular request */

	    MemoryCache cache = (MemoryCache)this.getServletContext().getServlet("memory-cache");
	    // Without a memory-cache servlet, or when the lookup returns null, the file is parsed
	    // directly below.
	    if (cache != null) {
		Object oldEntry = null;
		Object entryData = null;

		// The key is the translated path; the data carries the file used by isFresh, getSize and
		// init.
		MemoryCacheData data = new MemoryCacheData(this, new File(pathTranslated));
		oldEntry = cache.lookupEntry(this, pathTranslated, data);

		if (oldEntry != null)
		    doc = (ParsedDocument)oldEntry;
	    }

	    if (doc == null) {
		try {
		    FileReader fileReader = new FileReader(pathTranslated);
		    doc = new ParsedDocument(this, fileReader);
		}
		catch (FileNotFoundException e) {
		    try {
			// A missing file answers 404; a failure to send it is ignored.
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		    }
		    catch (IOException errorException) {
		    }
		    return;
		}
		catch (IOException e) {
		    errlog("IO error while parsing \"" + pathTranslated + "\".");
		    throw new ServletException("IO error: unable to parse" + "\"" + pathTranslated + "\"");
		}
	    }
	}

	try {

	    // An IOException while writing is logged and rethrown as ServletException.
	    doc.service(req, res);
	    res.getWriter().flush();
	}
	catch (IOException e) {
	    errlog("Instantiating parsed document \"" + pathTranslated + "\" failed " + "(IO error)");
	    throw new ServletException("IO error while instantiating parsed  document for \"" + pathTranslated + "\"");
	}
    }


    /**
     *    Rejects PUT and DELETE requests: 404 if the file does not exist, 403 otherwise.
     */
    public void doPutDelete(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException {
	String pathInfo = req.getPathInfo();

	String pathTranslated = req.getPathTranslated();


	// Without a translated path there is no file to test, so the request is refused outright.
	if (pathTranslated == null) {
	    res.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
	}

	File file = new File(pathTranslated);
	if (!file.exists()) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
	
	res.sendError(HttpServletResponse.SC_FORBIDDEN);
    }



    /**
     *    Calls the <code>doService</code> method.
     *
     *    @see javax.servlet.http.HttpServlet#doGet
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
	doService(req, res);
    }
    
    
    /**
     *    Calls the <code>doService</code> method.
     *
     *    @see javax.servlet.http.HttpServlet#doPost
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException {
	doService(req, res);
    }


    public void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	this.doPutDelete(req, res);
    }


    public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	this.doPutDelete(req, res);
    }


    /**
     *    Initializes the servlet.
     *
     *    @param conf javax.servlet.ServletConfig object that 
     *    contains configuration information for the servlet.
     */
    public void init(ServletConfig conf) throws ServletException {
	// Must run before any request: the service, servlet manager and error log set here are used by
	// doService, callServletService and errlog.
	super.init(conf);

	HttpServletContext context = (HttpServletContext)getServletContext();
	service = context.getService();

	servletManager = service.getServletManager ();
	errlog = service.errorLog;
    }
}
