/*
 * Authenticates a client by its SSL certificate. The request must use https; the peer certificate
 * chain is read from a request attribute, the first certificate is converted to X509Cert, and a
 * CertificateRealm is asked for the matching user. A non-https request gets 500, and every other
 * failure sends 403 and throws AuthenticationException.
 */
package com.sun.server.http.security;

import com.sun.server.realm.AuthenticationException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.certificate.CertificateRealm;

import java.io.IOException;
import java.security.Principal;

import javax.security.cert.X509Certificate;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.security.x509.X509Cert;

public class SSLAuthentication extends HttpAuthenticator {

    public SSLAuthentication(Realm r) {
        super(r, "SSL");
    }

    public Principal getAuthenticatedPrincipal(HttpServletRequest req,
                                HttpServletResponse res)
        throws AuthenticationException, IOException {

	X509Cert cert = null;

	if (!req.getScheme().equals("https")) {
	    res.sendError(res.SC_INTERNAL_SERVER_ERROR);
	    throw new AuthenticationException(failureString("Scheme used is not https"));
	}


	try {
	    // Failures thrown inside this try, such as missing certificates or the wrong realm type,
	    // are caught below as well. They also get a 403, and their message passes through
	    // failureString a second time.
	    X509Certificate[] certs = (X509Certificate[])req.getAttribute("javax.net.ssl.peer_certificates");

	    if (certs == null) {
		throw new AuthenticationException(failureString("Cannot get peer certificates"));
	    }

	    // Only the first certificate of the chain is used. An empty array throws here and ends as
	    // a 403.
	    cert = new X509Cert(certs[0].getEncoded());    

	    Realm realm = getRealm();
	    if (!(realm instanceof CertificateRealm)) {
		throw new AuthenticationException(failureString("Realm is not an instance of CertificateRealm"));
	    }
	    return ((CertificateRealm)realm).getUser(cert);

	} catch (NoSuchUserException nex) {
	    nex.printStackTrace();
	    sendError(req, res);
	    throw new AuthenticationException(failureString("Invalid user"));

	} catch (Exception ex) {
	    ex.printStackTrace();
	    sendError(req, res);
	    throw new AuthenticationException(failureString(ex.getMessage()));
	}
    }

    protected void sendError(HttpServletRequest req,
			     HttpServletResponse res) throws IOException {

	res.sendError(res.SC_FORBIDDEN);
    }
}
