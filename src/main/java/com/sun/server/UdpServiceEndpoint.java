package com.sun.server;

import com.sun.server.util.ExProperties;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * UdpServiceEndpoint is a UDP-based service endpoint.
 */
public class UdpServiceEndpoint extends ServiceEndpoint {
	private static final String ENDPOINT = "endpoint.";

	private boolean closed = false;
	private DatagramSocket datagramSocket;
	private String prefix;

	public UdpServiceEndpoint() {
		super();
	}

	public void init(Service service, ExProperties props) {
		super.init(service, props);
		// Builds the key prefix "endpoint.<this>." from this object's toString.
		prefix = new StringBuffer(ENDPOINT).append(this).append(".").toString();
	}

	/**
	 * Set the DatagramSocket used by this UdpServiceEndpoint.
	 */
	public void setDatagramSocket(DatagramSocket socket) {
		datagramSocket = socket;
	}

	/**
	 * Get the DatagramSocket used by this UdpServiceEndpoint.
	 */
	public DatagramSocket getDatagramSocket() {
		return datagramSocket;
	}

	/**
	 * Open the DatagramSocket on the configured interface and port, with the configured timeout.
	 */
	protected void bind () throws IOException, ConfigException {
		String if_addr = getInterface();
		// A null or "*" interface binds the socket on all local addresses; any other value must
		// resolve to a host address.
		if (if_addr != null && !if_addr.equals("*")) {
			try {
				InetAddress ifaddr = InetAddress.getByName(if_addr);
				datagramSocket = new DatagramSocket(getPort(), ifaddr);
			} catch (UnknownHostException exception) {
				throw new ConfigException(new StringBuffer("Cannot find interface address for ").append(if_addr).toString());
			}
		} else {
			datagramSocket = new DatagramSocket(getPort());
		}
		// The configured timeout is in seconds and setSoTimeout takes milliseconds, so 30 becomes
		// 30000. Zero makes receive wait indefinitely; otherwise a receive past the limit throws
		// SocketTimeoutException, an IOException.
		datagramSocket.setSoTimeout(getTimeout() * 1000);
	}

	/**
	 * Receive the next packet into an endpoint, reusing the one cached by the current HandlerThread if any.
	 * @exception IOException if an input or output error occurs while receiving the packet.
	 */
	protected Endpoint getEndpoint() throws IOException {
		UdpEndpoint endpoint = null;
		Thread t = Thread.currentThread();
		// A HandlerThread keeps one endpoint and reuses it, so each receive overwrites the packet
		// data from that thread's previous call.
		if (t instanceof HandlerThread) {
			endpoint = (UdpEndpoint) ((HandlerThread) t).getCachedEndpoint();
		}
		if (endpoint == null) {
			endpoint = new UdpEndpoint();
			if (t instanceof HandlerThread) {
				((HandlerThread) t).cacheEndpoint(endpoint);
			}
		}
		DatagramPacket packet = endpoint.getPacket();
		// receive truncates to the packet's current length, and a reused packet still holds the
		// last datagram's length, so reset it to the full buffer first.
		packet.setLength(packet.getData().length);
		datagramSocket.receive(packet);
		return (endpoint);
	}

	/**
	 * Close this service and shutdown the socket.
	 */
	protected synchronized void close() throws IOException {
		// The flag lets close be called more than once, and synchronized keeps two callers from
		// racing on it.
		if (!closed) {
			datagramSocket.close();
			closed = true;
		}
	}
}
