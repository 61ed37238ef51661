package sun.servlet.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import sun.servlet.ServletLoader;
import sun.servlet.util.Queue;
import sun.servlet.util.QueueEmptyException;
import sun.servlet.util.QueueFullException;

/**
 * Runs the accept loop and is also the ServletContext handed to servlets; a pool of handler
 * threads takes connections from a bounded queue.
 */
public class HttpServer implements Runnable, ServletContext {
    
    /* Members */

    // The queue of accepted connections waiting for a handler
    protected Queue connections;

    // The handler threads
    protected ThreadGroup handlers;

    // The maximum number of handlers to allow.
    protected int maxHandlers = 100; //100? too many, too few?
    
    // The number of milliseconds a connected handler is allowed to idle.
    protected int timeout = 5000; // 5 seconds? too long, too short?
    
    // The port to use
    protected int port = 8080;
    
    // The listen backlog to use
    protected int backlog = 50;

    // Number of available handlers
    protected int avail;

    // Total number of handlers
    protected int total;
    
    // The name of the server
    protected String name = "ServletRunner/1.1";
    
    // The name of the host
    protected String host;
    
    // The directory to look in for servlets
    protected String servletDir = "." + 
	System.getProperty("file.separator") + 
	"examples";

    // The servlet properites
    protected Properties servletProps = new Properties();

    // The servlet properties file
    protected String servletPropFile = servletDir + 
	System.getProperty("file.separator") + 
	"servlets.properties";

    // The document root directory to use
    protected String documentDir = "." + 
	System.getProperty("file.separator") + 
	"examples";

    // The servlet loader to use.
    protected ServletLoader loader;

    // Whether to print verbose messages
    protected boolean verbose = false;

    protected SessionContextImpl sessionContext=new SessionContextImpl();
    
    public SessionContextImpl getSessionContext() {
	return sessionContext;
    }
    
    
    /** 
     * Constructs a HttpServer with the default properties.
     */
    public HttpServer() { }
    
    /* 
     * Constructs a HttpServer with the given properties.  The
     * properties are read once with no support for changing them on
     * the fly.
     */
    public HttpServer(Properties props) {
	// Property loading also reads the servlet properties file, so that file is read once at
	// construction.
	loadProperties(props);
    }

    // Loads the servlet properties
    private void loadServletProps() {
	File propFile = new File(servletPropFile);
	if (propFile.exists() && propFile.canRead()) {
	    try {
		servletProps.load(new FileInputStream(propFile));
	    }
	    catch (IOException ex)  {
		System.err.println("Could not load servlet properites file");
		ex.printStackTrace(System.err);
	    }

	}
    }

    /** 
     * Reloads the properties.  This method should be used to set the
     * properties at any other time than construction.  Any properties
     * not specified in the given Properties object keep their current
     * values.
     */
    public void loadProperties(Properties props) {
	// Every reload recomputes the host name and rereads the servlet properties file; other keys
	// missing from props keep their current values.
	host = getHostName();
	port = getIntProperty(props, "server.port", port);
	backlog = getIntProperty(props, "server.backlog", backlog);
	maxHandlers = getIntProperty(props, 
				     "server.max.handlers", maxHandlers);
	timeout = getIntProperty(props, "server.timeout", timeout);
	name = props.getProperty("server.name", name);
	servletDir = props.getProperty("servlet.dir", servletDir);
	documentDir = props.getProperty("document.dir", documentDir);
	// The default here is "servlet.properties" under the current servletDir, not the
	// "servlets.properties" field initializer, so a reload without this key changes the file name.
	servletPropFile = props.getProperty("servlet.propfile", 
					    (servletDir + File.separatorChar +
					     "servlet.properties"));
	// Now load the servlet properties
	loadServletProps();
    }
	
    
    // Helper method for reading integer properties
    protected static int getIntProperty(Properties properties, 
					String key, int def) {
	// A missing or non-numeric value leaves the default, so "-p abc" silently keeps the previous
	// port.
	String value = properties.getProperty(key);
	try {
	    if (value != null) {
		def = Integer.parseInt(value);
	    }
	}
	catch (NumberFormatException ex) {
	}
	return def;
    }

    // Helper method for figuring out the host name
    protected static String getHostName() {
	InetAddress me;
	try {
	    me = InetAddress.getLocalHost();
	}
	catch (UnknownHostException ex) {
	    return null;
	}
	String name = me.getHostName();
	// A name without a dot is treated as unqualified, and the numeric address is used instead so
	// the printed test URL is reachable from other hosts.
	if (name == null || name.indexOf('.') == -1) {
	    name = me.getHostAddress();
	}
	return name;
    }

    /** 
     * Runs the server. Once this method is called, no property
     * changes will have any effect.
     */
    public void run() {
	// Initialize members
	if (verbose) {
	    printSettings();
	}

	// The queue capacity equals maxHandlers. The accept loop only accepts after claiming an
	// available handler, which keeps the queue from overflowing.
	connections = new Queue(maxHandlers);
	handlers = new ThreadGroup("ServletRunner-");
	loader = new ServletLoader(servletDir);

	// Now create a server socket and start accepting connections
	ServerSocket server;
	try {
	    server = new ServerSocket(port, backlog);
	}
	catch (IOException ex) {
	    ex.printStackTrace();
	    return;
	}

	// Loop forever accepting connections and assigning them to
	// handlers to process
	for (;;) {
	    Socket connection = null;
	    synchronized (this) {
		// Wait until an handler is available
		while (avail <= 0) {
		    if (total < maxHandlers) {
			// Create a new handler
			HttpServerHandler newHandler = 
			    new HttpServerHandler(this);
			Thread newThread = new Thread(handlers, newHandler);
			newThread.start();
			total++;
		    }
		    // Otherwise wait (without timeout) for an
		    // handler to become available
		    try { wait(); } catch (InterruptedException ex) { }
		}
		// The handler is reserved before accept, so it stays counted as busy while the connection
		// is in flight to the queue.
		avail--;
	    }
	    
	    // Wait for a connection
	    try {
		connection = server.accept();
		// If accept fails, connection is still null and the reserved handler is returned to
		// avail.
		putConnection(connection);
	    }
	    catch (IOException ex) {
		ex.printStackTrace();
		if (connection == null) {
		    synchronized (this) {
			avail++;
		    }
		}
		if (connection != null) {
		    try { connection.close(); } catch (IOException ex2) { }
		}
	    }
	}
    }

    // Enqueues a new connection. Only wakes up threads waiting on the
    // next connection
    protected void putConnection(Object connection) {
	try { 
	    // Adding and notifying under the queue monitor ensures a handler waiting in getConnection
	    // cannot miss the signal between its empty check and its wait.
	    synchronized (connections) {
		connections.add(connection);
		connections.notify();
	    }
	}
	catch (QueueFullException ex) {
	    // QueueFullException is reported as an InternalError because the handler accounting in run
	    // is meant to make it unreachable.
	    throw new InternalError("connection queue overflow");
	}
    }

    /**
     * Waits for a new connection to be assigned to the calling
     * handler. Returns the connection, or null if the length of time
     * specified by <I>timeout</I> passes.
     */
    public Object getConnection() {
	// First release ourselves
	long timeLeft;
	// The handler first marks itself available and wakes the accept loop, then waits for work.
	// Done in the other order, the loop could block forever with no available handler.
	synchronized (this) {
	    timeLeft = timeout;
	    avail++;
	    notify();
	}
		
	// Once released start the timeout clock
	long startTime = System.currentTimeMillis();
	long elapsedTime = 0;
		
	// The wait is recomputed after each wakeup, so spurious or interrupted wakeups still honour
	// the total timeout. For example, with a 5000 ms timeout and a wakeup at 1200 ms, it waits a
	// further 3800 ms.
	synchronized (connections) {
	    // Loop while the queue is empty and there is still time
	    // left to wait
	    while (connections.empty() && elapsedTime < timeLeft) {
		// Wait for that much longer
		try { connections.wait(timeLeft - elapsedTime); } 
		catch (InterruptedException ex) { }
		elapsedTime = System.currentTimeMillis() - startTime;
	    }
			
	    // Finally, ready or not, this is our connection
	    try { return connections.remove(); }
	    catch (QueueEmptyException ex) { }
	}
		
	// Timed out, so this handler gives up its place in total and
	// avail
	synchronized (this) {
	    total--;
	    // The handler leaves the pool entirely and the caller is expected to end its thread; a
	    // later connection makes run start a new one. If run has already reserved this handler,
	    // avail goes below zero, so run starts a handler for the connection it is accepting.
	    avail--;
	}
	return null;
    }

    /** 
     * Returns a servlet for the given name, or null if an instance of
     * that servlet cannot be loaded.  The name may be the name of a
     * class or a servlet alias as specified in the servlet properties
     */
    public Servlet getServlet(String name) {
	Servlet servlet = null;
	// An alias is looked up as "servlet.<name>.code". If there is no entry, the name itself is
	// used as the class name.
	String className = 
	    servletProps.getProperty("servlet." + name + ".code");
	String initArgs = 
	    servletProps.getProperty("servlet." + name + ".initArgs");
	HttpServletConfig config = new HttpServletConfig(this, initArgs);
	try {
	    if (className == null) {
		servlet = loader.loadServlet(name, config);
	    } else {
		servlet = loader.loadServlet(name, className, config);
	    }
	}
	catch (ServletException ex) {
	    ex.printStackTrace();
	}
	return servlet;
    }

    /**
     * Returns an Enumeration of servlets currently running in this
     * ServletContext.
     */
    public Enumeration getServlets() {
	return loader.getServlets();
    }

    /**
     * Returns an Enumeration of servlet names currently running in
     * this ServletContext.
     */
    public Enumeration getServletNames() {
	return loader.getServletNames();
    }
    
    /**
     * Writes the given message to the server log file or other
     * appropriate place
     */
    public void log(String msg) {
	System.err.println(msg);
    }

    /** 
     * Writes the given message and exception to the server log file
     * or other appropriate place
     */
    public void log(Exception ex, String msg) {
	log(msg);
	ex.printStackTrace(System.err);
    }
    
    /** 
     * Returns the MIME type of the given filename or null is the MIME
     * type cannot be determined.
     */
    public String getMimeType(String file) {
	if (file == null) {
	    return null;
	}
	return HackURLConnection.guessContentTypeFromName(file);
    }

    /**  
     * Returns the real path for the given virtual path. For example,
     * "/TESTME" would be resolved to "c:\Temp\TESTME" if the
     * document root directory is "c:\Temp".
     */
    public String getRealPath(String path) {
	if (path == null) {
	    return null;
	}
	// Forward slashes are mapped to the platform separator after documentDir and path are simply
	// concatenated, so path is expected to begin with a separator.
	String realPath = (documentDir + path).replace('/', File.separatorChar);
	try {
	    // Both sides are normalized so that a path like "/../secret" resolving outside the
	    // document root returns null. The unnormalized path is returned on success.
	    Path base = Paths.get(documentDir).toAbsolutePath().normalize();
	    Path target = Paths.get(realPath).toAbsolutePath().normalize();
	    if (!target.startsWith(base)) {
		return null;
	    }
	}
	catch (InvalidPathException ex) {
	    return null;
	}
	return realPath;
    }

    /** 
     * Returns the name and version of the web server under which a
     * servlet is running. The returned String must be of the form
     * servername/versionnumber and may have additional information
     * appended.
     */
    public String getServerInfo() {
	return name;
    }
    
    /**
     * There are no application attributes for this version of the
     * ServletContext, so this will always return null.
     */
    public Object getAttribute(String name) {
	return null;
    }
    

    /**
     * The main method allowing the server to be run as an
     * application to support servlet development.
     */
    public static void main(String[] args) {
	HttpServer server = new HttpServer();
	Properties props = new Properties();
	try {
	    // Each value option consumes the next argument. A trailing option with no value throws
	    // ArrayIndexOutOfBoundsException, which prints help and exits.
	    for (int i = 0; i < args.length; i++) {
		String arg = args[i];
		if ("-p".equals(arg)) {
		    i++;
		    props.put("server.port", args[i]);
		}
		else if ("-b".equals(arg)) {
		    i++;
		    props.put("server.backlog", args[i]);
		}
		else if ("-m".equals(arg)) {
		    i++;
		    props.put("server.max.handlers", args[i]);
		}
		else if ("-t".equals(arg)) {
		    i++;
		    props.put("server.timeout", args[i]);
		}
		else if ("-d".equals(arg)) {
		    i++;
		    props.put("servlet.dir", args[i]);
		}
		else if ("-r".equals(arg)) {
		    i++;
		    props.put("document.dir", args[i]);
		}
		else if ("-s".equals(arg)) {
		    i++;
		    props.put("servlet.propfile", args[i]);
		}
		else if ("-v".equals(arg)) {
		    server.verbose = true;
		}
		else {
		    // help() calls System.exit, so any unknown argument ends the program before the server
		    // runs.
		    help();
		}
	    }
	    server.loadProperties(props);
	}
	catch (ArrayIndexOutOfBoundsException ex) {
	    help();
	}
	server.run();
    }

    // Helper method to print the current settings when running as an
    // application
    protected void printSettings() {
	PrintStream out = System.err;
	out.println("ServletRunner starting with settings:");
	out.println("  port = " + port);
	out.println("  backlog = " + backlog);
	out.println("  max handlers = " + maxHandlers);
	out.println("  timeout = " + timeout);
	out.println("  servlet dir = " + servletDir);
	out.println("  document dir = " + documentDir);
	out.println("  servlet propfile = " + servletPropFile);
	out.println("\nTry accessing: http://" + 
			   host + ":" + port + "/servlet/simpleservlet to test");
    }

    // Helper method displaying help and exiting. Called from main().
    protected static void help() {
	PrintStream out = System.err;
	out.println("Usage: srun [options]");
	out.println("Options:");
	out.println("  -p port     the port number to listen on");
	out.println("  -b backlog  the listen backlog");
	out.println("  -m max      maximum number of connection handlers");
	out.println("  -t timeout  connection timeout in milliseconds");
	out.println("  -d dir      servlet directory");
	out.println("  -r root     document root directory");
	out.println("  -s filename servlet property file name");
	out.println("  -v          verbose output");
	// Exits with status 1 even when help is shown, since it is only reached on bad arguments.
	System.exit(1);
    }


}
