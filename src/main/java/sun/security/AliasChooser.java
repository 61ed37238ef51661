package sun.security;

import java.util.Hashtable;

import javax.security.cert.X509Certificate;

/**
 * This interface is used to choose which private key and certificate chain to
 * use if there are multiple candidates.  
 *
 */
public
interface AliasChooser {

    /**
     * Given the key type and parameters, choose the alias of a private key and
     * certificate chain to use when talking to a peer on a SSL connection.  If
     * the implementor has no preference for which alias to choose, return null.
     *
     * @param keyType  The type of the private key.
     * @param issuers  Array of DN's that the server trusts.
     * @param chain    Certificate chain.
     * @return Alias of a private key and certificate chain to use.
     */
    String chooseCertificateAlias(String keyType, Hashtable issuers,
				  X509Certificate[] chain);
}
