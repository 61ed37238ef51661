package com.sun.server.http;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;

/**
 * Servlet that invokes CGI applications found in a script directory.
 * <p>
 * Initialization parameters:
 * <ul>
 * <li><code>bindir</code>: directory holding the CGI scripts (default
 * <code>cgi-bin</code>); relative paths are resolved against the service
 * root.</li>
 * <li><code>perlexe</code>: absolute path of a Perl interpreter used for
 * scripts of MIME type <code>application/x-perl</code>.</li>
 * <li><code>dns</code>: "true" to pass resolved host names as
 * <code>REMOTE_HOST</code>; otherwise IP addresses are used.</li>
 * </ul>
 */
public class CgiServlet extends HttpServlet
    implements Observer // supports dynamic properties changes
{
    public static final String INITARGS_PROP = "initArgs";
    public static final String BINDIR_PROP = "bindir";
    public static final String DNS_PROP = "dns";
    public static final String PERLEXE_PROP = "perlexe";

    private String bindir;               /* Base dir for cgi scripts. */
    private String perlexe;
    private HttpService service;  /* HTTP service */
    private Hashtable dirTable;         /* Directory cache */
    private boolean dns = false;        /* Use DNS names? */
    private HttpServletContext context;

    private HttpService svc;

    /**
     * Initializes the servlet: obtains its <code>HttpService</code>, sets up
     * the binary directory, the file table cache, and DNS.
     */
    public void init(ServletConfig config) throws ServletException {
        String dnsParam;
	super.init(config);
	context = (HttpServletContext)getServletContext();
	service = context.getService();

	svc = service;

	// Initialize the script directory
	bindir = getInitParameter("bindir");
	perlexe = getInitParameter("perlexe");
	dnsParam = getInitParameter("dns");
	if (bindir == null) {
	    bindir = "cgi-bin";
	}
        bindir = getFullBinDir(bindir);

	// Initialize the cache table
	dirTable = new Hashtable();
	// A Perl interpreter is used only if the path is absolute and exists; otherwise Perl scripts
	// are executed directly.
	if (null != perlexe) {
	    File f = new File(perlexe);
	    if (!f.exists() || !f.isAbsolute())
		perlexe = null;
	}

	// Initialize dns lookup flag
	if (dnsParam != null && dnsParam.equals("true"))
	    dns = true;
    }

    /**
     * Services the GET request. This implementation dispatches to
     * {@link #doService doService}.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	doService(req, res);
    }

    /**
     * Services the POST request. This implementation dispatches to
     * {@link #doService doService}.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	doService(req, res);
    }

    /**
     * Services the DELETE request. This implementation dispatches to
     * {@link #doService doService}.
     */
    public void doDelete(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	doService(req, res);
    }

    /**
     * Services the PUT request. This implementation dispatches to
     * {@link #doService doService}.
     */
    public void doPut(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	doService(req, res);
    }

    /**
     * Finds out the name of the CGI script to be called, sets up the
     * appropriate environment, and invokes the {@link #sendResponse
     * sendResponse} method.
     */
    private void doService(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	String cginame;			     /* CGI script name */
	String[] cmdarray;		     /* CGI command string */
	String[] envp;                    /* CGI parameters */
	String pathinfo;		     /* HTTP path info */
	String extrapath = null;	     /* Path info following the script */
	String pathtranslated = null;	     /* Local absolute file name */
	String querystring;		     /* HTTP query string */
	Enumeration headernames;
	String script = null;                /* Current path segment */
	boolean found = false;		     /* Script found? */
	String envname;
	StringBuffer buf = new StringBuffer();   /* Temp string buffer */
        int envpnum;                      /* Number of CGI parameters */
        int envpindex;                    /* Index data env */

	HttpServletContext ctx =
	    (HttpServletContext) getServletContext();

	// Get the path information.  This is used to determine the
	// name of the CGI program and the PATH_INFO environment
	// variable where applicable for the extra path information
	pathinfo = req.getPathInfo();
	// A request naming no script is refused rather than listing the directory.
	if (pathinfo == null || pathinfo.equals("") || pathinfo.equals("/")) {
		res.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	}
	// The leading slash is removed so the first segment can be taken as the first path element
	// below bindir.
	if(pathinfo.charAt(0) == '/')
	   pathinfo = pathinfo.substring(1);

	// If the PATH_INFO has extra directory components, this has
	// to be handled in a special way.  The CGI program name could
	// be a prefix of the PATH_INFO so we traverse from the front
	// to find the actual directory containing the CGI program.
	int index = -1;
	String s = pathinfo;
	String tmp = ""; // the cgi path without the application root
	String path = bindir;

	// Walks the path one segment at a time below bindir until a segment names a file. For "a/b/c"
	// with bindir/a a directory and bindir/a/b a file, the script is "b", PATH_INFO is "/c" and
	// cginame is "a/b".
	while(!found) {
		index = s.indexOf('/');
		if (index == -1) {
			script = s;
			extrapath = null;
			pathtranslated = null;
		}
		else {
			script = s.substring(0, index);
			extrapath = s.substring(index);

			// Determine the translated path on local filesystem
			pathtranslated = ((HttpRequest)req).getRealPath(extrapath);
		}
		// A ".." segment, or one holding the platform separator, could name a file outside bindir,
		// so it is refused.
		if (script.equals("..") ||
		    script.indexOf(File.separatorChar) != -1) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// When index is -1 this keeps s unchanged, and the loop ends below after that last check.
		s = s.substring(index + 1, s.length());
		tmp = tmp + File.separator + script;
		path = bindir + tmp;

		// Save the directory info to avoid calls to File.isFile
		String info = (String)dirTable.get(path);
		if (info == null) {
			if ((new File(path)).isFile()) {
				found = true;
				dirTable.put(path, new String("file"));
			} else if ((new File(path)).isDirectory()) {
				dirTable.put(path, new String("dir"));
			}
		} else if (info.equals("file"))
			found = true;

		if (index == -1)
			break;
	}

	if(!found) {
		res.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}

	// Script path relative to bindir
	cginame = tmp.substring(1);

	// Get command line arguments from a querystring
	querystring = req.getQueryString();
	// A query string with no '=' is passed as command-line arguments split on '+', e.g. "x+y"
	// gives arguments "x" and "y".
	if (querystring != null && querystring.indexOf('=') == -1) {
	    StringTokenizer st = new StringTokenizer(querystring, "+");
	    // Set the index to 0, length to number of tokens to command
	    int count = 0;
	    if(perlexe != null &&
		"application/x-perl".equalsIgnoreCase(
					ctx.getMimeType(path))) {
	        cmdarray = new String[2 + st.countTokens()];
		cmdarray[count++] = perlexe; // add perl.exe
	    }
	    else
	        cmdarray = new String[1 + st.countTokens()];

	    // Determine the command string from the querystring.
	    cmdarray[count++] = path;   // bindir + cginame;
	    while (st.hasMoreTokens() == true)
		cmdarray[count++] = st.nextToken();
	} else	// if there is no query string
	{
		// Call the perl.exe if the file has a perl mime type
		if(perlexe != null &&
			"application/x-perl".equalsIgnoreCase(
					ctx.getMimeType(path))) {
	    		cmdarray = new String[2];
	    		cmdarray[0] = perlexe; // perl.exe
	    		cmdarray[1] = path; // bindir + cginame;
		}
		else {
	    		cmdarray = new String[1];
	    		cmdarray[0] = path; // bindir + cginame;
		}
	}

	// Set up the environment.
        envpnum = 20;
	for(Enumeration e = req.getHeaderNames(); e.hasMoreElements();)
	{
	    e.nextElement();
	    envpnum++;
	}
	envp = new String[envpnum];
        envpindex = 0;

	// Transport the HTTP header data into environment variables.
	for(headernames = req.getHeaderNames();
	    headernames.hasMoreElements();)
	{
	    String name;
	    name = (String)headernames.nextElement();
	    // These headers are not passed to the script as HTTP_ variables.
	    if (name.equalsIgnoreCase("Proxy") ||
		name.equalsIgnoreCase("Authorization"))
		continue;
	    // "Content-Type" becomes HTTP_CONTENT_TYPE.
	    envname = new StringBuffer("HTTP_")
		.append(name.toUpperCase().replace('-', '_')).toString();
	    envp[envpindex++] = putenv(buf, envname, req.getHeader(name));
	}

        // Assemble the environment used for the CGI applications
	envp[envpindex++] = putenv(buf, "SERVER_SOFTWARE",
				   getServletContext().getServerInfo());
	envp[envpindex++] = putenv(buf, "SERVER_NAME",
				   req.getServerName());
	envp[envpindex++] = putenv(buf, "GATEWAY_INTERFACE", "CGI/1.1");
	envp[envpindex++] = putenv(buf, "SERVER_PROTOCOL",
				   req.getProtocol());
	envp[envpindex++] = putenv(buf, "SERVER_PORT",
				   req.getServerPort());
	envp[envpindex++] = putenv(buf, "REQUEST_METHOD",
				   req.getMethod());
	envp[envpindex++] = putenv(buf, "SCRIPT_NAME",
				   req.getServletPath() + "/" + cginame);
	if (extrapath != null)
	    envp[envpindex++] = putenv(buf, "PATH_INFO", extrapath);
	if (pathtranslated != null)
	    envp[envpindex++] = putenv(buf, "PATH_TRANSLATED",
				       pathtranslated);
	envp[envpindex++] = putenv(buf, "QUERY_STRING",
				   req.getQueryString());
	envp[envpindex++] = putenv(buf, "REMOTE_HOST",
				   dns ?
				   req.getRemoteHost() :
				   req.getRemoteAddr());
	envp[envpindex++] = putenv(buf, "REMOTE_ADDR",
				   req.getRemoteAddr());
	if (req.getAuthType() != null)
	    envp[envpindex++] = putenv(buf, "AUTH_TYPE",
				       req.getAuthType());
	if (req.getRemoteUser() != null)
	    envp[envpindex++] = putenv(buf, "REMOTE_USER",
				       req.getRemoteUser());
	if (req.getContentType() != null)
	    envp[envpindex++] = putenv(buf, "CONTENT_TYPE",
					   req.getContentType());
	if (req.getContentLength() != -1)
	    envp[envpindex++] = putenv(buf, "CONTENT_LENGTH",
				       req.getContentLength());

	// Send the response from the CGI program on the servers output stream
	// back to the user agent.
	// exec takes no unused (null) entries: pass the filled part only
	String[] used = new String[envpindex];
	System.arraycopy(envp, 0, used, 0, envpindex);
	sendResponse(cmdarray, used, req, res);
    }


    /**
     * Alters the character buffer <code>buf</code>, setting its length to 0
     * and writing to the buffer first the name, then an equal sign (=), then
     * value.
     * buf: shared character buffer
     * key:    HTTP key name
     * value:  HTTP value for the key name
     */
    private String putenv(StringBuffer buf, String key, String value) {
	// The shared buffer is reset on each call; the returned String is a separate copy, so reusing
	// buf does not change earlier entries.
	buf.setLength(0);
	buf.append(key);
	buf.append('=');
	if (value != null)
	    buf.append(value);

	return buf.toString();
    }

    /**
     * Alters the character buffer <code>buf</code>, setting its length to 0
     * and writing to the buffer first the name, then an equal sign (=), then
     * the value of <code>val</code>.
     * buf: shared character buffer
     * key:    HTTP key name
     * val:    HTTP value for the key name
     */
    private String putenv(StringBuffer buf, String key, int val) {
	// A value of -1 (unknown) becomes an empty value.
	return putenv(buf, key, (val == -1) ? "" : String.valueOf(val));
    }

    /**
     * Runs the CGI application with the given command and environment,
     * sets the response headers from its output and copies the rest of
     * its output to the response.
     */
    public void sendResponse(String[] cmdarray,
				String[] envp,
				HttpServletRequest req,
				HttpServletResponse res)
	throws IOException
    {
	String line;
	boolean started = false;
        boolean statusline = true;
	InputStream instream = req.getInputStream();
	OutputStream outstream = res.getOutputStream();

	// Execute the CGI application and read from the output
	Process p = Runtime.getRuntime().exec(cmdarray, envp);
	DataInputStream in = new DataInputStream(p.getInputStream());
	PrintStream out = new PrintStream(p.getOutputStream());
	final InputStream err = p.getErrorStream();
	// The child's error stream is drained on its own thread so that a script writing much to
	// stderr cannot fill that pipe and block before it finishes its output.
	new Thread() {
	    public void run() {
		try {
		    while (err.read() >= 0)
			;
		} catch (IOException e) {
		}
	    }
	}.start();

	// Send the POST body data if there is any on the
	// java->cgi process standard input
	try {
	    Thread feeder = null;
	    if (req.getMethod().equalsIgnoreCase("POST") ||
		    req.getMethod().equalsIgnoreCase("PUT")) {
	        final int num = req.getContentLength();
		final InputStream body = instream;
		final PrintStream sink = out;
		// The body is written on a separate thread while this thread reads the output, so a script
		// that answers before reading all its input cannot deadlock against a full pipe.
		feeder = new Thread() {
		    public void run() {
			int n = num;
			int c;
			try {
			    // At most Content-Length bytes are copied; when the length is -1 nothing is copied
			    // and the script just sees end of input.
			    while (n-- > 0 && (c = body.read()) >= 0)
				sink.write(c);
			} catch (IOException e) {
			}
			// Closing stdin gives the script end of input even if the body was shorter than
			// announced.
			sink.close();
		    }
		};
		feeder.start();
	    }

	    // Read the CGI program's header lines, up to the first
	    // empty line or end of output
	    while ((line = in.readLine()) != null &&
		   !line.equals("\n") &&
		   !line.equals("\r") &&
		   !line.equals("\r\n") &&
		   !line.equals("")) {

		// Set HTTP headers according to the CGI output.
		int i = line.indexOf(':');
		if (i == -1) {

		    // first line as HTTP status line
                    if (statusline) {
                        StringTokenizer st = new StringTokenizer(line, " ");
                        try {
                            // "HTTP/1.0 404 Not Found" has three or more tokens; nextToken("")
                            // returns the rest of the line, so a reason of several words is kept
                            // whole. Lines with zero or one token leave the status unchanged.
                            switch (Math.min(st.countTokens(), 3)) {
                            case 2:
                                // HTTP/<version>    <status-code> */
                                st.nextToken(); // skip over <version>
                                res.setStatus(Integer.parseInt(st.nextToken()));
                                break;
                            case 3:
                                // HTTP/<version>    <status-code>    <reason-phrase> */
                                st.nextToken(); // skip over <version>
                                res.setStatus(Integer.parseInt(st.nextToken()), st.nextToken("").trim());
                                break;
                            }
                        } catch (java.lang.NumberFormatException nfe) {
                        } // don't set status if it is invalid
                    }

		} else if (line.toLowerCase().startsWith("content-type")) {
		    res.setContentType(line.substring(i+1).trim());
		} else if (line.toLowerCase().startsWith("location")) {
		    String redirectURL = line.substring(i+1).trim();
		    // A Location header from the script always turns the reply into a 302 redirect.
		    res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY, "Temporarily Moved");
		    res.setHeader("Location", redirectURL);
		} else if (line.toLowerCase().startsWith("status")) {
                    // "Status: 404 Not Found" sets code 404 with reason "Not Found"; a non-numeric
                    // code is ignored.
                    StringTokenizer st = new StringTokenizer(line.substring(i+1).trim(), " ");
                    try {
                        switch (Math.min(st.countTokens(), 2)) {
                        case 1:
                            res.setStatus(Integer.parseInt(st.nextToken())); // status-code
                            break;
                        case 2:
                            res.setStatus(Integer.parseInt(st.nextToken()), st.nextToken("").trim()); // status-code    <reason-phrase>
                            break;
                        }
                    } catch (java.lang.NumberFormatException nfe) {
                    } // don't set status if it is invalid
		} else {
		    res.setHeader(line.substring(0, i),
				  line.substring(i+1).trim());
		}
                    statusline = false;
	    }

	    // Headers are done; errors from here on no longer send a 500
	    started = true;

	    // Copy the command output to the ServletResponse output stream
	    int c;
	    while ((c = in.read()) >= 0)
		outstream.write(c);
	    if (feeder != null) {
		try {
		    // The feeder is joined only after the output has ended, so it cannot stop the copy.
		    feeder.join();
		} catch (InterruptedException e) {
		}
	    }
	    outstream.close();

	} catch(IOException ie) {
	    // The child is killed on any I/O error; a 500 is sent only while no output has been
	    // copied.
	    p.destroy();
	    if (!started)
		res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
    }

    /**
     * Converts bindir into a full directory path.
     */
    private String getFullBinDir(String bindir)
    {
	File binFile = new File(bindir);
	// Relative paths are resolved against the service root, taking the context's file aliases into
	// account.
	if (!binFile.isAbsolute())
        {
            // Relative to servlet's HTTP service root. Compute
            // real dir for the servlets.
            synchronized (this)
            {
		bindir = svc.getRealPath( bindir, service.getParameters().getServiceRoot(),  context.getFileAliases());
            }
        }
	return bindir;
    }

    // supports dynamic properties changes
    public void update(Observable source, Object properties)
    {
        try
        {
            // initArgs holds comma-separated key=value pairs, e.g.
            // "bindir=cgi,perlexe=/usr/bin/perl"; commas become newlines so Properties.load reads
            // one pair per line.
            String argsRaw = ((Properties) properties).getProperty( INITARGS_PROP);
            if (argsRaw == null)
                return;

            // arguments are separated by commas
            argsRaw = argsRaw.replace(',','\n');

            Properties args = new Properties();
            args.load(new StringBufferInputStream(argsRaw));
            String bdir = args.getProperty( BINDIR_PROP);
            if (bdir != null)
            {
                bindir = getFullBinDir(bdir);
            }
            String perlexe1 = args.getProperty( PERLEXE_PROP);
            if (perlexe1 == null)
                return;
            // Unlike in init, this path is taken as given, without checking that it exists or is
            // absolute.
            perlexe = perlexe1;
        }
	catch (IOException ioe)
        {}
        catch (ClassCastException cce)
        {}
    }

    /**
     * This implementation returns
     * "This Servlet is responsible for executing cgi scripts."
     */
    public String getServletInfo() {
	return "This Servlet is responsible for executing cgi scripts.";
    }
}
