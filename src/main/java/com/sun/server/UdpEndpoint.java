package com.sun.server;

import java.net.DatagramPacket;

/**
 * An obvious UDP implementation of the Endpoint.
 * <p>
 *
 * For now, the endpoint is currently just basically a wrapper around a datagram
 * packet.
 *
 */
public class UdpEndpoint extends Endpoint {

    /** Packet associated with this endpoint */
    private DatagramPacket packet;

    /** Packet size */
    private static int packetSize = 16386;

    private boolean isMulticast = false;

    /** Constructor */
    UdpEndpoint() {
	// The buffer size is shared by every UdpEndpoint. A datagram longer than 16386 bytes is
	// truncated on receive.
	packet = new DatagramPacket (new byte[packetSize],
				     packetSize);
    }

    /**
     * Return the packet associated with this endpoint
     */
    public DatagramPacket getPacket() {
	return packet;
    }

    /**
     * Whether this endpoint = multicast endpoint */
    public boolean isMulticastEndpoint () {
	return isMulticast;
    }
    /**
     * The flag can only be set, never cleared, for the life of the endpoint.
     */
    void setMulticastEndpoint () {
	isMulticast = true;
    }

}
