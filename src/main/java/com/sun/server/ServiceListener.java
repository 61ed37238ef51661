package com.sun.server;

import java.util.EventListener;

/**
 * For a running service, events arrive in this order: before bind, after bind, ready, shutdown
 * initiated, shutdown complete. The shutdown-initiated event fires only if run() has already
 * created the thread configurations.
 */
public interface ServiceListener extends EventListener {

    /**
     * Invoked right before a service begins binding its endpoints.
     * @param event The event that the server has initiated the
     * binding of all endpoints
     */
    void serviceBeforeBind(ServiceEvent event);

    /**
     * Invoked right after all endpoints have been bound.
     * @param event A ServiceEvent object describing the bind finish
     */
    void serviceAfterBind(ServiceEvent event);

    /**
     * Invoked when the service starts running, before its
     * endpoint handlers are created.
     * @param event A ServiceEvent object describing the
     * service readyness.
     */
    void serviceReady(ServiceEvent event);

    /**
     * Invoked when a shutdown of the service has been initiated.
     * @param event The ServiceEvent object associated with this
     * shutdown initialization event.
     */
    void serviceShutdownInitiated(ServiceEvent event);

    /**
     * Invoked after the endpoint handlers of the service have shut down.
     */
    void serviceShutdownComplete(ServiceEvent event);

    /**
     * Invoked after the service has terminated.
     */
    void serviceTerminated(ServiceEvent event);

    //
    // Minimal exception handling
    //
    void serviceError(ServiceEvent event);
    //
    // Invoked on a warning, for information only
    //
    void serviceWarning(ServiceEvent event);

}
