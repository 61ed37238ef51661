package com.sun.server;

import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.TracerManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Resolves the server root and the properties directory layout beneath it, and loads the server
 * and product property configs.
 */
public class ServerParameters {

    private String serverName;

    private String description;

    /**
     * These static paths are set by each constructor and shared by all instances. The static
     * getters return null until a ServerParameters has been constructed.
     */
    private static String rootDir;

    private PropertyConfig serverProps;
    private ExProperties exServerProps;


    private static String propDirName;
    private static String serverDirName;
	
    /**
     * This field initializer runs before the constructor body, so the local host lookup happens on
     * every construction.
     */
    private String defaultHost = defaultHost();

    private Properties productProps = new ExProperties();

    /**
     * Creates the ServerParameters for the given
     * <tt> serverName </tt> from the ServerPropDirName.
     * @param serverName the name of the server.
     */
    public ServerParameters(String serverName) {
	this.serverName = serverName;
	// server.root is required. The value is converted to the platform separator, made absolute and
	// written back, so later readers of the system property see the absolute form.
	this.rootDir = (System.getProperty("server.root")); 
	if (this.rootDir==null) {
	    ErrorMessages.fatalError("property server.root not set", 1);
	}
	this.rootDir = rootDir.replace('/', File.separatorChar);
	this.rootDir = (new File(rootDir)).getAbsolutePath();
	System.getProperties().put("server.root", rootDir);

	// For a root "/srv/web" and server "main", the server config directory is
	// "/srv/web/properties/server/main".
	this.propDirName= this.rootDir + File.separatorChar + "properties";
	this.serverDirName= this.propDirName + File.separatorChar + "server";
	String serverPropDirName = this.serverDirName + File.separatorChar + this.serverName;

	serverProps = new PropertyConfig(new File(serverPropDirName));

	if (serverProps==null)
	    ErrorMessages.error("Cannot load server properties");

	exServerProps = serverProps.getProperties();	
	description = serverProps.getProperty("server.description");

	if (description == null)
	    description = this.serverName;

	TracerManager.setTracing(serverProps.getProperty("server.trace"), true);
	    
	//Load the product properties.
	PropertyConfig prodDir = new PropertyConfig(new File(propDirName));
	if (prodDir != null)
	    this.productProps = prodDir.getProperties();
	else
	    this.productProps = new ExProperties();
    }

    public static String getServerDirName () {
	return serverDirName;
    }
    /**Get the home dir of the web server*/
    public static String getRootDir() {
	return rootDir;
    }

    /**
     * Get the config dir of the current server
     */
    public String getConfigDir() {
	return serverDirName + File.separatorChar + serverName;
    }

    /**@returns the directory from which the default service
      * properties can be found */
    static String getServiceDefaultDir(String serviceName) {
	// For service "http" this gives <root>/properties/service_defaults/http.
	return propDirName + File.separatorChar + "service_defaults" +
	    File.separatorChar + serviceName;
    }

    /** returns the directory where the common default properties
     * are located.
     */
    static String getCommonDefaultDir() {
	return propDirName + File.separatorChar + "common_defaults";
    }

    /**
     * Sets the given property.
     * @param name the name of the property to set.
     * @param value the value of the property.
     */
    public void setProperty(String name, String value) {
	try {
	    serverProps.setProperty(name, value);
	} catch (IOException ie) {
	    ErrorMessages.error("Error saving property " + name);
	}
    }

    /**
     * Gets the given property.
     * @param propertyName the name of the property to get.
     */
    public String getProperty(String propertyName) {
	return serverProps.getProperty(propertyName);
    }


    /**
     * Get the list of services configured for this server.
     */
    public String[] getServiceNames() {

	String serviceDirName = getServerDirName() + File.separatorChar
	    + getServerName();

	File serviceDir = new File(serviceDirName);
	// Returns null when the directory cannot be listed. Only subdirectory names count as services,
	// and plain files are ignored.
	String[] entries = serviceDir.list();

	// If serviceDir can't be listed
	if (entries == null)
	    return null;

	Vector serviceNames = new Vector(entries.length);

	// Push any subdirectory names into the serviceNames
	for (int i = 0; i < entries.length; i++) {
	    File f = new File(serviceDir, entries[i]);
	    if (f.isDirectory())
		serviceNames.addElement(entries[i]);
	}

	// Extract and return the subdirectory names
	String[] serviceNamesArray = new String[serviceNames.size()];
	serviceNames.copyInto(serviceNamesArray);
	return serviceNamesArray;
    }

    /**
     * Get the default host.
     */
    public String getDefaultHost() {
	return defaultHost;
    }

    public String getServerName() {
	return serverName;
    }

    /**
     * Get all the properties defined for this server.  This should only
     * be used by the various subsystems of the server.
     */
    public ExProperties getProperties() {
	return serverProps.getProperties();
    }

    public ExProperties getMatchingProperties(String groupName) {
	return serverProps.getMatchingProperties(groupName);
    }

    public String getDescription() {
	return this.description;
    }

    public Properties getProductProperties() {
	return this.productProps;
    }

    /**
     * Determine the default host.
     * By default, use the fully qualified hostname.  If the hostname has
     * no domain, then check /etc/resolv.conf for a domain, and append
     * that to the hostname.  Otherwise the IP address is returned, or
     * "localhost" if the local host cannot be resolved.
     * @returns a string containing either hostname in the case that
     * we are fully qualified, or IP address.
     */
    private  String defaultHost() {
	String host, line;
	File file;
	DataInputStream dis = null;
	String ret = null;
	try {
	    InetAddress localhost = InetAddress.getLocalHost();
	    host = localhost.getHostName();
	    ret = localhost.getHostAddress();

	    int period= host.indexOf('.');
	    // A hostname that already contains a dot is treated as fully qualified and returned as is.
	    if (period != -1) return host;
	    file = new File("/etc/resolv.conf");
	    if (file.exists() && file.canRead()) {
		dis = new DataInputStream(new FileInputStream(file));
		String domain = null;
		// The first line with exactly two tokens whose first token is "domain" supplies the
		// suffix. For example, "domain example.org" turns "web1" into "web1.example.org".
		while ((line = dis.readLine()) != null) {
		    StringTokenizer st = new StringTokenizer(line);
		    if (st.countTokens() == 2) {
			if (st.nextToken().equals("domain")) {
			    domain = st.nextToken();
			    host += "."+domain;
			    return host;
			}
		    }
		}
	    }
	    // With no domain found, the numeric host address is returned.
	    return ret;
	} catch (UnknownHostException e) {
	    // getLocalHost failed outright, so there is no address to fall back on.
	    return "localhost";
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	    // Returns the address if it was already obtained, and null otherwise.
	    return ret;
	} finally {
	    try {
		dis.close();
	    } catch (Exception ic) {
	    }
	}
    }

    public boolean getEnableSessions() {
	return exServerProps.getProperty( "enable.sessions", true);
    }
    public boolean getEnableUrlRewriting() {
	return exServerProps.getProperty( "enable.urlrewriting", true);
    }
    //Session Swapping configuration Parameters
    public long getInvalidationCheckPollInterval ( ) {
	return exServerProps.getProperty( "session.invalidationinterval", 100000L );
    }
    public long getSwapCheckPollInterval ( ) {
	return exServerProps.getProperty( "session.swapinterval", 100000L);
    }
    public boolean getSessionPersistenceActive() {
	return exServerProps.getProperty( "session.persistence", true);
    }
    public String getSessionSwapDirectory () {
	return exServerProps.getProperty( "session.swapdirectory", "sessionSwap");
    }
    public int getResidentSessionCount ( ) {
	return exServerProps.getProperty( "session.maxresidents", 1024);
    }
    public long getSessionInvalidationTime() {
	return exServerProps.getProperty("session.invalidationtime", 1800000L);
    }
    //Cookie configuration Parameters
    public boolean getEnableCookies () {
	return exServerProps.getProperty( "enable.cookies", true);
    }
    public boolean getEnableUrlProtocolSwitchRewriting () {
	return exServerProps.getProperty( "enable.protocolswitchrewriting", true);
    }
    public String getSessionCookieName () {
	return exServerProps.getProperty( "session.cookie.name", "jwssessionid");
    }
    public String getSessionCookieComment() {
	return exServerProps.getProperty("session.cookie.comment", "Java Web Server Session Tracking Cookie");
    }
    public String getSessionCookieDomain () {
	return exServerProps.getProperty("session.cookie.domain", null);
    }
    public int getSessionCookieMaxAge() {
	return exServerProps.getProperty("session.cookie.maxage", -1);
    }
    public String getSessionCookiePath() {
	return exServerProps.getProperty("session.cookie.path", "/");
    }
    public boolean getSessionCookieSecure() {
	return exServerProps.getProperty("session.cookie.secure",
	    exServerProps.getProperty("session.cooke.secure", false));
    }

}
