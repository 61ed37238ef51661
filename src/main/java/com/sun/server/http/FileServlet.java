/*
 * Serves GET and HEAD requests for the file at the request's translated path and rejects every
 * other method with an error status. sendResponse uses the file's last-modified time as an
 * existence check, then runs the subclass hook and answers If-Modified-Since with 304. It then
 * serves the file from the RAM cache when caching applies, or streams it from disk. A directory is
 * redirected to its slash-terminated URL, replaced by the welcome file, listed as HTML or refused,
 * depending on the service parameters. init must run first, because it sets the context, service,
 * parameters and cache that every request uses.
 */
package com.sun.server.http;

import com.sun.server.util.BufferManager;
import com.sun.server.util.FileCache;
import com.sun.server.util.FileCacheEntry;
import com.sun.server.util.FileCacheMissContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import sun.servlet.http.HttpOutputStream;
import sun.servlet.http.HttpRequest;

/**
 * Prepares file responses for requests.	<br>
 * This servlet is used by the service to respond to requests for files.	<br>
 * @see Service
 */

public class FileServlet extends HttpServlet implements FileCacheMissContext {

	private HttpService service;
	private HttpServiceParameters params;
	HttpServletContext sc;
	/**
	 * Null when the configured RAM cache size is zero. Entries get their MIME type from
	 * createClientData.
	 */
	protected FileCache cache;
	/**
	 * Set by welcomeChanged: true only when the welcome file maps to the parsed-HTML MIME type.
	 */
	private boolean shtmlWelcome;
	{
		shtmlWelcome = false;
	}

	private Servlet ssiServlet;


	// gif files to use in display
	private static final String ICON_DIR = "/system/icons/";
	private static final String BACK_ICON = ICON_DIR + "back.gif";
	private static final String DIR_ICON = ICON_DIR + "directory.gif";
	private static final String FILE_ICON = ICON_DIR + "file.gif";


	/**
	 * A max size of zero disables caching. Any other size builds a new, empty cache, which drops
	 * every earlier entry.
	 */
	private void initCache() {
		if(params.getRamCacheMaxSize()!=0) {
			cache = new FileCache(params.getRamCacheMaxSize(), this);
		} else {
			cache = null;
		}
	}

	/**
	 * Initializes the Servlet	
	 */

	public void init(ServletConfig conf) throws ServletException {
		// Order matters here: welcomeChanged needs service, and initCache needs params, so both
		// must be assigned first.
		super.init(conf);
		sc = (HttpServletContext)getServletContext();
		service = sc.getService();
		params = (HttpServiceParameters)service.getParameters();
		welcomeChanged(params.getWelcome());
		params.registerFileServlet(this);
		initCache();
	}

	/**
	 * Service GET requests for files
	 */
       	public void service(HttpServletRequest req, HttpServletResponse resp)
		throws	ServletException, IOException {

		String m = req.getMethod();

		// HEAD passes every check with isGet false, so it gets the same headers as GET but no
		// body.
		boolean isGet = false;
		if (m.equals("GET"))
			isGet	= true;
		else if ((m.equals("PUT")) || (m.equals("DELETE"))) {
			 resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			 return;
		} else if ((m.equals("LINK")) || (m.equals("UNLINK"))) {
			 resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			 return;
		} else if (!m.equals("HEAD")) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		String pth	= req.getPathInfo();
		String pxlated	= req.getPathTranslated();

		// A null translated path means no file can be mapped for this URI, so the request gets
		// 403.
		if (pxlated == null) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// Caching is used only when a cache exists and the configured entry size is nonzero.
		sendResponse(req, resp, isGet, 
			(cache != null) && 
			(params.getRamCacheEntrySize()!=0), pth, pxlated);

		// On a keep-alive connection the output stream stays open for the next request. Otherwise
		// it is closed, and any error from the close is ignored.
		try {
			if(((HttpRequest)req).getKeepAlive())
				return;
			resp.getOutputStream().close();
		} catch(Exception e) {
		}
	}
 
	public String getServletInfo() {
		return "This Servlet is responsible for servicing files.";
	}

	/**
	 * Flushes the cache.	This has the strange effect that some files will
	 * continue to be served but will not be re-cached.
	 */
	public void flushCache() {
		// When caching is disabled (cache null) there is nothing to rebuild.
		if (cache != null)
			initCache();
	}

        private void sendResponse(
	    HttpServletRequest req, HttpServletResponse resp, boolean isGet,
				 boolean cacheIt, String pth, String pxlated)
		throws	IOException, ServletException {

		FileInputStream	fis = null;
		File fl	= new File(pxlated);

		long	lastModified;

		try {
			try {


				// This gets the lastMod 
				if((lastModified = fl.lastModified())==0) {
					throw new FileNotFoundException();
				}
				// The hook runs before the conditional check. The default implementation returns
				// false, so processing continues.
				if(handleRequestHook(req,resp,fl,pth,pxlated)) {
					return;
				}
				if(handleIfModifiedSince(req,resp,lastModified)){
					return;
				}

				if(fl.getPath().endsWith("/")&&!fl.isDirectory()) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				}

				// When neither lookup nor fill yields an entry, the file is served from disk
				// below.
				if(cacheIt&&cacheHit(pxlated, fl, lastModified, 
								req, resp, isGet)){
					return;
				}

				// processDir returns null once it has answered the request itself (redirect,
				// listing or 403). Otherwise it returns the welcome file, which is then served
				// like any other file.
				if(fl.isDirectory())  {
					if((fl=processDir(fl,req,resp,pth,pxlated))
								 ==null)
						return;
				}
 
				fis   = new FileInputStream(fl);
				// The length is cast to int and serves as both the Content-Length and the number
				// of bytes copy sends.
				int n = (int)fl.length();
				String mimeType = sc.getMimeType(fl.getName());

				resp.setStatus(HttpServletResponse.SC_OK);
				writeResponse(req, resp, fis, mimeType, n,
					     lastModified, pxlated, isGet);
	       		
			} catch (FileNotFoundException e) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException e) {
				// An IOException on an unreadable file becomes 400. Any other IOException is
				// passed to the caller.
				if(!fl.canRead())
					resp.sendError(HttpServletResponse.
						       SC_BAD_REQUEST);
				else
					throw e;
			}
		} finally {
		        // The finally block closes the stream on every path out of the try, including
		        // errors.
		        if (fis != null) fis.close();
		}
	}

	/**
	 * Writes the current entry if lookup finds one. Otherwise it asks fillEntry to load one and
	 * writes that. It returns false only when both give null.
	 */
	private boolean cacheHit(String pxlated, File fl, long lastModified, 
	HttpServletRequest req, HttpServletResponse resp, boolean isGet)
	throws IOException {
	FileCacheEntry ent;
	if((ent = cache.lookup(pxlated, fl, lastModified)) != null) {
		writeResponse(req, resp, ent, isGet);
			return true;
		} 
		else if((ent = cache.fillEntry(pxlated, fl, lastModified)) != null) {
		writeResponse(req, resp, ent, isGet);
			return true;
		}
		return false;
	}
	
	/**
	 * The context object is cast to a File. The MIME type of its name becomes the entry's client
	 * data, which the cached writeResponse sends as Content-Type.
	 */
	public Object createClientData(String pathTranslated, Object contextData) {
		return sc.getMimeType(((File)contextData).getName());
	}

       	private void writeResponse(HttpServletRequest req, 
			    HttpServletResponse resp, InputStream fis,
			    String mimeType, int n, long lastModified, 
			    String pth, boolean isGet)
		throws IOException {

		writeHeaders(resp, n, mimeType, lastModified);

      		HttpOutputStream os = 
			(HttpOutputStream)resp.getOutputStream();

		if (isGet)
	       		copy(fis, os, n);
 
	       	return;

	}

	/**
	 * Headers come from the cached entry's size, client data and stored time. For GET the whole
	 * body is sent with a single writeRaw.
	 */
	private void writeResponse(HttpServletRequest req, 
			    HttpServletResponse resp, FileCacheEntry ent, 
                            boolean isGet)
		throws IOException {

	int n = ent.getSize();

	writeHeaders(resp, n, (String)ent.getClientData(), 
                     ent.getLastModifiedTime());
	
	if (isGet) {
       		HttpOutputStream os = 
				(HttpOutputStream)resp.getOutputStream();
	       	os.writeRaw(ent.getContents(), 0, n);
		return;
	}
	}

       	private void writeHeaders(HttpServletResponse resp, int n, 
		    String mimeType, 
		    long lastModified) {
    
		resp.setContentLength(n);
        		resp.setContentType(mimeType);
		resp.setDateHeader("Last-Modified", lastModified);
	}

	/**
	 * Reads buffer-sized chunks and stops once n bytes are reached or the stream ends. Example
	 * with a 4096-byte buffer and full reads: n = 10000 takes reads of 4096, 4096 and 1808.
	 */
	protected void copy(InputStream fis, HttpOutputStream os, int n) 
							throws IOException {
       	    	byte[] buf	= BufferManager.alloc();
		int i	= 0;
		int len1;
		while(i<n) {
			if((len1 = fis.read(buf, 0, buf.length)) == -1)
				return;
	       		os.writeRaw(buf, 0, len1);
			i += len1;
		}
		BufferManager.free(buf);
	}


	private void writeDirectory(File fl, String path, HttpServletResponse resp)
		throws	IOException	{

		if (!fl.canRead()) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		resp.setContentType("text/html");

		// Make link to enclosing directory
		String up = null;

		// If the current path does not point to the document root, make
		// a link to the parent directory
		if (!path.equals("/")) {

			if (!path.endsWith("/")) {
				path = path + "/";
			}

			// Go up one directory
			int lastSlash = path.lastIndexOf('/', path.length()-2);

			// Searching from the second-to-last character skips the trailing slash. Example:
			// "/docs/img" becomes "/docs/img/", and the slash after "docs" gives up = "/docs/".
			if (lastSlash != -1)
				up	= path.substring(0, lastSlash + 1);
		}

		ServletOutputStream out	=	resp.getOutputStream();

		writePreamble(out, path);

		if (up != null)
			writeLine(out, up, "Up to higher level directory", BACK_ICON);

		// list returns null when the path is not a readable directory; that case gets 404.
		String[] list	= fl.list();

		if (list == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		};

		for (int i = 0; i < list.length; i++) {
			String e = list[i];

			try {
				// Subdirectories get a trailing slash in both the link and the text, so following
				// one skips the redirect in processDir.
				if (new File(fl, e).isDirectory())
					writeLine(out, e + "/", e + "/", DIR_ICON);
				else
					writeLine(out, e, e, FILE_ICON);
			} catch (FileNotFoundException ee) {}
		}

		writePostamble(out);
	}

	private void writePreamble(ServletOutputStream out, String path)
		throws	IOException	{

		out.println("<HTML>");
		out.println("<HEAD><TITLE>Index of " + escapeHtml(path) + "</TITLE></HEAD><BODY>");
		out.println("<H1>Index of " + escapeHtml(path) + "</H1>");
		out.println("<PRE>");
	}

	private void writeLine(ServletOutputStream out, String path, String text, String icon)
		throws	IOException	{

		// The link is space-encoded and then HTML-escaped, so a quote in a name cannot end the
		// HREF attribute.
		out.print("<A HREF=\"" + escapeHtml(encodeLink(path)) + "\">");
		out.print("<IMG ALIGN=\"absbottom\" BORDER=0 SRC=\"" + icon + "\">");
		out.print(escapeHtml(text));
		out.println("</A><BR>");
	}

	/**
	 * Only spaces are encoded. Example: "my file.txt" becomes "my%20file.txt".
	 */
	private String encodeLink(String s) {
		
		StringBuffer s1 = new StringBuffer();
		char[] ca = s.toCharArray();

		for (int i=0; i<ca.length; ++i) {
			char c = ca[i];

			if (c == ' ')
				s1.append("%20");
			else 
				s1.append(c);
		}

		return s1.toString();
	}

	// Escapes characters that would otherwise be read as HTML markup
	private String escapeHtml(String s) {

		StringBuffer s1 = new StringBuffer();
		char[] ca = s.toCharArray();

		for (int i=0; i<ca.length; ++i) {
			char c = ca[i];

			if (c == '<')
				s1.append("&lt;");
			else if (c == '>')
				s1.append("&gt;");
			else if (c == '&')
				s1.append("&amp;");
			else if (c == '"')
				s1.append("&quot;");
			else
				s1.append(c);
		}

		return s1.toString();
	}

	private void writePostamble(ServletOutputStream out)
		throws	IOException	{

		out.println("</PRE></BODY></HTML>");
	}

	/**
	 * Process a request to display as a directory
	 */

	public File processDir(File fl, HttpServletRequest req, HttpServletResponse resp,
				String pth, String pathTranslated)
				throws IOException, ServletException {

		// A directory URL without a trailing slash is redirected to the same URL plus '/', for
		// example /docs to /docs/. For HEAD the redirect goes through the no-body wrapper.
		if(!pth.endsWith("/")) {
				StringBuffer rd = HttpUtils.getRequestURL(req);
				rd.append('/');

				if((req).getMethod().equals("HEAD")) {
					NoBodyResponse np = new NoBodyResponse(
							resp);
					np.sendRedirect(rd.toString());
				} else {
					resp.sendRedirect(rd.toString());
				}
				return null;
			}
		NoBodyResponse np = null;
		np = new NoBodyResponse(resp);

		File f1 = new File(fl,params.getWelcome());

		// The welcome file is used only when it exists and its configured name is non-empty.
		// Because an empty name resolves to the directory itself, exists would be true for it.
		if(f1.exists()&&!params.getWelcome().equals("")) {
				np.setContentLength();
				return f1;
			}
		// Listing is allowed only when directory browsing is enabled. HEAD writes the listing
		// through the wrapper so no body is sent.
		if(params.getBrowseDirs()) {
				if((req).getMethod().equals("HEAD"))
					writeDirectory(new File(pathTranslated), pth, np);
				else
					writeDirectory(new File(pathTranslated), pth, resp);

				return null;
			}
		np.sendError(HttpServletResponse.SC_FORBIDDEN);
		np.setContentLength();
		return null;
	}

	/**
	 * Called when the welcome file is changed.  It will re-init
	 * the shtmlWelcome flag
	 * @param welcome the new welcome file
	 */
	public void welcomeChanged(String welcome) {
		// Rechecked whenever the welcome name changes and once during init.
		if( service.getMimeType(welcome).equals("java-internal/parsed-html") ) {
			shtmlWelcome = true;
		} else {
			shtmlWelcome = false;
		}
	}

	/**
	 * returns the welcome file
	 @return the welcome file
	 */
	public String getWelcome() {
		return params.getWelcome();
	}

	/**
	 * Returning true means the subclass has fully answered the request and sendResponse stops.
	 */
	public boolean handleRequestHook(HttpServletRequest req, HttpServletResponse resp, File fl,
				String pth, String pathTranslated) throws ServletException, IOException {
		return false;
	}
		
	private boolean handleIfModifiedSince(HttpServletRequest req, HttpServletResponse resp, long lastModified) throws IOException {
		Date ifModified;
		String ims;
		if((ims = req.getHeader("If-Modified-Since"))!=null) {
			try {
				// A header that cannot be parsed throws, is caught below, and the file is sent as
				// usual.
				ifModified = new Date(ims);
				if(ifModified!=null) {
					// Rounding down to whole seconds matches HTTP date precision. Example:
					// lastModified 5700 ms becomes 5000, so a header at 5000 ms is not after it
					// and returns 304.
					Date last = new Date(lastModified / 1000 * 1000);
					// The file time is truncated to whole seconds, so a header equal to the file
					// time returns 304.
					if(!last.after(ifModified)) {
						resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
						return true;
					}	
				}
			} catch(Exception e) {
				// if it doesnt parse properly,
				// then ignore it and send back
				// the file.
			}
		}
		return false;
	}
}
