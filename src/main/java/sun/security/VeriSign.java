package sun.security;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * The built-in root certificates trusted when no CA store is given (the
 * "defaults" mode of SimpleTrustDecider). They are the trusted roots of
 * the Java runtime, read from its cacerts store.
 */
public
class VeriSign {

    private VeriSign() { }

    /**
     * Returns the root certificates, one per entry of the runtime's
     * cacerts store.
     *
     * @exception IOException if the store cannot be read.
     */
    public static X509Certificate[] getCerts() throws IOException {
	// The store is the runtime's own: java.home/lib/security/cacerts.
	File cacerts = new File(System.getProperty("java.home"),
	    "lib" + File.separator + "security" + File.separator + "cacerts");
	Vector certs = new Vector();

	try {
	    java.security.KeyStore ks =
		java.security.KeyStore.getInstance(cacerts, (char[]) null);

	    for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
		java.security.cert.Certificate c =
		    ks.getCertificate((String) e.nextElement());
		// Each entry is turned into the javax.security.cert form through its encoded bytes, the
		// form callers take.
		certs.addElement(X509Certificate.getInstance(c.getEncoded()));
	    }
	} catch (GeneralSecurityException e) {
	    // Both kinds of failure reach the caller as the IOException getCerts declares; only the
	    // message text is kept.
	    throw new IOException(e.toString());
	} catch (CertificateException e) {
	    throw new IOException(e.toString());
	}

	// The order of the result is the order the store enumerates its aliases.
	X509Certificate result[] = new X509Certificate[certs.size()];
	certs.copyInto(result);
	return result;
    }
}
