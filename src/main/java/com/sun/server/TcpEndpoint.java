package com.sun.server;

import java.io.IOException;
import java.net.Socket;

/**
 * This is the obvious TCP implementation of the Endpoint.
 * <p>
 *
 * For now, the Endpoint is currently just basically a wrapper around
 * the socket.
 *
 */
public class TcpEndpoint extends Endpoint {

    /** Socket associated with this endpoint */
    private Socket s;

    /** Constructor */
    TcpEndpoint (Socket s) {
	this.s = s;
    }

    /**
     * Reset socket.
     */
    void setSocket (Socket s) {
	// A handler thread's cached endpoint is reused for each accepted socket. The previous socket
	// is not closed here.
	this.s = s;
    }

    /**
     * Return the socket associated with this endpoint instance.
     */
    public Socket getSocket() {
	return s;
    }

    public void close() throws IOException {
	s.close();
    }
}
