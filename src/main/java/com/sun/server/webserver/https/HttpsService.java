package com.sun.server.webserver.https;

import com.sun.server.webserver.HttpService;
import com.sun.server.webserver.HttpServiceRequest;

import java.net.Socket;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.net.ssl.SSLSocket;

/**
 *   HttpsService is a subclass of HttpService and uses an
 *   SSL-specific request dictionary during initRequest, which allows
 *   enteries in com.sun.server.webserver.HttpServiceRequest#getAttribute
 *   to be backed by requests to
 *   javax.net.ssl.SSLSocket#getSession.
 *
 */

public class HttpsService extends HttpService {

  /** the key to use for cipher algorithm, {@value}; for example,
      TLS_RSA_WITH_RC4_128_MD5.*/

  public static final String keyCipher =
    "javax.net.ssl.cipher_suite";

  /** the key to use for peer certificates, {@value}; this is an
      array of javax.security.cert.X509Certificate. this is correct
      for javax.net.ssl.SSLContext implementations that DO perform
      peer authentication (ie, do collect credentials from the peer).
      see
      <UL>
      <LI> javax.net.ssl.SSLSocketFactory#getDefault
      <LI> javax.net.ssl.SSLContext#getServerSocketFactory
      </UL>
  */
  public static final String keyPeerCertificates =
    "javax.net.ssl.peer_certificates";

  /** the key to use for session, {@value}; this is an
      javax.net.ssl.SSLSession instance.

      */
  public static final String keySession  =
    "javax.net.ssl.session";

  /** an implementation of java.util.Dictionary which contacts the
      SSLSocket directly (well, via its SSLSession) for
      entries. Only the entries specifically defined above are
      provided. Only get() is supported: if keyPeerCertificates is in
      use, the SSLContext must do peer authentication, otherwise no
      value will be returned for keyPeerCertificates.

      */
  private static class HttpsDictionary extends Dictionary {
    /**
     * The service reference is stored but not used by get.
     */
    private HttpsService service;
    private SSLSocket socket;

    HttpsDictionary(HttpsService service, Socket socket) {
      this.service=service;
      // Throws ClassCastException if the socket is not an SSLSocket.
      this.socket=(SSLSocket) socket;
    }

    /**
     * Reports a fixed size of 3 for the three known keys, while keys and elements return null, so
     * enumeration is not supported.
     */
    public int size() { return 3;}
    public  boolean isEmpty() { return false; }
    public  Enumeration keys() { return null;}
    public  Enumeration elements() { return null;}
    /**
     * Writes and removals are ignored and return null without changing anything.
     */
    public  Object put(Object key, Object value) { return null; }
    public  Object remove(Object key) { return null; }
    public  Object get(Object key) {
      // Non-string keys throw ClassCastException; keys are matched without regard to case.
      String keyS=(String) key;

      if (keyS.equalsIgnoreCase(keyCipher))
        return socket.getSession().getCipherSuite();

      if (keyS.equalsIgnoreCase(keyPeerCertificates)) {
        try {
          // Any failure, such as the peer not being authenticated, returns null instead of
          // throwing.
          java.security.cert.Certificate c[] = socket.getSession().getPeerCertificates();
          javax.security.cert.X509Certificate chain[] = new javax.security.cert.X509Certificate[c.length];
          for (int i = 0; i < c.length; i++)
            chain[i] = javax.security.cert.X509Certificate.getInstance(c[i].getEncoded());
          return chain;
        } catch(Exception e) { return null; }
      }

      if (keyS.equalsIgnoreCase(keySession))
        return socket.getSession();

      return null;
    }
  }


  /**
   *  Initializes the HttpServiceRequest used by all
   *  subsequent methods in this Request; the
   *  request's scheme is set to "https" and an
   *  HttpsDictionary backed by the socket is
   *  attached to the request.
   *
   *  @param request           the request to initialize
   *  @param socket            the SSL socket to which the
   *                           HTTP client is connected
   */
  public void initRequest(HttpServiceRequest request, Socket socket) {
    // Sets the scheme so that redirects built from it, such as those in TemplateServlet, use
    // https.
    request.setScheme("https");

    request.addAttributeDictionary
      (new HttpsDictionary(this, socket));
  }
}
