package com.sun.server;

import java.io.IOException;

/**
 * Base endpoint handler for processing a service request.
 * It encapsulates the logic associated to the processing
 * of a request for a specific type of endpoint (including protocol
 * support and event processing).
 * The handler is created through a specific ServiceEndpoint object.
 */

public interface EndpointHandler {

    /**
     * Initializes this endpoint handler.
     * This method is called by the ServiceEndpoint associate with this
     * handler. This is used to provide access to the endpoint parameters.
     * @param service the service for which the handler is created
     * @param endpoint the endpoint that created this object
     */
    public void init(Service service, ServiceEndpoint endpoint);

    /**
     * Handle a single request.
     * Implement the logic to handle requests.
     * @param peer endpoint for the requester or provider
     * @exception IOException on I/O errors (or socket error)
     */
    public void handleRequest(Endpoint peer) throws IOException;

}
