package com.sun.server.webserver;

import com.sun.server.http.HttpServletContext;
import com.sun.server.util.ExProperties;
import com.sun.server.util.FileCache;
import com.sun.server.util.FileCacheEntry;
import com.sun.server.util.FileCacheMissContext;
import com.sun.server.util.TypeUtil;
import com.sun.server.webserver.util.FileOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.CacheControlHeader;
import sun.servlet.http.HttpRequest;

/**
 * The file servlet handles requests for files.
 */
public class FileServlet extends com.sun.server.http.FileServlet implements FileCacheMissContext, Observer{
     // Package Private.
    HttpServletContext sc;
    private HttpService service;
    private HttpServiceParameters params;
    private static Vector currentUpdates = new Vector();
    private FileOperations fileops;
    private static boolean isUnix; 
    static {
        // The platform is read once at class load. Any os.name starting with "Windows " or equal
        // to "macos" counts as non-Unix, which picks the file-name check in service().
        String osName = System.getProperty("os.name");
        isUnix = (!osName.startsWith("Windows ")) && !osName.equals("macos");
    }

    /**
     * Initializes servlet.
     */
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	sc = (HttpServletContext)getServletContext();
	service = (HttpService)sc.getService();
	params = (HttpServiceParameters)service.getParameters();
        // An empty welcome setting builds FileOperations with no list. Otherwise the list is split
        // on '|', so "index.html|index.htm" gives two names, tried in that order.
        if(!params.getWelcome().equals("")) {
            fileops = new FileOperations(TypeUtil.stringToArray(params.getWelcome(), "|"));
        } else {
            fileops = new FileOperations();
        }
        // Registering here makes update() run on each configuration change, so the welcome list
        // follows the live settings.
        service.getConfiguration().addObserver(this);
    }

   /**
    * Called when the configuration changes. Rebuilds the file operations
    * from the new welcome file list.
    */
   public void update(Observable obs, Object obj) {
        String errorMsg = ""; 
        ExProperties props;
        String welcomestr;
        try {
            props = (ExProperties)obj;
            welcomestr = params.getWelcome(props);
            if(!welcomestr.equals("")) {
                fileops = new FileOperations(TypeUtil.stringToArray(welcomestr, "|"));
            }
            else {
                fileops = new FileOperations();
            }
        }catch(ClassCastException ce) {
            return;
        }
   }
   
    
    /**
     * Does nothing; requests are handled in service.
     */
    protected void doGet (HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException {
    }
    
    private String getFileName(String path) {
        // Returns the text after the last separator, e.g. "/a/b.html" gives "b.html". With no
        // separator, -1 + 1 = 0 returns the whole path.
        return path.substring(path.lastIndexOf(File.separator) + 1);   
    }
    
    /**
     * Handles GET, HEAD, PUT and DELETE requests for files; other methods
     * are rejected or handed to the superclass.
     */
    public void service(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException {
        
	boolean conditionalGet = false;
	boolean headOnly = false;
	// These defaults apply when the request is not an HttpServiceRequest. Such requests count as
	// pre-1.1, so TRACE and OPTIONS get 400 and GET/HEAD go to the superclass.
	int major=0, minor=9;
        String method = req.getMethod();
	if(req instanceof HttpServiceRequest && resp instanceof HttpServiceResponse){
	    HttpServiceRequest httpreq = (HttpServiceRequest)req;
	    HttpServiceResponse httpres = (HttpServiceResponse)resp;
	    major = httpreq.getMajorVersion();
	    minor = httpreq.getMinorVersion();
	}
	// Only GET is flagged here; the flag is later passed to sendResponse as writeBody, so HEAD
	// gets the same headers without a body.
	if(method.equals("GET")) { 
            conditionalGet = true; 
        }
	else if(method.equals("HEAD")) { 
            headOnly = true; 
        }
        else {
	    if(method.equals("LINK") || method.equals("UNLINK")) {
		resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		return;
	    }
	    else if((major == 1 && minor >= 1) && method.equals("TRACE")){
		super.doTrace(req, resp);
		return;
	    }
	    else if((major == 1 && minor >= 1) && method.equals("OPTIONS")){
		super.doOptions(req, resp);
		return;
	    }
	    if(!(method.equals("PUT") || method.equals("DELETE"))) {
		// BAD method.
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		return;
	    }
	}

	String pathInfo = req.getPathInfo();
	String pathTranslated = req.getPathTranslated();
	// File name not found.
	if (pathTranslated == null) {
	    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
	}
	// Serve welcome file or process dir if pathinfo ends with '/'.
	if (pathInfo.endsWith("/")) {
            // PUT and DELETE on a path ending in '/' skip the welcome lookup and act on the
            // directory path itself.
            if(!method.equals("PUT") && !method.equals("DELETE")) {
                String welcomefile = getWelcomeFile(fileops.getWelcomeFiles(),
                                     pathInfo, pathTranslated, req, resp);
                // Null means a response was already written (directory listing, SSI or page
                // compile), so nothing more is sent.
                if(welcomefile == null) {
                    return;
                }
                pathInfo = pathInfo + welcomefile;
                pathTranslated = pathTranslated + welcomefile;
            }
	}
	// Get the MIME type.
	File file = new File(pathTranslated);
	String mimetype = sc.getMimeType(file.getName());
        String absolutename = getFileName(file.getAbsolutePath());
        // Serves a file only under its exact name. On Unix, a name with leading or trailing
        // whitespace gets 404. Elsewhere, the last component must equal that of the canonical
        // path, so a spelling that the file system resolves to a different name gets 404.
        if((isUnix && !absolutename.equals(absolutename.trim())) || 
            !isUnix && !absolutename.equals(getFileName(file.getCanonicalPath())) ) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
	// GET and HEAD requests below HTTP/1.1 go to the superclass.
	if ((conditionalGet || headOnly) && 
	    (major < 1 || (major == 1 && minor < 1))) {
	    super.service(req, resp);
	    return;
	}

        // Range requests skip the cache because a cached entry is always written whole.
        boolean useCache = (cache != null) && 
	    (req.getHeader("Range") == null) && 
	    (params.getRamCacheEntrySize() != 0);

	int accepts = 0;
	// -1 means composePathInfo has already responded. 1 means it rewrote the request path, so the
	// paths and the File are read again from the request.
	if((accepts = HttpAcceptBase.composePathInfo(req, resp)) == -1)
	    return;
	else if(accepts == 1){
	    pathTranslated = req.getPathTranslated();
	    pathInfo = req.getPathInfo();
	    file = new File(pathTranslated);
	}
        // File.lastModified returns 0 for a missing file. PUT is exempt because it may create the
        // file.
        long lastmod = file.lastModified();
        if (lastmod == 0L && !method.equals("PUT")) { 
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
	// If does not have a "If-Modified-Since" or "If-None-Match" or "Range:"
	// header execute a regular get or head request.
	boolean answered = isConditionalGet(req, resp, 
	    useCache, pathTranslated, file, lastmod);
	if (!answered &&
	    (conditionalGet || headOnly)) {
	    sendResponse(req, resp, conditionalGet, useCache, pathInfo,
			 pathTranslated, file, mimetype, lastmod);
	}
	else if(!answered && (method.equals("PUT") || method.equals("DELETE")))
	    fileops.handlePutDeleteRequest(req, resp, pathInfo, pathTranslated, file, lastmod);
	// Without keep-alive the stream is closed to end the connection. Any exception, including a
	// request that is not an HttpRequest, is swallowed.
	try {
	    if (!((HttpRequest)req).getKeepAlive())
		resp.getOutputStream().close();
	} 
	catch (Exception ex) {}
    }

    /**
     * Returns the Object which handles file operations
     */
    public FileOperations getFileOps() {
        return fileops;
    }
    
    /**
     * Returns the welcome file that is served
     */
    private String getWelcomeFile(String[] welcome, String pathInfo, 
                                String pathTranslated, HttpServletRequest req,
                                HttpServletResponse resp) 
                                throws ServletException, IOException {
    	// With no welcome list the directory itself is processed.
    	if (welcome == null) {
            // Process dir instead.
    	    processDir(new File(pathTranslated), req, resp, pathInfo, pathTranslated);
    	    return null;
    	}else {
            for (int i=0; i<welcome.length; i++) {
                // Check to see if welcome file exists.
                File f = new File(pathTranslated, welcome[i]);
                if (f.exists()) {
                    // Use welcome file. Change the file names.
                    pathInfo += welcome[i];
                    pathTranslated += welcome[i];
    		    if(!(req instanceof HttpRequest)) 
    			throw new ServletException("unsupported request implementation");
    		    ((HttpRequest)req).setPathInfo(pathInfo);
    		    if(resp instanceof HttpServiceResponse)
    			((HttpServiceResponse)resp).setFilterManager(service.filterManager);
    		    String mimetype = sc.getMimeType(f.getName());
    		    if(mimetype.equals("java-internal/parsed-html")){
    			doSSI(req, resp);
    			return null;
    		    }
                    else if(mimetype.equals("java-internal/java-html")) {
                        doPageCompile(req, resp);
                        return null;
                    }
                    else {
                        // Only the bare name is returned; the caller appends it to both pathInfo
                        // and pathTranslated.
                        return welcome[i];
                    }
                }
            }
            // Process dir instead.
            processDir(new File(pathTranslated), req, resp, pathInfo, pathTranslated);
        }
        return null;
    }

    /**
     * Checks to see if a get can be made conditional.
     */
    private boolean isConditionalGet(HttpServletRequest req, HttpServletResponse resp, 
				    boolean useCache, String pathTranslated, 
				    File file, long lastmod) 
	throws IOException {
	// getDateHeader returns -1 when the header is absent. Header dates have whole seconds, so
	// lastmod is compared in whole seconds too.
	long dateint = req.getDateHeader("If-Modified-Since");
	long lastsec = lastmod / 1000 * 1000;
	// Need to look in the cache and find if the first 
	// argument (version field) of the "version," 
	//specification f the "If-Match" or "If-None-Match" 
	// headers is equal to the ETAG. 
	if (dateint != -1L && dateint >= lastsec) {
	    resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
	    // No Body ever for this case.
	    return true;
	}
	dateint = req.getDateHeader("If-Unmodified-Since");
	if (dateint != -1L && dateint < lastsec) {
	    resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
	    // No Body ever for this case.
	    return true;
	}
	String etag = null;
	// If-Match is checked first; when it is present, If-None-Match is not consulted.
	if ((etag = req.getHeader("If-Match")) != null) {
	    if (etag.equals("*")) {
		return false;
	    }
	    // Without the cache there is no ETag to compare, so any If-Match other than "*" fails.
	    if (!useCache) {
		resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
		return true;
	    }
	    FileCacheEntry entry = cache.lookup(pathTranslated, file, lastmod);
	    if (entry == null) {
		resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
		return true;
	    }
	    // This is a substring test, so a header listing several tags matches if any contains the
	    // entry's ETag.
	    if (etag.indexOf(entry.getETag()) == -1) {
		resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
		return true;
	    }
	    return false;
	}
	else if ((etag = req.getHeader("If-None-Match")) != null) {
	    // "*" means any current version, so every existing file gets 304.
	    if (etag.equals("*")) {
		resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
		return true;
	    }
	    else if (!useCache) {
		return false;
	    }
	    FileCacheEntry entry = cache.lookup(pathTranslated, file, lastmod);
	    if (entry == null) {
		return false;
	    }
	    if (etag.indexOf(entry.getETag()) == -1) {
		return false;
	    }
	    resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
	    return true;
	}
	return false;
    }

    /**
     * Returns a short description of the Servlet.
     */
    public String getServletInfo() {
	return "This Servlet is responsible for servicing files.";
    }

    /**
     * Checks the If-Range request header; only a missing header allows
     * a byte range response.
     */
    private boolean checkIfRange(HttpServletRequest req, long lastmod) 
	throws IOException, ServletException {
	// Any If-Range header disables byte ranges, and the full body is sent.
	String ifrange = req.getHeader("If-Range");
	if (ifrange == null) // No If-Range header preset.
	    return true;
	return false;
    }

    /**
     * Sends a response.
     */
    private void sendResponse(HttpServletRequest req, HttpServletResponse resp, 
			      boolean writeBody, boolean useCache,
			      String pathInfo, String pathTranslated,
			      File file, String mimetype, long lastmod)
    throws IOException, ServletException {
        InputStream is = null;
        try {
	    // True means FileOperations already answered the request.
	    if(fileops.handleIfModifiedSince(req, resp, lastmod))
		return;
	    else if(useCache && 
		cacheHit(pathTranslated, file, lastmod, req, resp, writeBody))
		return;
	    // The labeled block lets a directory with nothing to serve exit early while the finally
	    // block still runs.
	    running: {
	        if (file.isDirectory()) {
		    // try to process dir, and serve appropriate file
		    file = processDir(file, req, resp, pathInfo, pathTranslated);
		    if (file == null) {
			break running;
		    }
	        }
		is = new FileInputStream(file);
		int count = (int)file.length();
		// A MIME type the client does not accept gets 406.
		if (((HttpServiceRequest)req).isAcceptable(mimetype)) {
		    resp.setStatus(HttpServletResponse.SC_OK);
		    if (req.getHeader("Range") == null) {
			writeResponse(req, resp, is, mimetype, count, lastmod, pathTranslated, writeBody);
			return;
		    }
		    if (!checkIfRange(req, lastmod)) {
			writeResponse(req, resp, is, mimetype, count, lastmod, pathTranslated, writeBody);
			return;
		    }
		    resp.setDateHeader("Last-Modified", lastmod);
		    HttpByteRangeRequest range = new HttpByteRangeRequest();
		    // -1 means no range was sent, so the full file is written from the same stream.
		    if (range.sendByteRange(req, resp, is, mimetype, count, file) == -1)
			writeResponse(req, resp, is, mimetype, count, lastmod, pathTranslated, writeBody);
		}
		else
		    resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	    }
        } 
        catch (FileNotFoundException ffe) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        catch (IOException e) {
	    // An unreadable file gets 400; other I/O errors propagate.
	    if (!file.canRead()) 
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    else
		throw e;
        }
        finally {
	    // Runs on every path, including the early returns above.
	    if (is != null) {
		is.close();
            }  
        }
    }

   /**
    * Looks up the cache to see if it can serve the request
    */
    private boolean cacheHit(String pathTranslated, File file, long lastmod,
			     HttpServletRequest req, HttpServletResponse resp,
                             boolean writeBody)
    throws IOException {
	FileCacheEntry entry;
	// A missing entry, or one the request refuses as too old, falls through to fillEntry.
	if ((entry = cache.lookup(pathTranslated, file, lastmod)) != null && 
	    checkValid(req, entry)) {
	    writeResponse(req, resp, entry, writeBody);
	    return true;
	}
        // the cache must verify if it can return an entry to the client.
	if ((entry = cache.fillEntry(pathTranslated, file, lastmod)) != null) {
	    writeResponse(req, resp, entry, writeBody);
	    return true;
	}
	// False leaves the caller to read the file from disk.
	return false;
    }

    /**
     * Check if the RAM cache can still return this data that we know is in 
     * the HTTP  runner's cache.
     */
    private boolean checkValid(HttpServletRequest req, FileCacheEntry entry) {
	String ccontrol = req.getHeader("cache-control");
	String pragma = req.getHeader("pragma");
	long maxage = params.getRamCacheMaxAge();
	long age = entry.getAge();
	// An entry older than the configured RAM cache max age is never served.
	if(maxage < age)
	    return false;
	if("no-cache".equals(pragma))
	    return false;
	if(ccontrol == null)
	    return true;
	// The "cache-control" header may be present; look into it and 
	// make appropriate decisions.
	CacheControlHeader cc = new CacheControlHeader(ccontrol);
        if (cc.isDirectiveSet("no-cache"))
	    return false;
	if (cc.isDirectiveSet("max-age")) {
	    // For example, max-age=60 refuses an entry aged 90.
	    if (cc.getIntDirective("max-age") < age)
		return false;
	}
	if (cc.isDirectiveSet("min-fresh")) {
	    // The remaining lifetime must cover min-fresh: max age 300 and age 250 leave 50, so
	    // min-fresh=60 refuses.
	    if ((maxage - age)  < cc.getIntDirective("min-fresh"))
		return false;
	}
	return true;
    }

    /**
     * Writes the response to the outputstream.
     */
    private void writeResponse(HttpServletRequest req,HttpServletResponse resp,
			       InputStream is,
			       String mimetype, int count, 
			       long lastmod, String pathTranslated,
                               boolean writeBody)
    throws IOException {
	// Headers come first; with writeBody false (HEAD) only the headers, including Content-Length,
	// are sent.
	writeHeaders(resp, count, mimetype, lastmod);
	HttpOutputStream hos = (HttpOutputStream)resp.getOutputStream();
        if(writeBody)
	    copy(is, hos, count);
    }

    /**
     * Writes the response to the outputstream.
     */
    private void writeResponse(HttpServletRequest req,HttpServletResponse resp,
			       FileCacheEntry entry, 
                               boolean writeBody)
    throws IOException {
        int length = entry.getSize();
        // The cache's client data holds the content type string.
        String contenttype = (String) entry.getClientData();
        writeHeaders(resp, length, contenttype, entry.getLastModifiedTime());
        resp.setIntHeader("Age", (int)entry.getAge());
        resp.setHeader("ETag", entry.getETag());
        if(writeBody)
	    ((HttpOutputStream) resp.getOutputStream()).writeRaw(entry.getContents(), 0, length);
    }
    
    /**
     * Writes headers to the response.
     */
    private void writeHeaders(HttpServletResponse resp, int count, 
			      String contenttype, long lastmod) {
	resp.setContentLength(count);
	resp.setContentType(contenttype);
	resp.setDateHeader("Last-Modified", lastmod);
    }
    
    /**
     * Implement this method when a Servlet's service method needs to be hooked into
     * the file servlet as a classwrapper.
     */
    public boolean handleRequestHook(HttpServletRequest req, HttpServletResponse resp,
        File file, String pathInfo, String pathTranslated) throws ServletException, IOException {
        // Always false in this class.
        return false;
    }
    
    /**
     * Hands the request to the SSI servlet.
     */
    private void doSSI(HttpServletRequest req, HttpServletResponse resp) 
	throws IOException, ServletException {
	try {
	   // Delegates to the servlet registered as "ssi". A failure to instantiate it gives 500.
	   service.getServletManager().callServletService("ssi", req, resp);
	}
	catch(InstantiationException ie){
	    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
    }
    
    /**
     * Hands the request to the page compile servlet.
     */
    private void doPageCompile(HttpServletRequest req, HttpServletResponse resp) 
    throws IOException, ServletException {
        try {
           // Delegates to the servlet registered as "pageCompile". A failure to instantiate it
           // gives 500.
           service.getServletManager().callServletService("pageCompile", req, resp);
        }
        catch(InstantiationException ie){
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
