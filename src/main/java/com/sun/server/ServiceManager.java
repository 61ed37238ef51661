package com.sun.server;

import com.sun.server.log.Log;
import com.sun.server.log.TraceLog;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.ServerTracer;
import com.sun.server.util.StateConstants;
import com.sun.server.util.TypeUtil;

import java.io.IOException;
import java.net.BindException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------
//
// Module:      ServiceManager
//
// Description: Manages loading, starting and stopping of services.
//
//------------------------------------------------------------------------

public class ServiceManager {

    /**
     * Listeners are kept in registration order, and every fire method notifies them in that order.
     */
    private static Vector listeners = new Vector(20);

    /**
     * Keyed by service name. An entry is added only once its class has been instantiated, so a
     * configured name whose class failed to load has no entry here.
     */
    private static Hashtable serviceInstances = new Hashtable();
    /**
     * Set only by loadServiceNames. It is handed out as is by getServiceNames, so callers share
     * this array.
     */
    private static String[] serviceNames;
    /**
     * Stays null until the autostart property is read or a service is started by name.
     * startService and stopService rebuild it and write it back to the parameters.
     */
    private static String[] autostartServices;
    private static String[] administrableServices;

    // Holds state info for the services. Also keeps a reference
    // to the service object.

    private static Hashtable serviceStates = new Hashtable();

    private static ServerTracer tracer = new ServerTracer("ServiceManager");

    //--------------------------------------------------------------------
    // This class cannot be instantiated.
    //--------------------------------------------------------------------

    private ServiceManager() {
    }

    //--------------------------------------------------------------------
    // Method:      isUnix
    //--------------------------------------------------------------------

    private static boolean isUnix() {

	// Any os.name other than one starting with "Windows " or equal to "macos" is treated as Unix,
	// including names this check does not know.
	String name = System.getProperty("os.name");

	if (name.startsWith("Windows ") || name.equals("macos")) {
	    return false;
	}
	return true;
    }

    //--------------------------------------------------------------------
    // Method:      isServiceRunning
    // Description: Checks to see if the service is running.
    //--------------------------------------------------------------------

    public static boolean isServiceRunning(String name) {

	// Only the running state counts. Transition states such as stopping or aborting
	// return false.
	ServiceState state = (ServiceState) serviceStates.get(name); 
	if (state != null && state.getState() == StateConstants.STATE_RUNNING)
	    return true;

	return false;
    }

    //-----------------------------------------------------------------
    // Method:      getState
    //-----------------------------------------------------------------

    public static int getState(String name) 
		throws IllegalArgumentException {

	// Unlike isServiceRunning, an unknown name is an error here rather than a false result.
	ServiceState state = (ServiceState) serviceStates.get(name); 
	if (state == null) {
	    throw new IllegalArgumentException("Unknown service " + name);
	}

	return state.getState();
    }

    //-----------------------------------------------------------------
    // Method:      setTransitionState
    //-----------------------------------------------------------------

    public static void setTransitionState(String name, int newState) 
		throws IllegalArgumentException {

	ServiceState state = (ServiceState) serviceStates.get(name); 
	if (state == null) {
	    throw new IllegalArgumentException("Unknown service " + name);
	}

	// Only states that StateConstants accepts as transition states may be set from outside; any
	// other value is rejected and the state is left unchanged.
	if (!StateConstants.isTransitionState(newState)) {
	    throw new IllegalArgumentException("State "+newState+" is not"+
					       " a pending state");
	}

	// Set the state.

	state.setState(newState);
    }

    //--------------------------------------------------------------------
    // Method:      getServiceNames
    // Description: Returns a list of configured service names.
    //--------------------------------------------------------------------

    public static String[] getServiceNames() {

	return serviceNames;
    }

    //--------------------------------------------------------------------
    // Method:      getAutoStartServiceNames
    // Description: Returns a list of autostart service names.
    //--------------------------------------------------------------------

    public static String[] getAutoStartServiceNames() {

	return autostartServices;
    }

    //--------------------------------------------------------------------
    // Method:      getAdministrableServiceNames
    // Description: Returns a list of administrable service names.
    //--------------------------------------------------------------------

    public static String[] getAdministrableServiceNames() {

	return administrableServices;
    }

    /**
     * Add a new listener to this ServiceManager (a no-op if the specified 
     * object is already one of the listeners of this ServiceManager)
     * @param  listener  the listener to add
     */

    public static void addServiceListener(ServiceListener listener) {

	// If this listener isn't already added, add it now
	if (listeners.contains(listener) == false)
	    listeners.addElement(listener);
    }

    /**
     * Remove the given listener from this ServiceManager (a no-op
     * if it isn't one of its listeners)
     * @param  listener  the listener to remove
     */

    public static void removeServiceListener(ServiceListener listener) {

	// If this listener is already added, remove it now
	if (listeners.contains(listener))
	    listeners.removeElement(listener);
    }

    //--------------------------------------------------------------------
    // Method:      fireServiceBeforeBind
    // Description: Notify the listeners of this event.
    //--------------------------------------------------------------------

    static void fireServiceBeforeBind(Service source) {
	ServiceEvent ev = new ServiceEvent(source);
	// A listener that throws stops the loop. Later listeners miss the event, and the exception
	// reaches the caller.
	Enumeration en = listeners.elements();
	while (en.hasMoreElements()) {
	    ServiceListener listener = (ServiceListener)en.nextElement();
	    listener.serviceBeforeBind(ev);
	}
    }

    //--------------------------------------------------------------------
    // Method:      fireServiceAfterBind
    // Description: Notify the listeners of this event.
    //--------------------------------------------------------------------

    static void fireServiceAfterBind(Service source) {
	ServiceEvent ev = new ServiceEvent(source);
	Enumeration en = listeners.elements();
	while (en.hasMoreElements()) {
	    ServiceListener listener = (ServiceListener)en.nextElement();
	    listener.serviceAfterBind(ev);
	}
    }

    //--------------------------------------------------------------------
    // Method:      fireServiceReady
    // Description: Notify the listeners of this event.
    //--------------------------------------------------------------------

    static void fireServiceReady(Service source) {
	ServiceEvent ev = new ServiceEvent(source);
	Enumeration en = listeners.elements();
	while (en.hasMoreElements()) {
	    ServiceListener listener = (ServiceListener)en.nextElement();
	    listener.serviceReady(ev);
	}
    }

    //--------------------------------------------------------------------
    // Method:      fireServiceShutdownInit
    // Description: Notify the listeners of this event.
    //--------------------------------------------------------------------

    static void fireServiceShutdownInit(Service source, String message, 
				        boolean restart) {

	ServiceEvent ev = new ServiceEvent(source);
	// The restart flag is set only when requested. A restart and a plain shutdown differ only by
	// this flag.
	ev.setMessage(message);
	if (restart) {
	    ev.setRestart();
	}

	Enumeration en = listeners.elements();
	while (en.hasMoreElements()) {
	    ServiceListener listener = (ServiceListener)en.nextElement();
	    listener.serviceShutdownInitiated(ev);
	}
    }

    //--------------------------------------------------------------------
    // Method:      fireServiceShutdownComplete
    // Description: Notify the listeners of this event.
    //--------------------------------------------------------------------

    static void fireServiceShutdownComplete(Service source, String message,
					    boolean restart) {

	ServiceEvent ev = new ServiceEvent(source);
	ev.setMessage(message);
	if (restart) {
	    ev.setRestart();
	}

	Enumeration en = listeners.elements();
	while (en.hasMoreElements()) {
	    ServiceListener listener = (ServiceListener)en.nextElement();
	    listener.serviceShutdownComplete(ev);
	}
    }

    //--------------------------------------------------------------------
    // Method:      fireServiceTerminated
    // Description: Notify the listeners of this event. 
    //--------------------------------------------------------------------

    public static void fireServiceTerminated(Service source, String message, 
					     Throwable throwable) {

	// These three events carry the service, message and throwable. The bind and ready events carry
	// only the source.
	ServiceEvent ev = new ServiceEvent();
	ev.setService(source);
	ev.setMessage(message);
	ev.setException(throwable);
	Enumeration en = listeners.elements();
	while (en.hasMoreElements()) {
	    ServiceListener listener = (ServiceListener)en.nextElement();
	    listener.serviceTerminated(ev);
	}
    }

    //--------------------------------------------------------------------
    // Method:      fireServiceError
    // Description: Notify the listeners of this event. 
    //--------------------------------------------------------------------

    public static void fireServiceError(Service source, String message,
                                        Throwable throwable) {

	ServiceEvent ev = new ServiceEvent();
	ev.setService(source);
	ev.setMessage(message);
	ev.setException(throwable);
	Enumeration en = listeners.elements();
	while (en.hasMoreElements()) {
	    ServiceListener listener = (ServiceListener)en.nextElement();
	    listener.serviceError(ev);
	}
    }

    //--------------------------------------------------------------------
    // Method:      fireServiceWarning
    // Description: Notify the listeners of this event. 
    //--------------------------------------------------------------------

    public static void fireServiceWarning(Service source, String message,
                                          Throwable throwable) {

	ServiceEvent ev = new ServiceEvent();
	ev.setService(source);
	ev.setMessage(message);
	ev.setException(throwable);
	Enumeration en = listeners.elements();
	while (en.hasMoreElements()) {
	    ServiceListener listener = (ServiceListener)en.nextElement();
	    listener.serviceWarning(ev);
	}
    }

    //--------------------------------------------------------------------
    // Method:      startServices
    //--------------------------------------------------------------------

    static boolean startServices()
                throws Exception {

	// loadServiceNames either returns true or throws, so a missing property directory reaches the
	// caller as an exception.
	if (!loadServiceNames()) {
	    return false;
	}

	// Instantiate and configure instances of all defined Services.

	loadServices();

	// Determine which services may be administered 

	ServerParameters params = ServerProcess.getParameters();
	String servs = params.getProperty("server.service.administer");
	// Without the property, the previous value is kept, which is null on first start.
	if (servs != null) {
	    administrableServices = TypeUtil.stringToArray(servs, " ");
	}

	// Determine which services will start automatically. If none of
	// these services can bind, BindException will be thrown.

	servs = params.getProperty("server.service.autostart");
	if (servs != null) {
	    autostartServices = TypeUtil.stringToArray(servs, " ");

	    // Start the autostart services.

	    startServices(autostartServices);
	}

	return true;
    }

    //--------------------------------------------------------------------
    // Method:      startServices
    // Description: Startup each of these services, but don't stop until
    //              all have been started or all have failed to startup. 
    //              If all fail a BindException is thrown.
    //--------------------------------------------------------------------

    private static void startServices(String[] services) 
                throws BindException, IllegalStateException,SecurityException{

	// Keyed by the Service object. A key seen twice keeps only the last message.
	Hashtable failures = new Hashtable();	// service/error message 
	int running = 0;

	// All endpoints are bound before any thread starts and before user or group change, so ports
	// below 1024 can still be bound while running as root.
	for (int i = 0; i < services.length; i++) {
	    tracer.trace("Autostarting " + services[i]);

	    // A running service here means the autostart list reached a service that is already up.
	    // This aborts the whole start with IllegalStateException.
	    if (isServiceRunning(services[i])) {
		throw new IllegalStateException("Service " + services[i] + 
						" is already running");
	    }

	    Service service = (Service)serviceInstances.get(services[i]);
	    if (service != null) {

		ServiceState state=(ServiceState)serviceStates.get(services[i]);

		try {
		    // A bind failure is recorded and the loop goes on, so one busy port does not stop the
		    // remaining services.
		    bindServiceEndpoints(service, state);
		    running++;
		} catch (BindException be) {

		    // We have bind exception - save it and process at end of loop.

		    failures.put(service, be.getMessage());
		}
	    }
	    else {
		ErrorMessages.warning(
		    "Service " + services[i] + " cannot be started\n" +
                    "because it is not" +
                    " installed in this server.");
	    }
	}

	ServerParameters params = ServerProcess.getParameters();
	String user = params.getProperty("server.user");
	String group = params.getProperty("server.group");

	// Change userid/groupid if needed and possible.

	if (ServerProcess.useNative() && isUnix()) {
	    try {
		if (group != null && ServerProcess.isRootUser() &&
		    !ServerProcess.setGroup(group)) {
		    ErrorMessages.error("Cannot change group to " + group);
		}
	    } catch (IllegalArgumentException iae) {
		ErrorMessages.error("Cannot find group " + group, iae);
	    } catch (java.lang.UnsatisfiedLinkError same) {}

	    try {
		if (user != null && ServerProcess.isRootUser() &&
		    !ServerProcess.setUser(user)) {
		    ErrorMessages.error("Cannot change user to " + user);
		}
	    } catch (IllegalArgumentException iae) {
		ErrorMessages.error("Cannot find user " + user, iae);
	    } catch (java.lang.UnsatisfiedLinkError same2) {

		// If we can't find the native method we still need to
		// flush out the errors below.

	    }
	}

	//----------------------------------------
	// Record the bind errors of the services
	// that won't start.
	//----------------------------------------

	Enumeration failed = failures.keys();
	// Each bind failure goes to that service's own error log, not the server log, after any user
	// change has been made.
	while (failed.hasMoreElements()) {
	    Service service = (Service)failed.nextElement();
	    try {
		TraceLog log = (TraceLog)service.getLog("error");
		log.write((String)failures.get(service));
		log.flush();
	    } catch (java.io.IOException ioe) {}
	}

	//-------------------------------------------------------------
	// Check if any of the services started. If none started throw
	// BindException.
	//-------------------------------------------------------------

	if (running == 0) {
	    throw new BindException();
	}
	else {
	    // A thread is started for every installed service in the list, including those whose bind
	    // failed. startServiceThread itself skips services whose shutdown is complete.
	    for (int i = 0; i < services.length; i++) {
		Service service = (Service)serviceInstances.get(services[i]);
		if (service != null) {
		    startServiceThread(services[i], service);
		}
	    }
	}
    }

    //--------------------------------------------------------------------
    // Method:      loadServices
    // Description: Load all of the configured services and log exceptions. 
    //--------------------------------------------------------------------

    private static void loadServices() {

	String[] srvList = getServiceNames();

	for (int i = 0; i < srvList.length; i++) {

	    try {
		tracer.trace("Load service " + srvList[i]);
		loadService(srvList[i]);
	    } catch (Exception ce) {
		ErrorMessages.warning( "Cannot load service " + srvList[i] + 
					": " + ce.getMessage(), ce);
	    } 
	}
    }

    //--------------------------------------------------------------------
    // Method:      startService
    // Description: Start the named service on a new thread.
    //--------------------------------------------------------------------

    public static void startService(String name) 
                throws BindException, SecurityException {

	// Starting a running service is a no-op. A service still shutting down is also left alone and
	// not queued.
	if (isServiceRunning(name)) {
	    return;
	}

	tracer.trace("Starting service " + name);

	Service service = (Service)serviceInstances.get(name);
	if (service.inShutdown()) {

	    // Allow service to complete shutdown first.

	    return;
	}

	ServiceState state = (ServiceState) serviceStates.get(name);
	if (state != null) {

	    // Reset the state so the service state can be reused.

	    state.setState(StateConstants.STATE_STARTING);
	}

	//----------------------------------------------------------------
	// Add the service to the list of autostartable services. 
	//----------------------------------------------------------------

	tracer.trace("Adding service " + name + " to the autostart list");
	// The name is removed wherever it appears and appended at the end. Example: list "a b c",
	// starting "b" gives "a c b"; starting "d" gives "a b c d".
	StringBuffer buf = new StringBuffer(20);
	String sep = "";
	for (int i = 0; i < autostartServices.length; i++) {
	    if (!autostartServices[i].equals(name)) {
		buf.append(sep).append(autostartServices[i]);
		sep = " ";
	    }
	}
	buf.append(sep).append(name);   // add the new service
	String value = buf.toString();
	autostartServices = TypeUtil.stringToArray(value, " ");
	// Written back to the server parameters so the service stays in the autostart property.
	ServerProcess.getParameters().setProperty("server.service.autostart", value);

        //--------------------------------------------
        // If we are going to use a privileged UNIX
        // port, check that we are running as root.
        // If not, restart the server.
        //--------------------------------------------

	if (isUnix() && ServerProcess.useNative()) {

	    boolean privUser = false;
	    boolean privPorts = false;

	    // If the native calls are missing, both flags stay false and the start goes on without a
	    // restart.
	    try {
		privPorts = requiresRootAccess(service);
		privUser = ServerProcess.isRootUser();
	    } catch (java.lang.UnsatisfiedLinkError same) {
	    } catch (Throwable th) {
		String message = "Unexpected problem creating service endpoints";
		ErrorMessages.error(message, th);

		// Write the error file in order to make it visible to the
		// service start/stop command.

                try {
                    TraceLog log = (TraceLog) service.getLog("error");
                    log.write(message);
                    log.write(th);
                    log.flush();
                } catch (java.io.IOException ioe) {}

		// Mark the service as aborted.

		state.setState(StateConstants.STATE_ERROR_STARTING);
		return;
	    }

	    // A port below 1024 needs root on Unix. Without it the whole server process is restarted
	    // rather than this service being bound.
	    if (privPorts && !privUser) {
		tracer.trace("UNIX privileged port triggering a restart");
		ServerProcess.restart();

		// We shouldn't have to come back from a restart.

		return;
	    }
	}

	try {
	    bindServiceEndpoints(service, state);
	} catch (BindException be) {
            try {
                TraceLog log = (TraceLog) service.getLog("error");
                // The failure is written to the service's error log before it is rethrown to the
                // caller.
                log.write(be);
                log.flush();
            } catch (java.io.IOException ioe) {}
	    throw be;
	}

	// Create a new thread for the routine, and start it running.

	startServiceThread(name, service);
    }

    //--------------------------------------------------------------------
    // Method:      bindServiceEndpoints
    // Description: Calls "bindEndpoints()" on the service, sets the 
    //              service state if necessary, and throws the 
    //              BindException as needed.
    //--------------------------------------------------------------------

    private static void bindServiceEndpoints(Service service, 
					     ServiceState state)
	throws BindException {

	// Any failure from bindEndpoints leaves here as a BindException. Example: an IOException with
	// message "x" becomes "java.io.IOException: x".
	BindException exception = null;

	try {
	    service.bindEndpoints();
	} catch (BindException be) {
	    exception = be;
	} catch (Throwable th) {

	    // Any other problem is reported as a BindException.

	    exception = 
		new BindException(th.getClass().getName() + ": " + 
				  th.getMessage());
	}

	// A service that has already shut down is marked aborted.

	if (service.isShutdownComplete() && state != null) {
	    state.setState(StateConstants.STATE_ERROR_STARTING);
	}
        
	if (exception != null) {
	    throw exception;
	}
    }

    //--------------------------------------------------------------------
    // Method:      startServiceThread
    // Description: Starts a thread for a service.
    //--------------------------------------------------------------------

    private static void startServiceThread(String name, Service service)
		throws SecurityException {

	try {
            // No need to run a service that has already shut down.

            if (service.isShutdownComplete())
                return;

	    // Set service priority less than manager.

	    int priority = 
		Thread.currentThread().getThreadGroup().getMaxPriority();
	    if (priority > Thread.MIN_PRIORITY) {
		priority--;
	    }
	    // Each service gets its own ThreadGroup named after the service. Threads it creates in
	    // that group are capped at this priority.
	    ThreadGroup threadGroup = new ThreadGroup(name);

	    threadGroup.setMaxPriority(priority);

	    // Needs the service parameters. The thread is named after the configured service name with
	    // " Manager" appended.
	    String threadName = service.getParameters().getName() + " Manager";
	    Thread newThread = new Thread(threadGroup, service, threadName);

	    newThread.start();

	    // Mark the service as running.

	    ServiceState state = (ServiceState) serviceStates.get(name);
	    if (state == null)
		return;

	    // Running is set only after start(), so the new thread may already run while the state
	    // still shows the earlier value.
	    state.setState(StateConstants.STATE_RUNNING);
	}
	catch (SecurityException se) {
            ErrorMessages.warning(
                "Internal problem: cannot create a thread for service "
                    + name + ": " + se.getMessage());
	    // Logged, then rethrown, so callers see the failure; the state is not changed.
	    throw se;
	}
    }

    //--------------------------------------------------------------------
    // Method:      stopServices
    // Description: Stop all of the configured services.
    //--------------------------------------------------------------------

    static void stopServices() {
	stopServices(false);
    }

    /**
     * Stopping all services keeps the autostart list, so the same services start again on the next
     * startup.
     */
    static void stopServices(boolean aborting) {

	String[] srvList = getServiceNames();

        tracer.trace("Stopping all services");

        for (int i = 0; i < srvList.length; i++)
            stopService(srvList[i], false, aborting);
    }

    //--------------------------------------------------------------------
    // Methods:     stopService
    // Description: Sets the shutdown flag in the service.
    //--------------------------------------------------------------------

    public static void stopService(String name) {
	// A single service stopped by name is also removed from the autostart list.
	stopService(name, true, false);
    }

    private static void stopService(String name, 
				    boolean removeFromAutoStart, 
				    boolean aborting) {

	int newState = StateConstants.STATE_STOPPING;
	if (aborting) {
	    newState = StateConstants.STATE_RESTARTING;
	}

	stopService(name, removeFromAutoStart, newState, aborting);
    }

    //------------------------------------------------------------------------
    // This worker routine shutdowns the service and also cleans up the
    // auto start services list.
    //------------------------------------------------------------------------

    private static void stopService(String name, 
				    boolean removeFromAutostart,
				    int newState,
				    boolean aborting) {

	// A name without a ServiceState (never instantiated) is ignored.
	tracer.trace("Stopping service " + name + " to state " +
					StateConstants.getStateName(newState));

        ServiceState state = (ServiceState) serviceStates.get(name);
        if (state == null)
            return;

        // Don't set shutdown if already set.

        if (state.getState() != StateConstants.STATE_STOPPED) {
            state.setState(newState);

	    // The following allows multiple shutdowns of an already shutdown service.

	    Service service = getService(name);
	    if (service != null) {
		// A service that has already finished is marked shut down directly instead of being asked
		// to shut down again.
		if (service.isShutdownComplete()) {
		    state.setState(StateConstants.STATE_STOPPED);
		}
		else {
		    service.shutdown(aborting);
		}
	    }
        }

	if (removeFromAutostart) {
	    tracer.trace("Removing service " + name + " from the autostart list");
	    StringBuffer buf = new StringBuffer(20);
	    String sep = "";
	    // Same rebuild as in startService, without appending. Example: "a b c" without "b" gives
	    // "a c". If the name was the only entry, the list and property become empty.
	    for (int i = 0; i < autostartServices.length; i++) {
		if (!autostartServices[i].equals(name)) {
		    buf.append(sep).append(autostartServices[i]);
		    sep = " ";
		}
	    }
	    String value = buf.toString();
	    autostartServices = TypeUtil.stringToArray(value, " ");
	    ServerProcess.getParameters().setProperty("server.service.autostart", value);
	}
    }

    //--------------------------------------------------------------------
    // Method:      restartService
    // Description: Restart the specified service after waiting for it to
    //              completely shutdown.
    //--------------------------------------------------------------------

    public static void restartService(String name, ExProperties newConfig) 
	throws IOException, BindException {

	tracer.trace("Restarting service " + name);
	Service service = getService(name);
	// Stops with aborting and keeps the autostart entry; startService later moves the name to
	// the end of the list.
	stopService(name, false, StateConstants.STATE_RESTARTING, true);

	// Before we try and restart the service, wait for it.
	// to finish getting out of shutdown.

	tracer.trace("Waiting for service " + name + " to shutdown");
	// Blocks until the service has fully shut down. Otherwise startService would find it in
	// shutdown and return without starting it.
	service.waitForShutdown();

	//----------------------------------------------------------
	// Store the new parameters only if new ones were given.
	//----------------------------------------------------------

	if (newConfig != null) {
	// Without new properties the service restarts with its current configuration.
	service.getConfiguration().setProperties(newConfig);
	}

	startService(name);
    }

    public static void restartService(String name) 
	    throws BindException, IOException {

        restartService(name, null);
    }

    //--------------------------------------------------------------------
    // Method:      getService
    // Description: Returns the service object associated with this service.
    //--------------------------------------------------------------------
    public static Service getService(String name) {
        return (Service)serviceInstances.get(name);
    }

    //--------------------------------------------------------------------
    // Method:      loadServiceNames
    // Description: Gets a list of service names to load or throws
    //              an exception.
    //--------------------------------------------------------------------

    private static boolean loadServiceNames()
                throws Exception {

	ServerParameters params = ServerProcess.getParameters();
	serviceNames = params.getServiceNames();
	// A null list means the server has no property directory. An empty list is accepted and simply
	// loads no services.
	if (serviceNames == null) {
	    throw new Exception("Server "+params.getServerName()+" has no"+
			" property directory.\nPlease check that the server"+
			" name is correct.");
	}
	return true;
    }

    //--------------------------------------------------------------------
    // Method:      loadService
    // Description: Loads one service by instantiating the service
    //              object if needed and then initializing it.
    //--------------------------------------------------------------------

    private static void loadService(String name)
	throws ConfigException, InstantiationException, IllegalAccessException,
               ClassNotFoundException {

	// Get the service configuration so we can create an instance
	// of the service object.

	PropertyConfig config = new PropertyConfig(name, true);

	// An existing instance is reused only once its shutdown is complete. A service still shutting
	// down is refused with IllegalStateException.
	Service service = (Service) serviceInstances.get(name);
	if (service == null) {
	    service = createService(name, config); 
	}
	else if (!service.isShutdownComplete()) {
	    throw new IllegalStateException("Service " + name + 
		" is in the process of shutting down.");
	}

	// init runs on every load, for new and reused instances alike.
	service.init(config);

	// If the service did not create its parameters, write an error
	// to let the user know it will not be able to start.

	if (service.getParameters() == null) {
	    // Missing parameters are only a warning. The service stays loaded, but startServiceThread
	    // needs its parameters to name the thread.
	    String msg = "Service "+name+" has not created its parameters "+
			 "during initialization and will not be able to "+
			 "start.";
	    ErrorMessages.warning(msg);
	    Log.getErrorLog().write(msg);
	}
    }

    //--------------------------------------------------------------------
    // Method:      createService
    // Description: Create and construct a new service object.
    //--------------------------------------------------------------------

    private static Service createService(String name, PropertyConfig config)
	throws ClassNotFoundException, InstantiationException,
               IllegalAccessException {

	Service service = null;

	//---------------------------------------------------------------
	// Check to see that the service properties specified a class,
	// then create the service.

	String serviceClassName = config.getProperty("service.class");
	if (serviceClassName == null) {
	    // With no class property, this text is passed to Class.forName, so the lookup fails with
	    // ClassNotFoundException.
	    serviceClassName = "No service class specified";
	}

	Class clazz = null;
	clazz = Class.forName(serviceClassName);
	// Checked before instantiation, so a class that is not a Service is never created.
	if (!Service.class.isAssignableFrom(clazz)) {
	    String msg = "Service class "+serviceClassName
			    +" is not a subclass of "
			    + "com.sun.server.Service.";
	    throw new ConfigException(msg);
	}

	try {

	    // Instantiate a new service object. Trap any exceptions
	    // and log them. 

	    service = (Service) clazz.newInstance();

	    // Set the service object into the service table.

	    service.setName(name);
	    // The instance and its state are registered together, so every entry in serviceInstances
	    // has a matching ServiceState.
	    serviceInstances.put(name, service);

	    // Create a service state instance that tracks run state for
	    // this service.

	    ServiceState state = new ServiceState(name, service);
	    serviceStates.put(name, state);

	} catch (InstantiationException ie) {
	    ErrorMessages.warning("Cannot instantiate class "+serviceClassName
				+" for service " + name + ": " + ie.getMessage());
	    throw ie;
	} catch (IllegalAccessException iae) {
	    ErrorMessages.warning("Access not allowed to class " +
				    serviceClassName + " for " +
				    "service " + name + ".");
	    throw iae;
	} 
	return service;
    }

    //-----------------------------------------------------------------
    // Method:      waitForShutdown
    // Description: Waits until all services have completely shutdown. 
    //-----------------------------------------------------------------

    static void waitForShutdown() {

	boolean complete = false;
	// Repeats full passes until one pass finds every state stopped. Any pass that had to wait forces
	// one more check.
	while (!complete) {
	    complete = true;

	    Enumeration e = serviceStates.elements();
	    while (e.hasMoreElements()) {

		ServiceState state = (ServiceState) e.nextElement();
		if (state == null || state.getState() == StateConstants.STATE_STOPPED)
		    continue;

		// Unless all services are shutdown check again.

		complete = false;

		Service service = state.getService();
		service.waitForShutdown();

		// Set here as well because the service may not report its own exit through
		// notifyServiceExit.
		state.setState(StateConstants.STATE_STOPPED);
	    }
	}
    }

    //-----------------------------------------------------------------
    // Method:      notifyServiceExit
    // Description: Sets the shutdown state for a service before it
    //              fully exits.
    //-----------------------------------------------------------------

    static void notifyServiceExit(Service service) {

	// Looks up the state by the service's toString(), so that value must equal the name the
	// service was registered under.
	ServiceState state = (ServiceState) serviceStates.get(service.toString()); 
	state.setState(StateConstants.STATE_STOPPED);
    }

    //----------------------------------------------------------------
    // Method:      requiresRootAccess
    // Description: Returns true if a service requires a privileged
    //		    UNIX port to run, otherwise returns false.
    //		    Assumes that all defined endpoints are to
    //		    be bound.
    //----------------------------------------------------------------

    private static boolean requiresRootAccess(Service service) {
	ServiceEndpoint[] endpoints = service.getEndpoints();

	// Falls back to the configured endpoints when the service has not yet created its own.
	if (endpoints == null) {
	    endpoints = service.getEndpointConfig().getEndpoints();
	}

	for (int i = 0; i < endpoints.length; i++) {
	    ServiceEndpoint ep = endpoints[i];
	    // Ports 0 to 1023 are privileged on Unix; one such endpoint is enough to require root.
	    if (ep.getPort() < 1024) {
		return true;
	    }
	}

	return false;
    }

    //--------------------------------------------------------------------
    // Class:       ServiceState
    // Description: Keeps track of the run state of a service. This includes
    //              the states during startup.
    //--------------------------------------------------------------------

    static class ServiceState {

        String name;
        private int state;
        private Service instance;

	//----------------------------------------------------------------
	// Method:      ServiceState
	// Description: Creates a service state object. The state is marked
	//              by default as shutdown.
	//----------------------------------------------------------------

        ServiceState(String name, Service instance) {
            this.name = name;
            this.instance = instance;
            // Starts as shut down, so waitForShutdown skips services that were loaded but
            // never started.
            this.state = StateConstants.STATE_STOPPED;
        }

	//----------------------------------------------------------------
	// Method:      getName
	// Description: Returns the name of the service.
	//----------------------------------------------------------------

        String getName() {
            return name;
        }

	//----------------------------------------------------------------
	// Method:      getState
	// Description: Returns the current service run state.
	//----------------------------------------------------------------

        int getState() {
            return state;
        }

	//----------------------------------------------------------------
	// Method:      setState
	// Description: Sets the current service run state.
	//----------------------------------------------------------------

        void setState(int state) {
            this.state = state;
        }

	//----------------------------------------------------------------
	// Method:      getService
	// Description: Returns the service object for this service.
	//----------------------------------------------------------------

        Service getService() {
            return instance;
        }

	//----------------------------------------------------------------
	// Method:      toString
	// Description: Returns the service name, service object and state.
	//----------------------------------------------------------------

        public String toString() {
            return name + " " + instance + " " + state;
        }
    };
}
