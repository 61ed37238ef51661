/*
 * Runnable that carries out one server or service lifecycle action, chosen by an action code. run
 * waits 500 ms and then dispatches on that code: stop or restart the server process, stop, start
 * or restart a named service, or change a service's endpoint interface and port. The
 * three-argument constructor is used for service actions. The six-argument constructor always
 * selects CHANGE_HOST_AND_PORT and supplies the config, interface, port and restart flag. Errors
 * in start, restart and endpoint changes are written to the error log, not thrown.
 */
package com.sun.server.http.admin;

import com.sun.server.PropertyConfig;
import com.sun.server.ServerProcess;
import com.sun.server.ServiceManager;
import com.sun.server.log.Log;
import com.sun.server.util.ExProperties;
import com.sun.server.util.ServerTracer;

class ChangeState implements Runnable {

    /**
     * Action codes; any other value makes run do nothing after tracing.
     */
    public static final int STOP_SERVER = 0;
    public static final int STOP_SERVICE = 1;
    public static final int RESTART_SERVER = 2;
    public static final int RESTART_SERVICE = 3;
    public static final int CHANGE_HOST_AND_PORT = 4;
    public static final int START_SERVICE = 5;

    private int action;
    private String serverName;
    private String serviceName;
    private PropertyConfig serviceConfig;
    private String interfaceName;
    private int port;
    /**
     * Used only by CHANGE_HOST_AND_PORT, where it chooses between restarting the service and
     * updating its config in place.
     */
    private boolean restart;

    ChangeState(String serverName, int action) {
        this.serverName = serverName;
	this.action = action;
    }

    ChangeState(String serverName, String serviceName, int action) {
        this.serverName = serverName;
        this.serviceName = serviceName;
	this.action = action;
    }

    ChangeState(String serverName,
		String serviceName,
		PropertyConfig serviceConfig,
		String interfaceName,
		int port,
		boolean restart) {
	this.serverName = serverName;
	this.serviceName = serviceName;
	this.serviceConfig = serviceConfig;
	this.interfaceName = interfaceName;
	this.port = port;
	this.restart = restart;
	action = CHANGE_HOST_AND_PORT;
    }

    public void run() {
	try {
	    // short delay before acting on the server or service
	    Thread.sleep(500);
	} catch (InterruptedException ex) {
	}

	if (tracer.isTracing())
	    tracer.trace("action " + action + ", " +
		"server " + serverName + ", " +
		"service " + serviceName + ", " +
		"interface " + interfaceName + ", " +
		"port " + port + ", " +
		"restart " + restart);
	
	if (action == STOP_SERVER) {
	    ServerProcess.stop();
	} else if (action == RESTART_SERVER) {
	    ServerProcess.restart();
	} else if (action == STOP_SERVICE) {
	    ServiceManager.stopService(serviceName);
	} else if (action == RESTART_SERVICE) {
            try {
                ServiceManager.restartService(serviceName);
	    } catch (Exception e) {
	        Log.getErrorLog().write("Cannot restart service: " + e);
	        Log.getErrorLog().write(e);
	    }
	} else if (action == START_SERVICE) {
            try {
		ServiceManager.startService(serviceName);
	    } catch (Exception e) {
	        Log.getErrorLog().write("Cannot start service: " + e);
	        Log.getErrorLog().write(e);
	    }
	} else if (action == CHANGE_HOST_AND_PORT) {
	    ExProperties serviceUpdate = new ExProperties();
	    // The interface is added only when it is non-null, while the port is always set; a null
	    // interface with port 8080 gives only endpoint.main.port=8080.
	    if (interfaceName != null) {
		serviceUpdate.setProperty_2(
		    "endpoint.main.interface",
		    interfaceName);
	    }
	    serviceUpdate.setProperty(
		"endpoint.main.port",
		port);
	    try {
		// true restarts the service with the update applied; false only writes the update into
		// serviceConfig.
		if (restart) {
		    ServiceManager.restartService(serviceName, serviceUpdate);
		} else {
		    serviceConfig.setProperties(serviceUpdate);
	        }
	    } catch (Exception e) {
	        Log.getErrorLog().write(
		    "Cannot change service interface and port: " + e);
	        Log.getErrorLog().write(e);
	    }
	}
    }

    /**
     * run's trace line lists every field, including ones its action does not use.
     */
    private static ServerTracer tracer = new ServerTracer("ChangeState");

}
