package com.sun.server;

/**
 * This class provides a default implementation to the ServiceListener
 * interface that subclasses may derive from and selectively override
 * the methods for which they would like to provides their own logic.<br>
 *
 */
public class ServiceListenerImpl implements ServiceListener
{
    /**
     * Invoked before the service endpoints are bound.
     */
    public void serviceBeforeBind(ServiceEvent event) {
        // Nothing to do , subclasses can override as necessary
    }

    /**
     * Invoked after the service endpoints have been bound.
     */
    public void serviceAfterBind(ServiceEvent event){
        // Nothing to do , subclasses can override as necessary
    }
    /**
     * Invoked when the service starts running.
     */
    public void serviceReady(ServiceEvent event) {
        // Nothing to do , subclasses can override as necessary
    }
    /**
     * Invoked after the service shutdown has been initiated.
     */
    public void serviceShutdownInitiated(ServiceEvent event){
        // Nothing to do , subclasses can override as necessary
    }
    /**
     * Invoked after the service shutdown has completed.
     */
    public void serviceShutdownComplete(ServiceEvent event){
        // Nothing to do , subclasses can override as necessary
    }
    /**
     * Invoked after the service has terminated.
     */
    public void serviceTerminated(ServiceEvent event) {
        // Nothing to do , subclasses can override as necessary
    }
    /**
     * Invoked on a service error.
     */
    public void serviceError(ServiceEvent event){
        // Nothing to do , subclasses can override as necessary
    }
    /**
     * Invoked when a warning is issued.
     */
    public void serviceWarning(ServiceEvent event){
        // Nothing to do , subclasses can override as necessary
    }

}
