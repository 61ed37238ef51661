package com.sun.server;

import com.sun.server.log.Log;
import com.sun.server.log.TraceLog;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ServerTracer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The Service class is the base class for services run by the server.<p>
 *
 * The init() method receives the configuration of the service and is
 * called before binding to any ports.<p>
 *
 * The run() implementation in this class creates one ThreadConfig instance
 * for each ServiceEndpoint of the service and calls
 * ThreadConfig.createHandlers() on each of them.<p>
 */
public class Service implements Runnable {
    private ServiceEndpoint[] serviceEndpoints; // endpoints created during bind step
    private EndpointConfig endpointConfig;
    /**
     * Volatile because inShutdown() reads it without holding the lock.
     */
    private volatile boolean shutdown = false;
    /**
     * Starts true so waitForShutdown returns at once for a service that was never bound or run.
     */
    private boolean shutdownComplete = true;
    private String shutdownMessage;
    private boolean serviceRestarting = false;
    private ServiceParameters params;

    private static boolean useNative = false;

    //
    // Global configuration for the service.
    //
    private PropertyConfig serviceConfig;
    // Configuration for the threads of the service.
    private ThreadConfig[] threadConfig;
    // Store all the logs, for service level logging.
    private Hashtable logs = new Hashtable(20);

    private ServletManager servletManager;

    private String serviceName;

    private ProcessingSupport processingSupport;

    /**
     * Method invoked to initialize this service instance. Called
     * before binding to any ports.
     *
     * @param  config Configuration information for this service instance
     * @exception  com.sun.server.ConfigException  if a parameter is missing or invalid
     */
    protected void init(PropertyConfig config) throws ConfigException {
	trace("Initialize");
	setConfiguration(config);
	setParameters(new ServiceParameters(this));

	// Any failure leaves processingSupport null; createProcessingState then returns null and
	// process() logs an error and returns false.
	try {
		processingSupport = new ProcessingSupport(this);
	} catch (Exception e) {
		processingSupport = null;
	}
    }

    public ProcessingState createProcessingState(EndpointHandler ehandler) {
    	if (processingSupport == null)
    		return null;
    	return processingSupport.createProcessingState(ehandler);
    }

    public boolean process(ProcessingState state,
			ServletRequest req, ServletResponse res) {
    	if (processingSupport != null)
    		return processingSupport.process(state, req, res);
		try {
			((TraceLog) getLog("error")).write(1,
				"ProcessingSupport not inited, check the configuration files.");
		} catch (IOException in) {
		}
    	return false;
    }

    public void setEndpoints(ServiceEndpoint[] endpoints) {
	serviceEndpoints = endpoints;
    }

    public ServiceEndpoint[] getEndpoints() {
    	return serviceEndpoints;
    }

    public ThreadConfig[] getThreadConfig() {
	return threadConfig;
    }

    public void setServletManager(ServletManager manager) {
	this.servletManager = manager;
    }

    public ServletManager getServletManager() {
	return servletManager;
    }

    protected void prepareForRequests() {}

    protected void prepareForShutdown() {}

    /**
     * Runs this server instance in its own thread.
     */
    public void run() {
	trace("Run");
	ThreadConfig lthreadConfig = null;
	ServiceEndpoint[] serviceEndpoints = getEndpoints();

	// With no endpoints the service counts as finished: no handlers are created and no ready event
	// is fired.
	if (serviceEndpoints == null) {
	    shutdownComplete = true;
	    return;
	} else shutdownComplete = false;

	// Indexed in step with serviceEndpoints; shutdown(String) walks the endpoints array and calls
	// initShutdown on the matching entry.
	threadConfig = new ThreadConfig[serviceEndpoints.length];

	prepareForRequests();
	// Listeners are told the service is ready before any endpoint handlers exist.
	ServiceManager.fireServiceReady(this);
	//
	// Create the thread configurations and the different handlers.
	//
	for (int i=0; i < serviceEndpoints.length; i++) {
	    threadConfig[i] = new ThreadConfig(this, serviceEndpoints[i]);
	    threadConfig[i].createHandlers();
	}

	//
	// Wait until a shutdown has been requested.
	//
	String shutdownMessage;
	synchronized(this) {
	    // Loops to ignore spurious wakeups and interrupts. The message is copied under the same
	    // lock that shutdown(String) holds when it writes it.
	    while(!shutdown) {
		try {
		    wait();
		} catch (InterruptedException e) {
		    continue;
		}
	    }
	    shutdownMessage = this.shutdownMessage;
	}
	try {
		TraceLog eventLog = (TraceLog)getLog("event");
		eventLog.write(1, "Service is waiting for shutdown to complete");
		eventLog.flush();
	} catch (IOException ex) {
		// nothing we can do at this point.
	}
	// Endpoints are drained one after another, each with its own grace period.
	for (int i=0; i < serviceEndpoints.length; i++) {
	    threadConfig[i].waitOnShutdown(threadConfig[i].getGrace());
	}

	prepareForShutdown();
	// Notify the listeners that the shutdown is complete.
	ServiceManager.fireServiceShutdownComplete(this, shutdownMessage, serviceRestarting);

	// Tell the service manager that this service has exited.
	ServiceManager.notifyServiceExit(this);

	// Signal that shutdown has been completed.
	shutdown = false;
	synchronized (this) {
	    shutdownComplete = true;
	    notifyAll();
	}
    }

    /**
     * Set the service parameters for a particular service.
     * @param params ServiceParameters to be associated with this service.
     */
    public void setParameters(ServiceParameters params) {
	this.params=params;
    }

    /**
     * Return the parameters used by this service to work.
     */
    public ServiceParameters getParameters() {
	return params;
    }

    /**
     * Returns the default logs directory for the specified service.
     */
	public String getDefaultLogDirectory() {
		String logsDirPath = params.getServiceRoot()
				+File.separatorChar+ServerProcess.LOG_DIR
				+File.separatorChar+ServerProcess.getParameters().getServerName()
				+File.separatorChar+params.getName();
		return logsDirPath;
	}

	/**
	 * Get or create a new log for this service.
	 *
	 * @param logName the name of the log to obtain, such as error
	 *		or event.
	 *
	 * @return the log for the specified name.
	 *
	 * @exception IOException if the log cannot be created.
	 */
    public synchronized Log getLog(String logName) throws IOException {
	    ServiceLog serviceLog = (ServiceLog)logs.get(logName);
	    if (serviceLog == null) {
		try {
		    	// Logs are cached per name only after a successful creation; a failed creation is
		    	// retried on the next call and reported with the service name.
		    	serviceLog = new ServiceLog(logName, serviceConfig, getDefaultLogDirectory());
		}
		// error initializing the log
		catch (java.io.IOException ioException) {
		    	throw new IOException("Cannot create "+logName
                        +" log for service "
				+ getParameters().getName()
                        +": "+ioException.getMessage());
		}
		logs.put(logName, serviceLog);
	    }
	    return serviceLog.getLog();
	}

    /**
     * Set the global config for the service.
     * @param serviceConfig the configuration of the service.
     */
    public void setConfiguration(PropertyConfig serviceConfig) {
	this.serviceConfig = serviceConfig;
    }

    /**
     * Returns the configuration of this service.
     */
    public PropertyConfig getConfiguration() {
	return serviceConfig;
    }

    public synchronized void waitForShutdown() {
	// Woken by the notifyAll at the end of run(), which is where shutdownComplete becomes true.
	while (!isShutdownComplete()) {
	    try {
		wait();
	    } catch (InterruptedException ignore) {}
	}
    }

    /**
     * Returns a string representation of this service.
     */
    @Override
    public String toString() {
	return serviceName;
    }

    /**
     * Set the name for this service.
     */
    void setName(String serviceName) {
		this.serviceName = serviceName;
	}

    /**
     * Method invoked to start a graceful shutdown of the service.
     */

    protected void shutdown() {
		shutdown("Service "+this+" graceful shut down initiated");
	}

    /**
     * The method is used to initiate a shutdown or restart
     * of an existing service.
     *
     * @param restarting true if the Service is supposed to
     * be restarted after this shutdown.
     */
    void shutdown(boolean restarting) {
    	// Set before the shutdown so the initiated and complete events report a restart.
    	if (restarting) {
    		synchronized (this) {
				serviceRestarting = true;
			}
		}
    	shutdown();
    }

    /**
     * This method tells endpoint threads to go to their grace periods,
     * then exit.
     */
    protected synchronized void shutdown(String shutdownMessage) {
	trace("Shut down");
	try {
		// Thrown and caught only so the current stack trace, showing who started the shutdown, is
		// written to the event log.
		throw new Exception("Logging event which initiated shutdown");
	} catch (Exception excp) {
		try {
			TraceLog eventLog = (TraceLog)getLog("event");
			eventLog.write(1, "Shutdown initiated");
			eventLog.write(excp);
			eventLog.flush();
		} catch (IOException ex) {
			// nothing we can do at this point.
		}
		shutdown = true;
		this.shutdownMessage = shutdownMessage;
		// A null threadConfig means run() has not created handlers yet; only the flag is set and
		// waiters are woken.
		if (threadConfig != null) {
			ServiceEndpoint[] serviceEndpoints = getEndpoints();
			//
			// Notify that the service is shutting down.
			//
			ServiceManager.fireServiceShutdownInit(this, shutdownMessage, serviceRestarting);
			for (int i=0; i<serviceEndpoints.length; i++) {
				threadConfig[i].initShutdown();
			}
		}
		// Releases the wait loop in run().
		notifyAll();
	}
    }

    synchronized boolean isShutdownComplete() {
	return shutdownComplete;
    }

    boolean inShutdown() {
	return shutdown;
    }

    EndpointConfig getEndpointConfig() {
	if (endpointConfig == null) {
	    endpointConfig = new EndpointConfig(this);
	}
	return endpointConfig;
    }

    void bindEndpoints() throws BindException {
	trace("Bind endpoints");
	// Both flags are reset so a service that was shut down can be bound again.
	shutdownComplete = false;
	shutdown = false;
        String fatalPrefix = null;
        Throwable fatalError = null;
	try {
	    setEndpoints(getEndpointConfig().getEndpoints());
	    ServiceEndpoint[] serviceEndpoints = getEndpoints();
	    // With no endpoints, shutdownComplete stays false until run() sees the null endpoints and
	    // sets it.
	    if (serviceEndpoints != null) {
		//
		// Notify that the service is about to bind.
		//
		ServiceManager.fireServiceBeforeBind(this);
		for (int i=0; i<serviceEndpoints.length; i++) {
		    serviceEndpoints[i].bind();
		}
		//
		// Notify that the service has finished the binding.
		//
		ServiceManager.fireServiceAfterBind(this);
	    } else {
		// an empty services is not a problem
		return;
	    }
	} catch (BindException bindEx) {
		// The finally block replaces this rethrow: it logs the prefix and throws a new
		// BindException that carries the service name.
		fatalPrefix = "Cannot start service "+getParameters().getName()+": "+bindEx.getMessage();
		throw bindEx;

	} catch (IOException ioEx) {
	    fatalPrefix = "Cannot start service "+getParameters().getName();
	    fatalError = ioEx;
	} catch (Exception ex) {
	    fatalPrefix = "Cannot start service "+getParameters().getName();
	    fatalError= ex;
	} catch (Throwable thr) {
	    fatalPrefix = "Cannot start service "+getParameters().getName();
	    fatalError = thr;
	} finally {
	    // Every failure ends as a BindException with shutdownComplete true, so waitForShutdown
	    // does not block on a service that never started.
	    if (fatalPrefix != null) {
		if (fatalError != null) {
		    ErrorMessages.error(fatalPrefix, fatalError);
		    fatalPrefix += ": "+fatalError;
		} else ErrorMessages.error(fatalPrefix);
		shutdownComplete = true;
		throw new BindException(fatalPrefix);
	    }
	}
    }

    //
    // Tracer methods
    //
    private ServerTracer tracer = new ServerTracer("Service");

    private void trace(String p) {
        // The message string is built only when tracing is enabled.
        if (tracer.isTracing()) {
            if (serviceName != null) {
                tracer.trace(serviceName+": "+p);
            } else {
                tracer.trace(p);
            }
        }
    }
}
