package com.sun.server;

import com.sun.server.log.TraceLog;
import com.sun.server.util.ExProperties;
import com.sun.server.util.ServerTracer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Observable;

/**
 * An obvious TCP service endpoint implementation.
 * <p>
 * It parses TCP specific config properties and uses them to create
 * the server socket.
 *
 */
public class TcpServiceEndpoint extends ServiceEndpoint {

    /**
     * Configuration property name prefix */
    private static final String ENDPOINT = "endpoint.";

    /**
     * Server socket.
     */
    private ServerSocket serverSocket;

    /**
     * Listen backlog.
     */
    private int backLog = 50;

    /**
     * Property name prefix specific for this endpoint instance */
    private String prefix;

    /** Tracer */
    private ServerTracer tracer = new ServerTracer ("TcpServiceEndpoint");

    /* ------------- construction ------------- */

    /** 
     * Initialize this instance.
     */
    public void init (Service service, ExProperties props) {

        // The prefix comes from toString(), as does ThreadConfig's prefix for the same endpoint,
        // so both read keys such as prefix + "backlog" from the same namespace.
        super.init (service, props);

        // Get my prefix:
	prefix = ENDPOINT + this + ".";

	// Set some service endpoint properties:
    	backLog = props.getProperty(prefix + "backlog", backLog);
    }

    /**
     * Set server socket. */
    public void setServerSocket(ServerSocket serverSocket) {
	this.serverSocket = serverSocket;
    }

    /**
     * Get server socket. */
    public ServerSocket getServerSocket() {
	return serverSocket;
    }

    public int getBacklog () { return backLog; }
    public void setBacklog (int backLog) { this.backLog = backLog; }

    /* ------------- abstract-method-implementation ------------- */

    /**
     * Bind the server socket, according to the endpoint configuration.
     */
    protected void bind() throws IOException, ConfigException {

	String intr = getInterface();
	try {
	    // if any interface is specified, use it.
	    if (intr != null && ! intr.equals("*")) {
	    	try {
	    	    InetAddress inetaddr = InetAddress.getByName(intr);
	            serverSocket = new ServerSocket(getPort(), backLog, inetaddr);
	    	} catch (UnknownHostException uhe) {
		    throw new ConfigException("Cannot find interface address for " + intr);
	    	}
	    } else {
		// default to bind to * if no interface is explicitly set
		serverSocket = new ServerSocket (getPort(), backLog);
	    }
	
	} catch (BindException ee) {

	    String emsg = ee.getMessage();
	    tracer.trace("Can't bind " + intr + ":" + getPort(), ee);
	    // The friendlier messages depend on the exact text of the platform's BindException; other
	    // messages pass through unchanged. The original exception is kept only in the trace.
	    if (emsg.equals("Address already in use") ||
		emsg.equals("Address in use")) {

		emsg = "Port " + getPort() + " is already in use.\n" +
		       "Change the port or shut down the other network service " +
		       "that is using it.\n";

	    } else if (emsg.equals("Permission denied")) {

		emsg = "You must run the server as root to use port " +
		       getPort() + ".";
	    }
	    throw new BindException(emsg);
	}

	// Set timeout:
	serverSocket.setSoTimeout(getTimeout() * 1000);
    }

    /**
     * Get an endpoint.
     */
    protected Endpoint getEndpoint() throws IOException {

	TcpEndpoint ep = null;

	// Read and get endpoint:
	Socket s = serverSocket.accept();

	// See if we are a handler thread
	Thread thr = Thread.currentThread();
	// Only HandlerThreads keep an endpoint between calls; other callers get a new TcpEndpoint for
	// each connection.
	if (thr instanceof HandlerThread) {

	    // See if endpoint has been cached
	    ep = (TcpEndpoint) ((HandlerThread)thr).getCachedEndpoint();
	}
	if (ep == null) {
	    // Get endpoint
	    ep = new TcpEndpoint (s);
	    // Update thread endpoint cache
	    if (thr instanceof HandlerThread) {
		((HandlerThread)thr).cacheEndpoint(ep);
	    }
	} else {
	    // Set new socket
	    ep.setSocket (s);
	}

	return ep;
    }

    /**
     * Close the endpoint.
     */
    protected void close() throws IOException {

	try {

	    // The exception is thrown and caught only to record the caller's stack in the event log
	    // before closing.
	    throw (new Exception("Logging event which triggered the endpoint connection to be close"));

	} catch (Exception ex) {

	    try {
		TraceLog log = (TraceLog) service.getLog ("event");
		log.write ( 1, "Shutdown initiated");
		log.write (ex);
		log.flush();
	    } catch (IOException e) {
	    }
	}

	serverSocket.close();
    }

    /**
     * Update efects of endpoint property changes */
    public void update(Observable obs, Object obj) {

	super.update(obs, obj);

	// Reset some properties:
	try {
	    ExProperties props = (ExProperties) obj;

    	    // A new backlog takes effect only at the next bind; a socket already bound keeps its
    	    // queue length.
    	    backLog = props.getProperty(prefix + "backlog", backLog);
	} catch (ClassCastException e) {
	    // Not an ExProperties object:
	}
    }
}
