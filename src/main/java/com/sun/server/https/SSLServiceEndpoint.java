package com.sun.server.https;

import com.sun.server.ConfigException;
import com.sun.server.Service;
import com.sun.server.TcpServiceEndpoint;
import com.sun.server.util.ExProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL server socket based service endpoint.
 * Handles the creation and initialization of the server sockets and
 * provides the means to access the generated server socket.
 */

public class SSLServiceEndpoint extends TcpServiceEndpoint {

    /*
     * The prefix put in front of SSL property names
     */
    static final String ENDPOINT = "endpoint.";

    /*
     * The names of the properties that can be defined.
     */
    static final String 
	suitesEnabled    = "ssl.suites.enabled",
	sessCreatePropName  = "ssl.disable-session-creation",
	authPropName     = "ssl.need-clnt-auth";

    private transient SSLServerSocket serverSocket;

    static final SSLServerSocketFactory serverFactory =
	(SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
    private SSLSocketFactory getSSLFactory() {
	return  (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /*
     * The prefix to put in front of all properties.
     */
    private String prefix;

    /*
     * The cipher suites that are enabled
     */
    private String[] enabledCipherSuites;

    /*
     * When creating server sockets for this endpoint, should
     * we require client authentication?
     */
    private boolean needClientAuth;

    /*
     * When creating server sockets for this endpoint, should
     * we disable session creation?
     */
    private boolean disableSessionCreation;

    /*
     * Initialization method. Sets up any values needed to create
     * the server socket.
     *
     * Sets up the cipher suites that are enabled
     */
    public void init(Service service, ExProperties props) {
	super.init(service, props);

	// An endpoint whose toString is "ep1" gets the prefix "endpoint.ep1.", the same form
	// CiphersAdmin writes.
	prefix = ENDPOINT+this+".";
	// Defaults are set first, so load keeps them when the property is absent or empty.
	enabledCipherSuites = getSSLFactory().getDefaultCipherSuites();
        load(props);
    }

    /**
     * Binds and prepares the server socket(s)
     */
    protected void bind() throws IOException, ConfigException {
	String iface  = getInterface();

	try {
	    // "*" binds every interface. Any other value must resolve to an address, or the
	    // configuration is rejected.
	    if (!iface.equals("*")) {
		try {
		    InetAddress address = InetAddress.getByName(iface);
		    serverSocket = (SSLServerSocket)
		      serverFactory.createServerSocket(getPort(),
		                                       getBacklog(),
		                                       address);
		} catch (UnknownHostException e) {
		    throw new ConfigException("Cannot find interface address for "+iface);
		}
	    } else {
		serverSocket = (SSLServerSocket)
		  serverFactory.createServerSocket(getPort(),
		                                   getBacklog());
	    }
	} catch (InstantiationException e) {
	    throw new SSLException("Can't create SSL socket:  "+
					      e.getMessage());
	}

	try {
	    /*
	     * Set up the enabled cipher suites, client authentication
	     * and session creation before connections are accepted.
	     */
	    serverSocket.setEnabledCipherSuites(enabledCipherSuites);
	    serverSocket.setNeedClientAuth(needClientAuth);
	    serverSocket.setEnableSessionCreation(! disableSessionCreation);
	} catch (IllegalArgumentException e) {
	    // Unknown or unsupported suite names raise IllegalArgumentException. That is reported as a
	    // configuration error, and the socket is then never registered.
	    throw new ConfigException("Illegal SSL endpoint config parameter:  "+
					      e.getMessage());
	}
	// Reached only when every setting was accepted.
	setServerSocket(serverSocket);
    }

    // (re-)export some of the SSLSocketFactory information

    /**
     * @return a list of cipher suite names that should work.
     */
    public String[] getDefaultCipherSuites() {
	// Comes from the default factory, so ssl.suites.enabled does not affect it.
	return getSSLFactory().getDefaultCipherSuites();
    }

    /**
     * @return a list of cipher suite names that could work.
     */
    public String[] getSupportedCipherSuites() {
	return getSSLFactory().getSupportedCipherSuites();
    }

    /**
     * @return a list defining the enabled cipher suite names.
     */
    public String[] getEnabledCipherSuites() {
	// return a copy so callers cannot modify the enabled suites
	return (String[]) enabledCipherSuites.clone();
    }

    /**
     * Returns true if the endpoint is set to require
     * client authentication at the start of every 
     * new connection.
     * @return boolean if endpoint requires client authentication
     */
    public boolean getEnableClientAuth() {
	return needClientAuth;
    }


    /**
     * Returns true if the endpoint is set to disable the
     * creation of new SSL Sessions.
     * @return boolean if the endpoint disables SSL Session creation.
     */
    public boolean getDisableSessionCreation() {
	return disableSessionCreation;
    }


    /**
     * Called when a property is changed in a optional
     * configuration file. Reloads the endpoint properties
     * if the argument is an ExProperties.
     *
     * @param o the object that has been modified
     * @param arg an object describing the modification
     */
    public void update( Observable o, Object arg ) {
	try {
	    // Arguments that are not ExProperties are ignored. New values only change fields and take
	    // effect at the next bind.
	    load((ExProperties)arg);

	} catch ( ClassCastException e ) {
	    return; // ignore bad calls
	}
    }

    /**
     * Load endpoint properties from the given properties.
     *
     * All possible properties are loaded using one function.
     *
     * @param props the properties to load from.
     */
    private void load( ExProperties props ) {
	// get the enabled suite list and turn it into an array
	String			ciphersStr;

	// An empty string counts as unset, so the previous list stays rather than becoming a single
	// empty name.
	if (
	    ((ciphersStr = props.getProperty(prefix+suitesEnabled)) != null) &&
	    (ciphersStr.equals("") == false)
	) {
	    enabledCipherSuites = stringToArray(ciphersStr);
	}

	// turn various action flags on and off
	// (the current value is the default value)

	needClientAuth = props.getProperty(
	    prefix+authPropName,
	    needClientAuth
	);

	// Current values act as defaults, so a property that disappears leaves the last loaded value
	// in place.
	disableSessionCreation = props.getProperty(
	    prefix+sessCreatePropName,
	    disableSessionCreation
	);
    }

    /**
     * Joins with commas: {"A","B"} gives "A,B", and an empty array gives "".
     */
    private static String arrayToString(String[] a) {
        StringBuffer b = new StringBuffer();

        int max = a.length - 1;
        for (int i=0; i<=max; i++) {
            b.append(a[i]);
            if (i != max)
                b.append(',');
        }
        return b.toString();
    }

    /**
     * Splits on every comma without trimming, keeping empty pieces: "A,,B " gives "A", "", "B ".
     */
    private static String[] stringToArray(String s) {
        Vector v = new Vector();
        int prev = 0;
        int curr;

        while ((curr=s.indexOf(",", prev)) != -1) {
            v.addElement(s.substring(prev, curr));
            prev = curr+1;
        }
        v.addElement(s.substring(prev, s.length()));

        String[] result = new String[v.size()];
        int i = 0;
        for (Enumeration e=v.elements(); e.hasMoreElements(); ) {
            result[i++] = (String) e.nextElement();
        }
        return result;
    }
}
