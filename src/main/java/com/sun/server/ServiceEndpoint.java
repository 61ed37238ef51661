package com.sun.server;

import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.ServerTracer;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * ServiceEndpoint is the base class for service-specific implementations of
 * endpoints. ServiceEndpoint provides access to endpoint configuration
 * information and a factory method for EndpointHandlers.<p>
 *
 * Subclasses implement bind(), getEndpoint() and close().<p>
 */
public abstract class ServiceEndpoint implements Observer {

    private String propertyPrefix;
    private static final String ENDPOINT = "endpoint.";
    private static final int DEFAULT_TIMEOUT = 60;
    private int timeout = DEFAULT_TIMEOUT;
    private String className;
    private int port;
    private String interfaceName;
    private String name = "default";
    private static ServerTracer tracer = new ServerTracer("ServiceEndpoint");
    protected Service service;

    /**
     * Init the endpoint with service associated to it and extra
     * services properties
     * @param service The Service instance which is linked to this endpoint.
     * @param props Properties of the endpoint
     */
    public void init(Service service, ExProperties props) {
	this.service = service;
	// The endpoint registers as an observer even when props is null, so later configuration
	// updates still reach update().
	this.service.getConfiguration().addObserver(this);
	// endpoint was not properly configured
	if (props == null) return;
	name = props.getProperty("name");
	// For example, name "http" gives keys such as endpoint.http.port and endpoint.http.handler.
	propertyPrefix = ENDPOINT+name+".";
	className = props.getProperty(propertyPrefix+"handler");

	load(props);
	StringBuffer buf = new StringBuffer();
	buf.append(service.getParameters().getName())
	    .append(" ")
	    .append(name)
	    .append(" endpoint: ")
	    .append("handler class ")
	    .append(className)
	    .append(", interface ")
	    .append(getInterface())
	    .append(", port ")
	    .append(getPort());

	tracer.trace(buf.toString());
    }

    //
    // Observer interface.
    //
    public void update(Observable o, Object arg) {
	tracer.trace("Update called with "+arg);
	try {
	    // Arguments that are not ExProperties are ignored. A reload refreshes timeout, interface
	    // and port, but not the name or handler class.
	    load((ExProperties)arg);
	} catch (ClassCastException ccEx) {
	    return;
	}
    }

    /**
     * Bind to the networking resources of this endpoint.
     */
    protected abstract void bind() throws IOException, ConfigException;

    /**
     * Get an Endpoint instance that represents this connection.
     * @return An instance of Endpoint.
     */
    protected abstract Endpoint getEndpoint() throws IOException;


    /**
     * Close the connection.
     */
    protected abstract void close() throws java.io.IOException;

    //
    // Object interface
    //
    public String toString() {
	return name;
    }

    /**
     * Get the network interface for which this endpoint accepts connections.
     * Config key: <i>endpoint.&lt;name&gt;.interface</i>
     */
    public String getInterface() {
	return interfaceName;
    }

    /**
     * Set the network interface for which this endpoint accepts connections.
     * Config key: <i>endpoint.&lt;name&gt;.interface</i>
     */
    public void setInterface(String interfaceName_) {
	interfaceName = interfaceName_;
    }

    /**
     * Get the port to which this endpoint listens.<br>
     * Config key: <i>endpoint.&lt;name&gt;.port</i>
     */
    public int getPort() {
		return port;
	}

    /**
     * Set the port to which this endpoint listens.<br>
     * Config key: <i>endpoint.&lt;name&gt;.port</i>
     */
    public void setPort(int p) {
	// 0 is accepted; only negative values are rejected.
	if (p < 0) throw new IllegalArgumentException();
	else port = p;
    }

    /**
     * @return the timeout of this endpoint.
     */
    public int getTimeout() {
	return timeout;
    }

    /**
     * Set the timeout of this endpoint.<br>
     * Config key: <i>endpoint.&lt;name&gt;.timeout</i>
     */
    public void setTimeout(int timeout_) {
	if (timeout_ < 0) throw new IllegalArgumentException();
	else timeout = timeout_;
    }

    /**
     * Set the name of the class to be instantiated which implements
     * the EndpointHandler.
     */
    public void setEndpointHandlerClass(String className_) {
	className = className_;
    }

    /**
     * @return the name of the class to be instantiated which implements the
     * EndpointHandler. If null is return, then the handler class has not been
     * set yet.
     */
    public String getEndpointHandlerClass() {
	return className;
    }

    public EndpointHandler createEndpointHandler() {
	try {
	    // On a missing, non-instantiable or inaccessible class the error is reported and null
	    // returned, so callers must handle a null handler.
	    Class handlerClass = Class.forName(className);
	    EndpointHandler eh = (EndpointHandler)(handlerClass.newInstance());
	    eh.init(this.service, this);
	    return eh;
	} catch (ClassNotFoundException cnfEx) {
	    ErrorMessages.error("Cannot find EndpointHandler class "+className+" "+cnfEx.getMessage());
	} catch (InstantiationException iEx) {
	    ErrorMessages.error("Cannot instantiate EndpointHandler class "+className+" "+iEx.getMessage());
	} catch (IllegalAccessException iaEx) {
	    ErrorMessages.error("Illegal access when instantiating "+className+" "+iaEx.getMessage());
	}
	return null;
    }

    private void load(ExProperties props) {
	// The current values act as defaults, so a missing key keeps the previous timeout or port. A
	// negative timeout throws, while a rejected port falls back to 0.
	setTimeout(props.getProperty(propertyPrefix+"timeout", timeout));
	// There is no default here: a missing interface key resets the interface to null.
	setInterface(props.getProperty(propertyPrefix+"interface"));
	try {
	    setPort(props.getProperty(propertyPrefix+"port", port));
	} catch (IllegalArgumentException illArg) {
	    setPort(0); // fall back to port 0
	}

    }

}
