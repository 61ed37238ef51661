package com.sun.server.https;

import com.sun.server.PropertyConfig;
import com.sun.server.Service;
import com.sun.server.ServiceEndpoint;
import com.sun.server.http.AdminServlet;
import com.sun.server.http.admin.AdminUtil;
import com.sun.server.util.ExProperties;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * CiphersAdmin administers cipher suites for SSL endpoints.
 */
public class CiphersAdmin {
    public CiphersAdmin() { }

    /**
     * Get a list of supported cipher suites
     */
    public void getSupported(AdminServlet admin, ServletOutputStream out, ExProperties args) throws IOException {
        // On null, getSSLEndpoint has already returned without an endpoint, so nothing more is
        // written to the client.
        SSLServiceEndpoint sendpt = getSSLEndpoint(admin,out,args);
        if (sendpt == null) return;
        returnCipherArray(admin,out,sendpt.getSupportedCipherSuites());
    }

    /**
     * Get a list of default cipher suites
     */
    public void getDefault(AdminServlet admin, ServletOutputStream out, ExProperties args) throws IOException {
        SSLServiceEndpoint sendpt = getSSLEndpoint(admin,out,args);
        if (sendpt == null) return;
        returnCipherArray(admin,out,sendpt.getDefaultCipherSuites());
    }

    /**
     * Get the list of enabled cipher suites
     */
    public void getEnabled(AdminServlet admin, ServletOutputStream out, ExProperties args) throws IOException {
        SSLServiceEndpoint sendpt = getSSLEndpoint(admin,out,args);
        if (sendpt == null) return;
        returnCipherArray(admin,out,sendpt.getEnabledCipherSuites());
    }

    /**
     * Set the enabled cipher suites in the service's configuration.
     */
    public void setCiphers(AdminServlet admin, ServletOutputStream out, ExProperties args) throws IOException {

        // locate service and configuration
        Service service = AdminUtil.getService(admin,out,args);
        if (service==null) return;
        PropertyConfig config = service.getConfiguration();

        // cipher list to set
        String cipherlist = args.getProperty("ciphers");
        // Without a cipher list there is nothing to store, so the client gets a failure rather
        // than an empty setting.
        if (cipherlist==null) {
            admin.fail(out, "Internal problem: No ciphers specified");
            return;
        }

        // endpoint whose cipher suites are set
        String endptname = args.getProperty("endpoint");

        // if no endpoint name was included in the call, then
        // use the first one.
        if ( endptname == null ) {
            // The endpoint is used only to learn its name, and the first endpoint must be an SSL
            // endpoint or the request ends here.
            SSLServiceEndpoint endpt = getSSLEndpoint(admin,out,args);
            if (endpt == null) return;
            // The endpoint's toString is the name used in property keys, matching the prefix
            // SSLServiceEndpoint.init builds from "endpoint." plus the endpoint.
            endptname = endpt.toString();
        }

        // save the new property in the configuration under
        // the endpoint we found above
        try {
            // For endpoint "ep1" the key is "endpoint.ep1.ssl.suites.enabled". The list is stored
            // as given, comma separated, in the form SSLServiceEndpoint.load splits.
            config.setProperty("endpoint."+endptname+"."
                               +SSLServiceEndpoint.suitesEnabled, cipherlist);
            admin.succeed(out);

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException here is reported as a property missing from the
            // service's files, and its message holds the property name.
            admin.fail(out, "Internal problem: Property "+e.getMessage()
                       +" is not present in any of the service's property files.");
        }

    }

    ///	private methods	///////////////////////////////////////

    // Returns the first endpoint of the service if it is an SSL
    // endpoint; otherwise reports a failure and returns null.
    private SSLServiceEndpoint getSSLEndpoint(AdminServlet admin,
					      ServletOutputStream out,
					      ExProperties args)
	throws IOException
    {
        // identify the service
	String servicename = AdminUtil.getServiceName(admin,out,args);

        // locate the Service
        Service service = AdminUtil.getService(admin,out,args);
        if (service == null) {
            return null;
	}

	ServiceEndpoint[] endpoints = service.getEndpoints();
	ServiceEndpoint endpoint;

	// A service that is not running has no endpoints, and only the first endpoint is ever
	// examined.
	if ((endpoints == null) || (endpoints.length == 0)) {
	    admin.fail(out, "Service "+servicename
		       +" must be running to manage its ciphers.");
	    return null;
	}
	endpoint = endpoints[0];
	// The class is looked up by name once and cached in sslEndpointClass, and the check passes
	// only for SSLServiceEndpoint or a subclass.
	if (!( (sslEndpointClass != null
		? sslEndpointClass
		: (sslEndpointClass =
		   classForName("com.sun.server.https.SSLServiceEndpoint"))
		).isInstance(endpoint) )) {
	    admin.fail(out, "Service "+servicename
		       +" endpoint is not an SSL endpoint.");
	    return null;
	}
        return (SSLServiceEndpoint) endpoints[0];
    }

    // send an OK message to the admin client followed by
    // a list of cipher names.
    private void returnCipherArray(AdminServlet admin,
                                   ServletOutputStream out,
                                   String[] ciphers)
        throws IOException
    {
        // Success is sent before the list, so a null array still yields a bare OK with no names.
        admin.succeed(out);

        if (ciphers == null)
            return;

        for (int i=0; i<ciphers.length; i++)
            out.println(ciphers[i]);
    }
    static Class sslEndpointClass;

    /**
     * Turns the checked lookup failure into an Error, so callers need no catch.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
