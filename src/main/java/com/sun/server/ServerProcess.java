package com.sun.server;

import com.sun.server.admin.toolkit.AdminConstants;
import com.sun.server.admin.toolkit.ProductVersion;
import com.sun.server.log.Log;
import com.sun.server.log.LogOutputStream;
import com.sun.server.log.NullTraceLog;
import com.sun.server.log.TraceLog;
import com.sun.server.security.ServletSecurity;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.ServerTracer;

import java.beans.Beans;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The ServerProcess class starts and stops the services of the server.
 */

public class ServerProcess {

    public static final int EXIT_NORMAL = 0;
    /**
     * Also the initial exit status, so if waitForShutdown returns without stop() or restart()
     * having been called, the process exits with 255.
     */
    public static final int EXIT_RESTART = 255;
    public static final String LOG_DIR = "logs";

    //
    // Default log settings.
    //
    private static final int LOG_DEFAULT_BUFFERSIZE = 8192; // 8K
    private static final int LOG_DEFAULT_FLUSHTIME = 0;
    private static final int LOG_DEFAULT_ROLLOVER = 10000;
    private static final int LOG_DEFAULT_LEVEL = 2;

    //
    // Check Java version and load the native code.
    //
    static {
		// The version check runs first; if it fails, fatalError is called with status 1 before any
		// native library load is attempted.
		checkVersion();
		loadNative();
	}

    // Set to true if the native library has been loaded.
    private static boolean useNative;

    static boolean useNative() {
	return useNative;
    }

    // Load the native library, except on macos.
    private static void loadNative() {
	String osname = System.getProperty("os.name");
	try {
	    // On "macos", or when the library cannot be linked, useNative stays false and the native
	    // user and group helpers must not be called.
	    if (osname.equals("macos")) {
		return;
	    }
	    System.loadLibrary("server");
	    useNative = true;
	} catch (UnsatisfiedLinkError ule) {
	    // No native code.
	}
    }

    /**
     * Requires the java.security API and an MD5 MessageDigest; any exception from either lookup is
     * treated as fatal.
     */
    private static void checkVersion() {
	try {
	    // Check security API is available
	    Class.forName("java.security.MessageDigest");

	    // Make sure this particular factory is available
	    MessageDigest.getInstance("MD5");
	} catch (Exception e) {
	    ErrorMessages.fatalError("JavaServer does not run with Java version "
		+System.getProperty("java.version")+".", 1);
	}
    }

    /**
     * Native helpers to check for the root user and to switch
     * to another user or group.
     */

    protected static native boolean isRootUser();
    protected static native boolean setUser(String user);
    protected static native boolean setGroup(String group);

    // The error log is a special log, because it is a process log
    // not a service log.
    private static TraceLog errorLog;

    private static ErrorMessages em = new ErrorMessages();
    private static Hashtable serverServices = new Hashtable();
    private static Hashtable threadGroups = new Hashtable();
    private static Hashtable threads = new Hashtable();

    /**
     * Overwritten only by shutdown(); main passes it to System.exit after services stop.
     */
    private static int exitStatus = EXIT_RESTART;

    // Singletons.
    private static ServerParameters serverParameters;
    private static Session sessionContext;
    private static ServerTracer tracer;

    // Only static access
    private ServerProcess() {}

    public static ServerParameters getParameters() {
        return serverParameters;
    }

    /**
     * Return the session context.
     *
     * @return the instance of the current SessionContext
     */
    public static Session getSessionContext() {
        return sessionContext;
    }

    public static void setSessionContext(Session context) {
        sessionContext = context;
    }

    /**
     * The main entry point for the server.
     */
    public static void main(String[] args) {
    	// Prevent any java.beans.Beans.instantiate
    	Beans.setGuiAvailable(false);

    	//
    	// Create the tracer.
    	//
    	tracer = new ServerTracer("ServerProcess");

        // The server.name system property selects the server; without it the server runs as
        // "adminserver".
        String serverName = System.getProperty("server.name");
	if (serverName == null) {
	    serverName = "adminserver";
	}

        serverParameters = new ServerParameters(serverName);

        //
        // Use the product name as the prefix of reported messages.
        //
        if (serverParameters != null) {
            ProductVersion version = AdminConstants.getProductVersion(
                serverParameters.getProductProperties());
            if (version != null) {
                ErrorMessages.setMessagePrefix(version.getProductName());
            }
        }

	//
	// Set the home directory for the default realm.
	//
	setRealmSystemProperties(serverParameters);

        //
        // Install the servlet security manager unless server.security
        // is set to false.
        //
        String securityValue = serverParameters.getProperty("server.security");
        // A missing server.security installs the security manager. Boolean.valueOf is true only
        // for "true" in any case, so a value such as "yes" or "1" disables it.
        if (securityValue == null) {
            securityValue = "true";
        }
	if (Boolean.valueOf(securityValue).booleanValue()) {
	    System.setSecurityManager(new ServletSecurity());
	}

	//
	// And finally, start the services.
	//
	debug("Start services");
	// Services start before process logging is set up, and any exception here ends the process
	// with status 1.
	try {
	    ServiceManager.startServices();
	} catch (Exception e) {
	    ErrorMessages.fatalError("Cannot start services", e, 1);
	}

	// set up error and event log for the server.
	try {
	    initProcessLogging(serverParameters.getMatchingProperties("server.log"));
	} catch (FileNotFoundException fe) {
	    ErrorMessages.fatalError("Cannot initialize logging:"+fe.getMessage(), fe, 1);
	} catch (IOException ie) {
	    ErrorMessages.fatalError("Cannot initialize logging:"+ie.getMessage(), ie, 1);
	}

		debug("Server started.");
		// Blocks until services stop; sessions are then saved and the process exits with the
		// status chosen by shutdown().
		ServiceManager.waitForShutdown();

        //
        // Save all the sessions before exiting.
        //
        if (sessionContext != null) {
            sessionContext.saveAllSessions();
        }

		debug("Exiting with code "+exitStatus);
		System.exit(exitStatus);
	}

    /**
     * Set default realm home directory.
     */
    private static void setRealmSystemProperties(ServerParameters parameters) {
	Properties sysProps = System.getProperties();
	String realmHome = sysProps.getProperty(
            "java.server.realm.home");
	// A java.server.realm.home system property takes precedence over server.realmhome. A relative
	// server.realmhome is placed under the root directory, e.g. "realms" with root "/srv" becomes
	// "/srv/realms".
	if (realmHome == null) {
	    realmHome = parameters.getProperty("server.realmhome");
	    if (realmHome != null) {
		if (!(new File(realmHome)).isAbsolute()) {
		    realmHome = ServerParameters.getRootDir()+File.separatorChar+realmHome;
		}
		realmHome = realmHome.replace('/', File.separatorChar);
		sysProps.put("java.server.realm.home",
                    realmHome);
	    } else {
		// "." is used only to build the certificate directory; java.server.realm.home is not set
		// in this case.
		realmHome = ".";
	    }
	}
	// Add the proprietary-certificate-dir property.
    StringBuffer certDir = new StringBuffer();
	// For example, realm home "/srv/realms" gives "/srv/realms/data/servletMgrRealm/certificates"
	// on a '/' separator platform.
	certDir.append(realmHome).append(File.separatorChar)
	       .append("data").append(File.separatorChar)
	       .append("servletMgrRealm").append(File.separatorChar)
	       .append("certificates");
	sysProps.put("java.server.dir.certificate",
                certDir.toString());

    System.setProperties(sysProps);
    }

	/**
	 * Setup error and event log for the server.
	 * The names must match the ones used by Log.
	*/
    private static void initProcessLogging(ExProperties properties)
                throws IOException {
		//
		// Set error log first because it should be ready when
		// event log starts.
		//
		errorLog = getTraceLog("error", properties);
		// The error log is installed before the event log is created.
		Log.setErrorLog(errorLog);
	    Log.setEventLog(getTraceLog("event", properties));
	}

	/**
	 * Support method to create the error or event log of the server
	 * from the server.log properties.
	*/
	private static TraceLog getTraceLog(String type, ExProperties properties)
                throws IOException {
		// make sure we have the right key
		String prefix = "server.log."+type+".rolling_logfile.";
		String logFilePath = null;
	    // Without a filename key, the other keys for this log type are ignored and a NullTraceLog
	    // is returned after a warning.
	    if ((logFilePath = properties.getProperty(prefix+"filename")) == null) {
			// log is not set up for this server
			ErrorMessages.warning("Cannot find "+type+ " log configuration for server.");
			return new NullTraceLog();
		}
		// Missing keys default to level 2, rollover 10000, an 8192-byte buffer and flush time 0.
		int level = properties.getProperty(prefix+"level", LOG_DEFAULT_LEVEL);
		int rolloverTime = properties.getProperty(prefix+"rollover", LOG_DEFAULT_ROLLOVER);
	    int bufferSize = properties.getProperty(prefix+"buffer", LOG_DEFAULT_BUFFERSIZE);
	    int flushTime = properties.getProperty(prefix+"flushtime", LOG_DEFAULT_FLUSHTIME);
		// Relative paths are resolved below the server's logs directory.
		File logFile = new File(logFilePath.replace('/', File.separatorChar));
		if (!logFile.isAbsolute()) {
			// A relative "error.log" for server "adminserver" resolves to
			// <root>/logs/adminserver/error.log.
			String logsDirPath = ServerParameters.getRootDir()
					+File.separatorChar+LOG_DIR
					+File.separatorChar+getParameters().getServerName();
			logFile = new File(logsDirPath, logFile.getPath());
		}
		//
		// If the specified level is 0 (none), we won't even open a file.
		//
		LogOutputStream logOut = null;
		// Level 0 opens no file, and the TraceLog receives a null stream.
		if (level != 0) {
			logOut = new LogOutputStream(logFile, rolloverTime, bufferSize,
					flushTime);
		}
		TraceLog log = new TraceLog();
		log.setOutputStream(logOut); // may be null
		log.setLevel(level);
		return log;
	}

    public static void stop() {
	debug("Server is exiting");
	shutdown(EXIT_NORMAL);
    }

    public static void restart() {
	debug("Server is exiting expecting a restart");
	shutdown(EXIT_RESTART);
    }

    private static void shutdown(int exitValue) {
    	// Set before services stop, so main exits with this value once waitForShutdown returns.
    	exitStatus = exitValue;
	debug("Shutting down: Stopping services");
	if (exitStatus == EXIT_RESTART) {
	    ServiceManager.stopServices(true);
	} else {
	    ServiceManager.stopServices();
	}
    }

    //
    // Tracer methods
    //
    private static void debug(String p) {
        tracer.trace(p);
    }
}
