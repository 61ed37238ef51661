package com.sun.server.http;

import com.sun.server.ConfigException;
import com.sun.server.PropertyConfig;
import com.sun.server.Service;
import com.sun.server.ServiceParameters;
import com.sun.server.http.security.HttpSecurity;
import com.sun.server.log.TraceLog;
import com.sun.server.log.http.HttpLog;
import com.sun.server.util.BufferManager;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.StringMatchResult;
import com.sun.server.util.StringMatcher;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import javax.servlet.http.HttpServletRequest;

import sun.servlet.http.SessionContextImpl;

/**
 * HTTP service.	 Reads its configuration, sets up its parameters and logs, and runs the service.
 */
public class HttpService extends Service {

	public HttpLog accessLog;
	public TraceLog errorLog;
	public TraceLog eventLog;

	protected static final String ACCESS_LOG = "access";
	protected static final String ERROR_LOG = "error";
	protected static final String EVENT_LOG = "event";

	protected static String[] logName = {
		ACCESS_LOG,
		ERROR_LOG,
		EVENT_LOG
	};

	private boolean restart;
	private HttpServiceParameters params;
	private String root;
	private PropertyConfig config;
	protected SessionContextImpl sessionContext;


	SessionContextImpl getSessionContext() {
		return sessionContext;
	}

	protected void init(PropertyConfig c) throws ConfigException {
		HttpServiceParameters sp;
		initConfiguration(c);
		sp = new HttpServiceParameters(this);
		initParameters(sp);
		sp.init();
		// the sessions of the requests this service's handlers serve
		sessionContext = new SessionContextImpl();
	}

	protected void initParameters(HttpServiceParameters p) {
		setParameters(p);
		params = p;
	}

	protected void initConfiguration(PropertyConfig c) throws ConfigException {
		super.init(c);
		config = c;
	}


	public void run() {

		config.getProperties();
		try {
			accessLog = (HttpLog)getLog(ACCESS_LOG);
			errorLog = (TraceLog)getLog(ERROR_LOG);
			eventLog = (TraceLog)getLog(EVENT_LOG);
		} catch (IOException e) {
			ErrorMessages.error("Cannot create log: " + e.getMessage());
			return;
		} catch (ClassCastException e) {
			ErrorMessages.error("Internal problem: Cannot create logs",e);
			return;
		}

		try {
			getHttpSecurity().updateProperties(config.getGroupProperties("acl"));
		} catch(IOException e) {
			errorLog.write(1, "IOException initializing ACLs");
			errorLog.write(1, e);
		}

		if(getServletManager()!=null) {
			getServletManager().loadStartupServlets();
		}

		eventLog.write(1, "Service started ");
		eventLog.flush();
		super.run();

	}

	public TraceLog getEventLog() {
		return eventLog;
	}

	public HttpLog getAccessLog() {
		return accessLog;
	}

	public TraceLog getErrorLog() {
		return errorLog;
	}

	public void initRequest(HttpServletRequest request, Socket socket) {
	}

	public boolean loadFileAliases(StringMatcher matcher) {
		return params.loadFileAliases(matcher);
	}

	public boolean loadServletAliases(StringMatcher matcher) {
		return params.loadServletAliases(matcher);
	}

	/**
	 * Get the filesystem path that corresponds to this URI,
	 * under the default document root.
	 */
	public String getRealPath(String thin, StringMatcher fileMatcher) {
		return getRealPath(thin, params.getDocRoot(), fileMatcher);
	}

	/**
	 * Get the filesystem path that corresponds to this URI, under the given document
	 * root. Map the path through the input fileMatcher which has file aliases.
	 */
	public String getRealPath(String thin, String docRoot, StringMatcher fileMatcher) {

		if(thin==null)
			return null;

		String outFile = null;
		File outFileF = null;

		StringMatchResult smr = null;

		if(fileMatcher!=null)
			smr = fileMatcher.match(thin);
		// The ".." check uses the original URI, and only such paths pay for canonicalization.
		int dotFind = thin.indexOf("..");

		if(smr!=null) {
			// try to concat rest to target. if its a relative
			// path then we obviously check under docRoot,
			// otherwise we check at the root.
			outFile = concatPathReplace((String)smr.getTarget(),smr.getRest(),(byte)'/', (byte)File.separatorChar);

			outFileF = new File(outFile);
			// An absolute alias target becomes the containment root; a relative one is placed
			// under docRoot.
			if(outFileF.isAbsolute()) {
				// use target as our new docRoot
				docRoot = (String)smr.getTarget();
			} else {
				outFile = concatPathReplace(docRoot,outFile,(byte)'/',(byte)File.separatorChar);
			}
		} else {
			outFile = concatPathReplace(docRoot,thin,(byte)'/',(byte)File.separatorChar);
		}

		if(dotFind!=-1) {
			// only check the canonical path if the path contains ".."
			try {
				if(outFileF==null) {
					outFileF = new File(outFile);
				}
				String canonical = outFileF.getCanonicalPath();
				// A path that resolves outside the root, or one that cannot be canonicalized,
				// yields null.
				if(!isUnder(canonical, docRoot)) {
					return null;
				}
			} catch(IOException e) {
				return null;
			}
		}

		return outFile;
	}

	// Tells whether the canonical path lies inside the given base directory.
	private static boolean isUnder(String canonical, String base) throws IOException {
		String root = new File(base).getCanonicalPath();
		if(canonical.equals(root))
			return true;
		// A separator is appended so that "/docs" does not also match "/docs2/x".
		if(!root.endsWith(File.separator))
			root = root + File.separator;
		return canonical.startsWith(root);
	}

	public ServiceParameters getParameters() {
		return params;
	}


	/**
	 * Looks up the mime type for the given file by its extension,
	 * falling back to the "*" entry or text/plain.
	 */
	public String getMimeType(String path) {
	
		if ((path == null)) return null;

	    	String mt = null;
		int dot = path.lastIndexOf('.');

		// A trailing dot, as in "name.", counts as having no extension and falls back to the "*"
		// entry.
		if (dot != -1) 
			if (dot < path.length() - 1) {
				String type = path.substring(dot+1);
				mt = params.getMimeInfo().getProperty(type);
			}

		if (mt != null) return mt;
		else return params.getMimeInfo().getProperty("*","text/plain");
	}
 
	/**
	 * Shuts down the service after unloading all servlets.
	 * The service will not be restarted here
	 */
	public void shutdown() {

		if (eventLog != null)
			eventLog.write(1,
	      			"Shutting down service and destroying servlets...");

		//Explicitly unload servlets
		getServletManager().unloadAllServlets();

		if (eventLog != null)
			eventLog.flush();
		super.shutdown();

	}

	// flush the ram cache if there is one.
	public void flushRamCache() {
		((FileServlet)getServletManager().getServlet("file")).flushCache();
	}


	/**
	 * Restarts the Service by shutting it down with the restart flag set.
	 */
	protected void restart()  {
		if (eventLog != null) {
			eventLog.write(1, "Restarting service...");
			eventLog.flush();
		}
	    // The flag is set before shutdown so the service knows to restart, unlike a plain
	    // shutdown().
	    restart = true;
	    super.shutdown();
     	}

	public HttpSecurity getHttpSecurity() {
		return params.getHttpSecurity();
	}

	private static void debug(String s) {}

	// 
	// Concatenates the two paths, replacing every replace byte
	// in the result with the given byte.
	private static String concatPathReplace(String one, String two, byte replace, byte with) {
		if(one==null)
			return two;
		if(two==null || two.length()==0)
			return one;

		int lenOne = one.length();
		int lenTwo = two.length();

		// This is a per-thread shared buffer; its contents are copied into the returned String
		// before reuse. The extra byte is room for an inserted '/'.
		byte[] outBuf = BufferManager.getThreadSpecificBuffer(lenOne+lenTwo+1); // +1 if we need to add a char
		// These byte copies keep only the low byte of each char, so non-Latin-1 characters are
		// altered.
		one.getBytes(0,lenOne,outBuf,0);
		int outBufCount;
		// Exactly one slash joins the two parts, e.g. "a/" + "/b" gives "a/b" and "a" + "b" gives
		// "a/b".
		if(one.charAt(lenOne-1)=='/') {
			outBufCount = lenOne;
			if(two.charAt(0)=='/') {
				two.getBytes(1,lenTwo,outBuf,outBufCount);
				outBufCount = outBufCount + lenTwo - 1;
			} else {
				two.getBytes(0,lenTwo,outBuf,outBufCount);
				outBufCount += lenTwo;
			}
		} else {
			outBufCount = lenOne;
			if(two.charAt(0)=='/') {
				two.getBytes(0,lenTwo,outBuf,outBufCount);
				outBufCount += lenTwo;
			} else {
				outBuf[outBufCount++] = '/';
				two.getBytes(0,lenTwo,outBuf,outBufCount);
				outBufCount += lenTwo;
			}
		}

		for(int i=0;i<outBufCount;i++) {
			if(outBuf[i]==replace)
				outBuf[i] = with;
		}
		return new String(outBuf,0,0,outBufCount);
	}

}
