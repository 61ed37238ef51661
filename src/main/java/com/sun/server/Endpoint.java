package com.sun.server;

/**
 * Base endpoint for processing a service request.
 * It encapsulates the protocol control information (PCI) associated with
 * a request. A endpoint is the actual instance providing protocol support
 * on a service.
 * Concrete endpoint implementations provide the logic for:
 * initializing an endpoint object, waiting for requests, and handling
 * these requests.
 *
 * NOTE: this class does not have any method to enable interchangeable
 * endpoint objects.
 */

public abstract class Endpoint {

}
