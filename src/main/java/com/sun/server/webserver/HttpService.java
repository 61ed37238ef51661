package com.sun.server.webserver;

import com.sun.server.ConfigException;
import com.sun.server.PropertyConfig;
import com.sun.server.ServerProcess;
import com.sun.server.log.http.HttpLog;
import com.sun.server.util.ErrorMessages;
import com.sun.server.webserver.session.SessionContextImpl;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * This provides an example of using the installable service model
 * to create servers that are tailored to a particular application.
 */
public
class HttpService extends com.sun.server.http.HttpService {
    
    // Log Entries
    public HttpLog     agentLog;
    public HttpLog     refererLog;
    
    protected HttpPerformanceInfo performanceInfo = 
        new HttpPerformanceInfo();

    protected final static String AGENT_LOG   = "agent";
    protected final static String REFERER_LOG = "referer";

    /**
     * The position of each name is its log index, so reordering breaks the mapping.
     */
    protected static final String logName[] = 
    // order matters here -- do not change the correspondence of indexes
    // in this array
    { "access", 
      "error", 
      "event", 
      AGENT_LOG, 
      REFERER_LOG };

    private HttpServiceParameters httpParams;     // same as parameters
    private String root;
    private PropertyConfig config;

    FilterManager filterManager;

    // SessionContext is shared by the HttpService. Each http requesthandler 
    // uses this to create/get/keep the session id.
    protected SessionContextImpl sessionContext;

    protected void init(PropertyConfig config)
	throws ConfigException {
	// httpParams is registered with setParameters() before super.initParameters() uses it. Its own
	// init() runs after that.
	super.initConfiguration(config); 
        this.config = config;
	httpParams  = new HttpServiceParameters(this);
        setParameters(httpParams);
	
	// initialize parameters
	super.initParameters(httpParams);	
	httpParams.init();
        // Returning here leaves filterManager null even when filters are enabled.
        if (httpParams.getServiceRoot() == null) {
            System.err.println("HttpService: server.root is not set" + 
                               " as a system property.");
            return;
        }
        if (httpParams.getEnableFilters())
            filterManager = newFilterManager();
    }

    // creates the FilterManager from the mime servlet properties
    FilterManager newFilterManager() {
        return new FilterManager(this, config.getGroupProperties("mimeservlets.properties"));
    }

    public void run() {
	config.getProperties();
	try {
	    // initialize logs, this does the rotation of logs based on size
	    agentLog = (HttpLog) getLog(AGENT_LOG);
	    refererLog = (HttpLog) getLog(REFERER_LOG);
	    
	} catch (IOException e) {
	    ErrorMessages.error("Cannot create log: " + e.getMessage());
	    return;
	} catch (ClassCastException e) {
	    // this should not happen
	    ErrorMessages.error("Internal problem: Cannot create logs", e);
	    return;
	}
	
	HttpServiceLicense fakeLicense = new HttpServiceLicense(30L);
	Date d = fakeLicense.getExpiryDate();
	
	// When the expiry date equals this fixed value, both the expiry check and the License are
	// skipped. Otherwise, a date already passed exits the process with status 1, and a later one
	// only prints a warning.
	if (d.getTime() != (long)568022400000L) {
	    if (System.currentTimeMillis() >= d.getTime()){
		System.out.println ("The server license has expired on " + d);
		System.out.println ("Please see the Java Web Server homepage at http://java.sun.com/products/java-server/");
		System.out.println ("to obtain a new, unexpired copy of this software.");
		System.exit (1);
	    } else {
		System.out.println ("This version of the Java Web Server (1.1.3) will expire on\n" + 
				    d + ".  Please vist the Java Web Server\n" +
				    "site at http://java.sun.com/products/java-server/webserver/\n" + 
				    "to purchase a licensed copy.");
		System.out.println ("WARNING: You can not upgrade a trial version of the Java\n" + 
				    "Web Server to a purchased version of the product.\n");
	    }
	    new License(this, d);
	}

	// here we make decisions as to if SessionContext can be
	// set -- HttpRequestHandler or the Service itself for pure Http Servers that
	// use the sun.servlet.http implementation
	
	// Some of the dynamic parameters are initialized here
	// take care of accidentally changing code here
	synchronized(ServerProcess.getParameters()) {
	    sessionContext = (SessionContextImpl)ServerProcess.getSessionContext();
	    if (sessionContext == null) {
		// create session context
		sessionContext = new SessionContextImpl(ServerProcess.getParameters());
		if (sessionContext.isSessionTrackingActive())
		    ServerProcess.setSessionContext(sessionContext);
	    }
	    // correctly set the sessionContext
	    if (!sessionContext.isSessionTrackingActive())
		sessionContext = null;
	}

        // Called last, so logs and the session context are set before requests run.
        super.run();
    }

    public void initRequest(HttpServiceRequest request, Socket socket) {
        // Set the scheme.
        request.setScheme("http");
    }

    SessionContextImpl getHttpSessionContext() {
	return sessionContext;
    }
    
    /**
     * Get the proxy properties for this HttpService
     */
    public ProxyProperties getProxyProperties() {
        return httpParams.getProxyProperties();
    }
    
    /**
     * Get the performance info (to be displayed in performance page)
     */
    public HttpPerformanceInfo getPerformanceInfo() {
	return performanceInfo;
    }

    public void shutdown() {
	super.shutdown();
    }
    
    /*
     * Returns the mime type for a file.
     */
    public String
    getMimeType(String filename) {
	
	// A null name yields null, not the "*" default.
	if (filename == null) {
	    return null;
	}
	
	boolean enableMimeCaseSensitive = httpParams.getMimeExtCasesensitive();
	String mimeType  = null;

	int fnSep = filename.lastIndexOf('.');
	
	// No dot, or a dot as the last character (e.g. "abc."), falls through to the "*" entry.
	if (fnSep == -1 || (filename.length() - 1 <= fnSep)) {
	} else {
	    // At this point we know, we have a file name like "abc.doc" etc.
	    String extension = null;
	    extension = filename.substring(fnSep + 1);
	    if (!enableMimeCaseSensitive) {
		// When lookups are case-insensitive, "A.DOC" looks up "doc".
		extension = extension.toLowerCase();
	    }
	    mimeType = (String) httpParams.getMimeInfo().getProperty(extension);
	} 

	// Uses the "*" entry, or "text/plain" when that entry is missing.
	if (mimeType == null) {
	    // when the extension was not found (*=text/plain)
	    mimeType = (String) httpParams.
		getMimeInfo().getProperty("*", "text/plain");
	}
	return mimeType;
    }
}
