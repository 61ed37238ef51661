package com.sun.server;

import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.TypeUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Endpoint configuration support in a service.
 *
 * This instance provides the logic to retrieve and create 
 * ServiceEndpoint instances associated with a Service.
 * 
 *
 * @see ServiceEndpoint
 */

class EndpointConfig {

    /**
     * Context service of this configuration.
     * This is the service providing endpoint. 
     */
    private Service service;

    /**
     * Service description.
     * Cached for efficiency and as a safe copy (in case service embedding 
     * this endpoint config is being reloaded).
     */
    private String serviceDescription;

    /**
     * Service configuration.
     * Cached for efficiency and as a safe copy (in case service embedding 
     * this endpoint config is being reloaded).
     */
    private PropertyConfig config;

    /**
     * Property set associated with service endpoints.
     */
    private ExProperties endpoints;

    /**
     * Endpoint prefix.
     */
    private static final String ENDPOINT = "endpoint.";

    /**
     * Temporary string buffer.
     * This buffer is allocated for performance reasons.
     */
    private StringBuffer sb = new StringBuffer();

    /**
     * Creates endpoint configuration given a service.
     * This method does not create the ServiceEndpoint instances as 
     * this will be performed by the getEndpoints() method.
     */
    EndpointConfig(Service service) {
	this.service = service;
        // The description and configuration are captured once, so later changes to the service are
        // not seen by this object.
        serviceDescription = service.getParameters().getDescription();
	config = this.service.getConfiguration();
	// Holds every property whose key starts with "endpoint.", across all endpoints.
	endpoints = config.getMatchingProperties(ENDPOINT);
    }

    /**
     * Returns endpoints associated with this endpoint configuration.
     * Endpoints are defined in the service configuration using the
     * property prefix <endpoint.>endpoint-name. This method create
     * an instance of the endpoint class (indicated by the class entry)
     * based on the endpoint configuration parameters. 
     * Only ServiceEndpoint subclasses can be defined in this file. 
     * If an endpoint class cannot be loaded, instantiated or is not a
     * subclass of ServiceEndpoint, an error is reported and an empty
     * endpoint list is returned.
     */
    ServiceEndpoint[] getEndpoints() {

	// building the endpoint list
	String[] endpointNames = getEndpointNames();
	ServiceEndpoint[] endpointConfigs = 
	    new ServiceEndpoint[endpointNames.length];
	boolean endpointError = false;

 	// The loop stops at the first endpoint that fails.
 	for(int i=0; (i<endpointNames.length) && !endpointError; i++) {
	    // creating properties matching one endpoint
	    String propertyName = ENDPOINT + endpointNames[i] + ".";
	    // For the name "http", the prefix is "endpoint.http." and the class key is
	    // "endpoint.http.class".
	    ExProperties props = config.getMatchingProperties(propertyName);
	    String endpointClass = 
		props.getProperty(propertyName + "class");
	    // The endpoint receives its own name under the key "name" in its property set.
	    props.put("name", endpointNames[i]);
	    try {
		// loading endpoint class, instantiate it and check
		Class c = Class.forName(endpointClass);
		if (TypeUtil.isSubclassOf(c, ServiceEndpoint.class)) {
		    endpointConfigs[i] = (ServiceEndpoint)c.newInstance();
		    endpointConfigs[i].init(service, props);
		} else {
		    ErrorMessages.error("Service " + serviceDescription + 
			": Endpoint class " + endpointClass
			+ " must be a subclass of sun.server.ServiceEndpoint.");
		    endpointError = true;
		}
	    } catch (ClassNotFoundException e) {
		ErrorMessages.error("Service " + serviceDescription + ": " +
			"Cannot find endpoint class " + endpointClass +
			": " + e.getMessage());
		endpointError = true;
	    } catch (InstantiationException e) {
		ErrorMessages.error("Service " + serviceDescription + ": " +
			"Cannot instantiate endpoint class " + endpointClass + ": " +
			e.getMessage());
		endpointError = true;
	    } catch (IllegalAccessException e) {
		ErrorMessages.error("Service " + serviceDescription + ": " +
			"Access to endpoint class " + endpointClass + ": " +
			e.getMessage());
		endpointError = true;
	    }
	}
	// Any single failure discards every endpoint, including ones already created and initialized.
	if (endpointError) {
	    endpointConfigs = new ServiceEndpoint[0];
	}
	return endpointConfigs;
    }

    /**
     * Get the names of the endpoints.
     */
    private String[] getEndpointNames() {
	Vector endpointNames = new Vector(10);
	Enumeration e = endpoints.propertyNames();
	while(e.hasMoreElements()) {
	    String propertyName = (String)e.nextElement();
	    // One name is produced per ".class" key. The first and last segments are dropped:
	    // "endpoint.main.http.class" yields "main.http".
	    if (propertyName.endsWith(".class")) {
		String[] names = TypeUtil.stringToArray(propertyName, ".");
		// The shared buffer is cleared before each name is built.
		sb.setLength(0);
		String sep = "";
		for (int i = 1; i < names.length-1; i++) {
		    sb.append(sep).append(names[i]);
		    sep = ".";
		}
		endpointNames.addElement(sb.toString());
	    }
	}
	String[] names = new String[endpointNames.size()];
	endpointNames.copyInto(names);
	return names;
    }

    /**
     * Prints message to stdout.
     */
    private void printMessage(String msg) {
	System.out.println(getClass().getName() + ": " + msg);
    }
}
