package com.sun.server;

import com.sun.server.util.ExProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Observable;

/**
 * Service endpoint associated with a multicast packet endpoint.
 * It creates a multicast socket and joins a group at a 
 * specific TTL.
 */
public class MulticastServiceEndpoint extends UdpServiceEndpoint {

    /** 
     * Time to live.
     * The initial TTL is obtained from the ExProperties of the endpoint.
     */
    private byte ttl = 0;

    /** The endpoint's properties. */
    private ExProperties props;

    /**
     * Multicast socket remembered across inits.
     */
    private MulticastSocket multicastSocket;

    /** The endpoint's key in the hash table. */
    private String prefix;

    /**
     * Endpoint prefix.
     */
    private static final String ENDPOINT = "endpoint.";

    /**
     * Initializes this endpoint object.
     * The property prefix and the properties are stored for later binding.
     * @param service the service for which this endpoint is created
     * @param props the configuration for this endpoint
     */
    public void init(Service service, ExProperties props) {
	super.init(service, props);

	// Property keys are built from this endpoint's string form, so configured keys must match what
	// toString returns.
	prefix = ENDPOINT + this + ".";

	this.props = props;
    }

    /**
     * Set the multicast socket.  The multicast socket is
     * normally created in bind() with properties of ttl and group.
     */
    public void setMulticastSocket(MulticastSocket ms) {
	multicastSocket = ms;
    }

    public MulticastSocket getMulticastSocket() {
	return multicastSocket;
    }

    /** Join a multicast group at the current TTL.
     * Note, this will not have an effect unless the socket has been created.
     */
    public void joinGroup(String grp) throws IOException, UnknownHostException {
	InetAddress iaddr = null;
	// A null group skips the lookup, and nothing is joined.
	if (grp != null) {
	    iaddr = InetAddress.getByName(grp);
	}
	if ((multicastSocket != null) && (iaddr != null)) {
	    multicastSocket.joinGroup(iaddr);
	}
    }

    /** Leave a multicast group at the current TTL.
     * Note, this will not have an effect unless the socket has been created.
     */
    public void leaveGroup(String grp) throws IOException, UnknownHostException {
	InetAddress iaddr = null;
	if (grp != null) {
	    iaddr = InetAddress.getByName(grp);
	}
	if ((multicastSocket != null) && (iaddr != null)) {
	    multicastSocket.leaveGroup(iaddr);
	}
    }

    /** Set the multicast TTL.
     * Note, the socket TTL is only changed once the socket exists.
     * If this method is called prior to binding, the value
     * will be overwritten by info in the property set.
     * @param ttl time to live
     */
    public void setTTL(byte ttl) throws IOException {
	// Save the ttl, then apply it to the socket.
	this.ttl = ttl;
	// A TTL of 0 is stored but not applied, so the socket keeps its current TTL.
	if ((multicastSocket != null) && (ttl != 0))
	    multicastSocket.setTTL(ttl);
    }

    public byte getTTL() {
	return ttl;
    }

    /**
     * Binds to the multicast socket on the port used by the service.
     * @exception IOException on I/O errors
     * @exception ConfigException if group or ttl are not configured right
     */
    protected void bind() throws IOException, ConfigException {
	    // The configured timeout is in seconds; 30 becomes 30000 ms.
	    multicastSocket = new MulticastSocket(getPort());
	    multicastSocket.setSoTimeout(getTimeout() * 1000);
	    try {
		// Set the ttl and join the group
		joinGroup(props.getProperty(prefix + "group"));
		// The current TTL is the default. The byte cast keeps the low 8 bits, so 200 becomes -56.
		setTTL((byte)(props.getProperty(prefix + "ttl", ttl)));
	    } catch (Exception e) {
		// Any failure during the group lookup, the join or the TTL setting becomes a
		// ConfigException without the original cause. The socket stays assigned.
		throw new ConfigException("group and/or ttl not configured right");
	    }
    }

    /**
     * Retrieves request PCI.
     * This encapsulates the new packet into a UdpEndpoint.
     * UDP does not support the concept of connection.
     * @return the next client(or server) endpoint
     * @exception IOException on I/O errors (or socket error)
     */
    protected Endpoint getEndpoint() throws IOException {
	UdpEndpoint ep = (UdpEndpoint) super.getEndpoint();
	// Marks the packet endpoint as multicast before handing it on.
	ep.setMulticastEndpoint();
	return ep;
    }

    /**
     * Called when the ExProperties are changed via a reload.
     * Currently, this is specific to handling the group and
     * ttl.
     * @param o the observable
     * @param arg the new properties
     */
    public void update(Observable o, Object arg) {
	super.update(o, arg);
	try {
	    ExProperties ep = (ExProperties)arg;
	    // Errors are dropped so the reload goes on; a group joined before a failing TTL setting
	    // stays joined, and a failing join does not stop the TTL setting.
	    try {
		joinGroup(ep.getProperty(prefix + "group"));
	    } catch (Exception e) {
		// ignore join errors, such as the group already being joined
	    }
	    setTTL((byte)(ep.getProperty(prefix + "ttl", ttl)));
	    } catch (Exception e) {
		// ignore configuration errors
	}
    }
}
