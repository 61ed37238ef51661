package com.sun.server.webserver;

import com.sun.server.http.HttpServletContext;
import com.sun.server.util.ExProperties;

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
import sun.servlet.http.HttpResponse;

/**
  * Excute cgi scripts on behalf of client.
  * The init parameters of this Servlet is as follow:
  * <PRE>
  *
  * bindir: 
  *    The directory that holds cgi scripts.
  *    It can be a full path or a relative path.
  *    If it is a relative path, it's relative to 
  *    the service root of the webserver.
  *
  * dns: true/false 
  *    Whether this server does reverse DNS lookups.
  *
  * perlexe:
  *    The path to perl interpreter.
  *
  * cgiexe:
  *    The path to bin/cgilaunch.
  *
  * path:
  *    The PATH passed to the scripts. Defaults to the
  *    system property "path".
  *
  * </PRE>
  */

public class CgiServlet extends HttpServlet implements Observer {

    public static final String INITARGS_PROP = "initArgs";

    public static final String BINDIR_PROP = "bindir";

    public static final String DNS_PROP = "dns";
    public static final String PERLEXE_PROP = "perlexe";
    public static final String CGIEXE_PROP = "cgiexe";
    public static final String PATH_PROP = "path";
    public static final String SYSTEM_PATH_PROP = "path";
    public static final String SYSTEM_WINDIR_PROP = "windir";

  private String bindir;
  private String perlexe;
  private HttpService service;

  // maps directories to strings, "file" means
  // it's a file. else it's a directory.
  private Hashtable dirTable; 
  private boolean dns = false;
  private String cgiexe;
  private String path;
  private String windir;
  private HttpServletContext context;
  private HttpService svc;

  /**
   * Initializes parameters.
   */
  public void init (ServletConfig config) throws ServletException
  {
    super.init (config);

    context = (HttpServletContext)getServletContext();
    service = (HttpService)context.getService();
    svc = service;

    bindir = getInitParameter( BINDIR_PROP );
    perlexe = getInitParameter( PERLEXE_PROP );
    String dns_str = getInitParameter( DNS_PROP );
    path = getInitParameter( PATH_PROP );
    cgiexe = getInitParameter( CGIEXE_PROP );
    

    if ( bindir == null ) 
      bindir = "cgi-bin";
      
    // Resolved once here; a relative directory is taken against the service root, an absolute one
    // is kept as given.
    bindir = getFullBinDir (bindir);
    if ( cgiexe == null ) 
      cgiexe = "bin" + File.separator + "cgilaunch";
    
    if ( path == null ) {
      path = System.getProperty(SYSTEM_PATH_PROP);
      if ( path == null ) 
	path = ".";
    }

    /* This variable isn't always set. */
    windir = System.getProperty(SYSTEM_WINDIR_PROP);

    if (perlexe != null) {
      File f2 = new File(perlexe);
      // The interpreter is kept only when it names an existing absolute path; otherwise scripts
      // run with no interpreter.
      if (!f2.exists() || !f2.isAbsolute()) {
      	perlexe = null;
      }
    }

    // Only the exact lowercase value "true" turns on reverse lookups.
    if ( dns_str != null && dns_str.equals( "true" ) )
      dns = true;

    dirTable = new Hashtable();

  }
  
  /**
   * GET, POST, DELETE and PUT are all handled by doService.
   */
  public void doGet (HttpServletRequest req, HttpServletResponse res) 
       throws ServletException, IOException 
  {
    doService (req, res);
  }
  
  public void doPost (HttpServletRequest req, HttpServletResponse res) 
       throws ServletException, IOException 
  {
    doService (req, res);
  }


  public void doDelete (HttpServletRequest req, HttpServletResponse res) 
       throws ServletException, IOException 
  {
    doService (req, res);
  }


  public void doPut (HttpServletRequest req, HttpServletResponse res) 
       throws ServletException, IOException 
  {
    doService (req, res);
  }


  private void doService(HttpServletRequest req, HttpServletResponse res)
       throws ServletException, IOException {

      String filename = null;
      String extra = null;
      String []argv = null;
      String pathTrans = "";

      HttpServletContext ctx = 
	(HttpServletContext)getServletContext();

      String pathinfo = req.getPathInfo();

      // An empty path or a bare "/" names no script, so it is refused rather than listed.
      if ( pathinfo == null || pathinfo.equals("") ||
	  pathinfo.equals("/")) {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
	return;
      }

      if (pathinfo.charAt(0) == '/')
	pathinfo = pathinfo.substring(1);

      String str = pathinfo;
      String e = "";
      String oldbindir;

      /*
       * Walk through the elements of the path until one of them
       * names a file; the remainder becomes the extra path info,
       * from which pathTranslated is calculated.
       */

      int j;
      String part;
      boolean found_a_file = false;
      String bindir = this.bindir;

      oldbindir = bindir;
		
      // Example: "a/b.cgi/x/y" with "a" a directory: "a" is checked first, then "b.cgi" is found
      // as a file, extra is "/x/y" and pathTrans is the real path of "/x/y".
      while (!found_a_file) {
        j = str.indexOf('/');
        if (j == -1) {
	  part = str;
          pathTrans = null;
          extra = null;
        }
	else {
	  part = str.substring(0, j);
          extra = str.substring (j);
	  pathTrans = ((HttpRequest)req).getRealPath(extra);
        }

        // With no '/' left, j is -1 and substring(0) leaves str unchanged; the break below ends
        // the loop.
        str = str.substring(j + 1, str.length());

	e += File.separator + part;
	// oldbindir ends up as the directory holding the script, and bindir as the script itself.
	oldbindir = bindir;
	bindir = this.bindir + e;

	// Paths are cached as "file" or "dir" and the table is only reset in init, so a cached script
	// is not checked again on disk. Paths that exist as neither are not cached and are checked
	// each time.
	String type = (String)dirTable.get(bindir);
	if (type == null) {
	  if (new File(bindir).isFile()) {
	    found_a_file = true;
	    dirTable.put(bindir, new String("file"));
	  }
	  else if (new File(bindir).isDirectory())
	    dirTable.put(bindir, new String("dir"));
        }
	else if (type.equals("file")) {
	    found_a_file = true;
        }
	
        if (j == -1)
	    break;
      }

      /* No element of the path names a script file. */

      if (!found_a_file) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
	return;
      }

      filename = e.substring(1);

      {
 	try {
	  String fullbindir;
	  File f = new File(this.bindir);
	  // Both paths are canonicalized, so "..", "." and symbolic links are resolved before the
	  // prefix test.
	  fullbindir = f.getCanonicalPath();
	  // The trailing separator keeps a sibling such as "cgi-binX" from matching the prefix
	  // "cgi-bin".
	  if (!fullbindir.endsWith(File.separator))
	    fullbindir += File.separator;

	  File f2 = 
	    new File(fullbindir + filename);
 	  if ( f2.getCanonicalPath().
	     startsWith(fullbindir) == false){ // still not in?
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
	  }
 	} catch (NullPointerException ioe) {
           res.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
		   "Attempting to canonicalize the cgi-bin path.");
	  return;
 	} catch (IOException ioe) {
           res.sendError(HttpServletResponse.SC_FORBIDDEN);
	  return;
 	}
      }

      String jars = null;
      String jpath = null;
      String query = req.getQueryString();
      StringTokenizer qtok=null;
      // A query without '=' is split on '+' and its words become extra script arguments. Example:
      // "a+b" gives an argv of 6 entries.
      if (query != null && query.indexOf('=') == -1) {
        qtok = new StringTokenizer(query, "+");
	argv = new String[4+qtok.countTokens()];
      }
      else { 
        argv = new String[4];
      }

      int i = 0;

      // argv layout: launcher, script directory, script path, interpreter or "--none--", then any
      // query words.
      argv[i++] = cgiexe;
      argv[i++] = oldbindir;
      argv[i++] = bindir;

      // Perl is used only when the script's MIME type is application/x-perl.
      if ((perlexe != null) && 
          ("application/x-perl".equalsIgnoreCase(ctx.getMimeType(bindir)))) {
        argv[i++] = perlexe;
      }
      else {
	/* Placeholder when no interpreter is used. */
        argv[i++] = "--none--";
      }

      if (qtok != null) {
	while (qtok.hasMoreTokens()) {
          argv[i++] = qtok.nextToken();
	}
      }

      // Convert request headers into CGI environment variables

      Enumeration en;

      String head_buf;

      // The fixed variables below add at most 19 entries, so adding a variable means raising 20.
      int len = 20; // room for the non-HTTP variables
      for (en = req.getHeaderNames(); en.hasMoreElements();) {
        en.nextElement();
	len++;
      }

      String []env = new String[len];

      StringBuffer sbuf;

      i = 0;
      // One buffer is reused for every entry; putenv returns a new String each time.
      sbuf = new StringBuffer();

      for (en = req.getHeaderNames(); en.hasMoreElements();) {
	head_buf = (String)en.nextElement();
	// These two headers are never passed to the script.
	if (head_buf.equalsIgnoreCase("Proxy") ||
	    head_buf.equalsIgnoreCase("Authorization"))
	  continue;
	// Example: "User-Agent" becomes "HTTP_USER_AGENT".
	String res_buf = "HTTP_" + head_buf.toUpperCase().replace('-', '_');
        env[i++] = putenv(sbuf, res_buf, req.getHeader(head_buf));
      }

      /*
       * Standard CGI variables
       */

      env[i++] = putenv(sbuf, "SERVER_SOFTWARE", getServletContext().getServerInfo());
      env[i++] = putenv(sbuf, "SERVER_NAME", req.getServerName());
      env[i++] = putenv(sbuf, "GATEWAY_INTERFACE", "CGI/1.1");
      env[i++] = putenv(sbuf, "SERVER_PROTOCOL", req.getProtocol());
      env[i++] = putenv(sbuf, "SERVER_PORT", req.getServerPort());
      env[i++] = putenv(sbuf, "REQUEST_METHOD", req.getMethod());

      env[i++] = putenv(sbuf, "SCRIPT_NAME", 
				  req.getServletPath() + "/" +
				  filename);
      if (extra != null)
        	env[i++] = putenv(sbuf, "PATH_INFO", extra);

      if (pathTrans!=null)
        	env[i++] = putenv(sbuf, "PATH_TRANSLATED", pathTrans);
      
      // A missing query still sets "QUERY_STRING=" because putenv writes an empty value for null.
      env[i++] = putenv(sbuf, "QUERY_STRING", req.getQueryString());

      // Reverse DNS lookup only when dns is enabled.

      env[i++] = putenv(sbuf, "REMOTE_HOST",
	  (dns ? req.getRemoteHost() : req.getRemoteAddr()));
      env[i++] = putenv(sbuf, "REMOTE_ADDR", req.getRemoteAddr());

      String auth_hold;

      if ((auth_hold = req.getAuthType()) != null) 
        env[i++] = putenv(sbuf, "AUTH_TYPE", auth_hold);
      if ((auth_hold = req.getRemoteUser()) != null) 
        env[i++] = putenv(sbuf, "REMOTE_USER", auth_hold);
      if ((auth_hold = req.getContentType()) != null) 
	env[i++] = putenv(sbuf, "CONTENT_TYPE", auth_hold);
 
      // -1 means the length is unknown, and then CONTENT_LENGTH is left out.
      if (req.getContentLength()!=-1) 
	env[i++] = putenv(sbuf, "CONTENT_LENGTH", req.getContentLength());	

      env[i++] = putenv(sbuf, "PATH", path);
      
      if (windir != null) {
	env[i++] = putenv(sbuf, "WINDIR", windir);
	env[i++] = putenv(sbuf, "SystemRoot", windir);
      }

      // exec takes no unused (null) entries: pass the filled part only
      String []used = new String[i];
      System.arraycopy(env, 0, used, 0, i);
      sendResponse(argv, used, req, res);
      return;

  }


  /* Builds a name=value environment entry. */

  private String putenv(StringBuffer sbuf, String name, String value)
  {
    sbuf.setLength(0);
    sbuf.append(name);
    sbuf.append('=');
    if (value != null)
      sbuf.append(value);
    return(sbuf.toString());

  }

  private String putenv(StringBuffer sbuf, String name, int value)
  {
    // -1 becomes an empty value, e.g. "SERVER_PORT=".
    return(putenv(sbuf, name, (value == -1 ? "" : String.valueOf(value))));
  }

  /**
   * Generate output from CGI child process.
   */
  public void sendResponse( String []argv, String []env,
                            HttpServletRequest req,
                            HttpServletResponse res)
       throws IOException
  {
      int processStarted = 0;
      int firstline = 1;
      String buf = null;
      
      // open up a pipe for sending input to and getting output
      // from the child process.
      final InputStream requestIn = req.getInputStream();
    
      OutputStream out = res.getOutputStream();
    
      Process p = Runtime.getRuntime().exec(argv, env);
      // Standard error is read on a daemon thread so the script does not block on a full error
      // pipe.
      drain(p.getErrorStream());
    
      DataInputStream in = new DataInputStream(p.getInputStream());
      final PrintStream clientIn = new PrintStream(p.getOutputStream());

      int l = 0;
      Thread feeder = null;

      try {
	String method = req.getMethod();

        // CGI scripts MUST check REQUEST_METHOD for POST.
    
        if ( method.equalsIgnoreCase("POST") || 
	     method.equalsIgnoreCase("PUT") ) {
          final int left_over = req.getContentLength();
          // The body is fed from another thread, so a script that writes
          // before it reads all of its input does not block both sides.
          feeder = new Thread() {
            public void run() {
              int c;
              try {
                // At most Content-Length bytes are copied, stopping early at the end of the
                // request body; with -1 nothing is copied.
                for (int k = left_over;k>0 && ((c = requestIn.read()) >= 0); 
                  k--)
                  clientIn.write(c);
              } catch (IOException ie) {
              }
              // Closing the script's input lets it see end of input.
              clientIn.close();
            }
          };
          feeder.start();
        }

	// Read the response headers of the script.

	for (;;) {
	  buf = in.readLine();

	  if (buf == null)            // End of input
	       break;

	  if (buf.equals("\n"))       // An empty input line separates
		break;                 // output headers from entity body

	  if (buf.equals("\r"))
       		break;

	  if (buf.equals("\r\n"))
		break;

	  // readLine drops the line terminator, so a blank line arrives as "" and ends the headers.
	  if (buf.equals(""))
       		break;

	  int j = buf.indexOf(':'); 
	  if ( j == -1 ) {
		// Only the first line may be a status line without a colon; once any line has been read,
		// such lines are skipped.
		if (firstline == 1) {

		  /*
		   * Try to take a status from the first line
		   * of the CGI script's output.
		   */


	  	  StringTokenizer st = 
				   new StringTokenizer(buf, " ");

		  try {

	  	    // Example: "HTTP/1.0 404 Not Found" sets 404 with "Not Found"; "HTTP/1.0 200" sets
	  	    // 200. Four or more tokens are treated as three, and nextToken("") returns the rest of
	  	    // the line.
	  	    switch (Math.min(st.countTokens(), 3)) {

		  	case 2:
				st.nextToken();
				res.setStatus(Integer.parseInt(st.nextToken()));
				break;
		  	case 3:
				st.nextToken();
                            res.setStatus(Integer.parseInt(st.nextToken()),
				                        st.nextToken("").trim());
				break;
   		    }
		  }
		  catch(NumberFormatException nfe){}
		       
     		}
	  }

	  else if (buf.toLowerCase().startsWith("content-type")) {
	     String typeString = buf.substring(j + 1).trim();

	     res.setContentType(typeString);
	  }

	  /*
	   * A Location header sets a redirect status together
	   * with the header itself.
	   */
	  else if (buf.toLowerCase().startsWith("location")) {
	    String location = buf.substring(j + 1).trim();
	    // A Location header always forces status 302.
	    res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY,
			  "Temporarily Moved");
	    res.setHeader("Location", location);
	  }

	  /* Cgilauncher may return us a Status line.*/

	  else if (buf.toLowerCase().startsWith("status")) {
	     // Example: "Status: 404 Not Found" sets 404 with "Not Found". A code that is not a number
	     // is ignored.
	     String status = buf.substring(j + 1).trim();
	     StringTokenizer st = new StringTokenizer(status, " ");
        	try {
		      switch (Math.min(st.countTokens(), 2)) {
		      case 1:
			res.setStatus(Integer.parseInt(st.nextToken()));
			break;
		      case 2:
		        res.setStatus(Integer.parseInt(st.nextToken()),
						st.nextToken("").trim());
 			break;
		      default:
			break;
	              }
         	}
	  	catch(NumberFormatException nfe) { } 
  	  }
	  else {
	    ((sun.servlet.http.HttpResponse)res)
			.appendHeader(buf.substring(0, j),
				      buf.substring(j + 1).trim());
          }
	
          firstline = 0;
      }

      /*
       * Once the headers are parsed, the body is being sent and
       * an error page can no longer be sent.
       */
      processStarted = 1;

      /*
       * Copy the output of the child process to the client.
       */

      while ((l = in.read()) >= 0)
        out.write(l);

      out.close();
    } catch (IOException e) {
      // An error page can be sent only before body copying begins; after that the failure is
      // dropped.
      if (processStarted == 0) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      return;
    } finally {
      try { in.close(); } catch (IOException ce) { }
      // The process is killed even when the script has not exited, and the feeder is joined so it
      // no longer reads the request body once this method returns.
      p.destroy();
      if (feeder != null) {
        try { feeder.join(); } catch (InterruptedException ie) { }
      }
      clientIn.close();
    }
 
  }


  /* Reads and discards the error output of the child process. */
  private void drain(final InputStream err) {
    Thread t = new Thread() {
      public void run() {
        byte[] b = new byte[512];
        try {
          while (err.read(b) >= 0)
            ;
        } catch (IOException ie) {
        } finally {
          try { err.close(); } catch (IOException ce) { }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  private String getFullBinDir(String dir){
      String result = dir;
      
      File f = new File(dir);
      if ( !f.isAbsolute() ){
	synchronized (this) {
	  result = svc.getRealPath(dir,
				       service.getParameters().getServiceRoot(),
				       context.getFileAliases());
	}
      }
      return result;
  }


  public void update(Observable obs, Object obj) {
    try {
        // A non-Properties argument ends in the ClassCastException catch below and changes
        // nothing.
        String t = (String)((Properties)obj).getProperty(INITARGS_PROP);
	if (t == null)
	  return;
	// initArgs is a comma-separated list such as "bindir=cgi,perlexe=/usr/bin/perl"; commas become
	// newlines so load reads one pair per line.
	t = t.replace(',','\n');
	ExProperties p = new ExProperties();
	p.load(new StringBufferInputStream(t));

	String st;
	
	st = p.getProperty(BINDIR_PROP);
	if (st != null)
	  bindir = getFullBinDir(st);

	if (bindir == null)
	  bindir = "cgi-bin";

	st = p.getProperty(PERLEXE_PROP);
        // With no perlexe given, the earlier interpreter is kept.
        if (st == null)
	  return;
	else 
	  perlexe = st;
    } catch (IOException e) {
    } catch (ClassCastException cce) {
    }
  }

  public String getServletInfo() {
     return "This Servlet is responsible for executing cgi scripts.";
  }
}
