/*
 * Stand-in for sun.security.x509.X509Cert, which JDK 17 no longer has.
 * Patched into java.base (see pom.xml).
 */
package sun.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate kept as its DER encoding. It is made empty and
 * filled by decode, or made from the encoding or from a certificate of
 * java.security.cert. Two certificates are equal when their encodings are.
 */
public class X509Cert {

    private byte[] encoded;
    private X509Certificate cert;

    /**
     * An empty certificate, to be filled by decode.
     */
    public X509Cert() {
    }

    /**
     * @param der the DER encoding of the certificate
     * @exception IOException if it is not a certificate
     */
    public X509Cert(byte[] der) throws IOException {
	decode(new ByteArrayInputStream(der));
    }

    /**
     * @exception IOException if the certificate cannot be encoded
     */
    public X509Cert(X509Certificate cert) throws IOException {
	this(encode(cert));
    }

    private static byte[] encode(X509Certificate cert) throws IOException {
	try {
	    return cert.getEncoded();
	} catch (CertificateException e) {
	    throw new IOException(e.toString());
	}
    }

    /**
     * Reads one certificate, DER or PEM, from the stream.
     *
     * @exception IOException if none can be read
     */
    public void decode(InputStream in) throws IOException {
	try {
	    CertificateFactory cf = CertificateFactory.getInstance("X.509");

	    cert = (X509Certificate) cf.generateCertificate(in);
	    encoded = cert.getEncoded();
	} catch (CertificateException e) {
	    throw new IOException(e.toString());
	}
    }

    /**
     * Writes the DER encoding to the stream.
     */
    public void encode(OutputStream out) throws IOException {
	out.write(encoded);
    }

    public X500Name getSubjectName() {
	return X500Name.asX500Name(cert.getSubjectX500Principal());
    }

    /**
     * The subject, whose string form is its distinguished name.
     */
    public Principal getPrincipal() {
	return getSubjectName();
    }

    public boolean equals(Object other) {
	if (!(other instanceof X509Cert))
	    return false;
	return java.util.Arrays.equals(encoded, ((X509Cert) other).encoded);
    }

    public int hashCode() {
	return java.util.Arrays.hashCode(encoded);
    }
}
