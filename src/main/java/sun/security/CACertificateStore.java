package sun.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.security.cert.X509Certificate;

/**
 * This interface defines the CA formt of persistently storing trusted
 * certificates.
 *
 */
public interface CACertificateStore {

    /**
     * Retrieve an array of X.509 certificates. Get all certificates
     *
     * @return An array containing the certificates in the database: one
     *         certificate per array entry.
     */
    X509Certificate[] getCertificates();

    /**
     * Get the aliases of the current store entries
     */
    Enumeration getAliases();

    /**
     * Get a specific certificate.
     *
     * @param alias  A shortname for the cerficate.
     * @return A valid certificate.
     */
    X509Certificate getCertificate(String alias);

    /**
     * Set a specific certificate
     *
     * @param alias  A shortname for the cerficate.
     * @param annotation Information describing the certificate
     * @param cert   A valid certificate.
     */
    void setCertificate(X509Certificate cert, String alias,
			String[] annotation);

    /**
     * Remove an entry from the store
     *
     * @param alias  A shortname for the cerficate to remove
     */
    void removeCertificate(String alias) throws IOException;

    /**
     * Save the certificates into a stream
     *
     * @param outStream  The output stream.
     * @exception IOException Generic I/O Error.
     */
    void save(OutputStream outStream) throws IOException;

    /**
     * Load the certificates from the stream
     *
     * @param inStream The input stream.
     * @exception IOException Generic I/O Error.
     */
    void load(InputStream inStream) throws IOException;

    /**
     * Get the annotation for an alias
     *
     * @param alias   The shortname for the certificate
     * @exception IOException Generic I/O Error.
     */
    String[] getAnnotations(String alias) throws IOException;
}
