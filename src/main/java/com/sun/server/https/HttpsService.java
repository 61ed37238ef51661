package com.sun.server.https;

import com.sun.server.http.HttpService;

import java.net.Socket;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.net.ssl.SSLSocket;
import javax.servlet.http.HttpServletRequest;

import sun.servlet.http.HttpRequest;

public class HttpsService extends HttpService {
    public static final String keyCipher = "javax.net.ssl.cipher_suite";
    public static final String keyPeerCertificates = "javax.net.ssl.peer_certificates";
    public static final String keySession = "javax.net.ssl.session";

    /**
     * This dictionary is NOT protected against any concurrent access.
     * It only handles get(), not put()
     */

    private static class HttpsDictionary extends Dictionary {
	private HttpsService service;
	private SSLSocket socket;

	/**
	 * The socket must be an SSLSocket, or construction fails with ClassCastException.
	 */
	HttpsDictionary(HttpsService h, Socket s) {
	    service = h;
	    socket = (SSLSocket) s;
	}

	public int size() {
	    // Counts the three keys that get answers, even though keys and elements return null.
	    return 3; // number of supported keys
	}

	public boolean isEmpty() {
	    return false; // dictionary is never empty
	}

	public Enumeration keys() {
	    return null; // not implemented
	}

	public Enumeration elements() {
	    return null; // not implemented
	}

	public Object put(Object key, Object value) {
	    return null; // not implemented
	}

	public Object remove(Object key) {
	    return null; // not implemented
	}

	/**
	 * Keys match ignoring case and must be Strings. Each value is read from the socket's session
	 * at lookup time.
	 */
	public Object get(Object key) {
	    String		k = (String) key;

	    if (k.equalsIgnoreCase(keyCipher)) {
		return socket.getSession().getCipherSuite();
	    } else if (k.equalsIgnoreCase(keyPeerCertificates)) {
		try {
		    // When the peer is not verified, for example because no client certificate was sent,
		    // this yields null instead of an exception.
		    java.security.cert.Certificate c[] = socket.getSession().getPeerCertificates();
		    javax.security.cert.X509Certificate chain[] = new javax.security.cert.X509Certificate[c.length];
		    for (int i = 0; i < c.length; i++)
			chain[i] = javax.security.cert.X509Certificate.getInstance(c[i].getEncoded());
		    return chain;
		} catch (Exception e) {
		    return null; // no peer certificates available
		}
	    } else if (k.equalsIgnoreCase(keySession)) {
		return socket.getSession();
	    } else {
	        return null;
	    }
	}
    }

    /**
     * Initializes a request.  This method sets the request URL
     * scheme to https and adds an attribute dictionary which
     * returns attribute values matching the keys enumerated above,
     * taken from the SSL socket of the connection.
     */
    public void initRequest(HttpServletRequest request, Socket socket) {
	HttpRequest req = (HttpRequest) request;

	// Every request on this service reports the https scheme, with SSL details reachable through
	// the attribute dictionary.
	req.setScheme("https");
	req.addAttributeDictionary(new HttpsDictionary(this, socket));
    }
}
