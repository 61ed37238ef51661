package sun.security.ssl;

import java.security.PrivateKey;

import javax.security.cert.X509Certificate;

import sun.security.AuthContext;

/**
 * Looks up the keystore kept in an AuthContext and stores the
 * RSA and DSS private keys and certificate chains found there.
 */
final class AuthKeys {

    // key under which the keystore is kept in an AuthContext
    private static Object keyStoreIndex;


    /**
     * The first caller wins: later calls return false and leave the index unchanged. synchronized
     * keeps two concurrent first calls from both succeeding.
     */
    static synchronized boolean setKeyStoreIndex(Object index) {
	if (keyStoreIndex == null) {
	    keyStoreIndex = index;
	    return true;
	} else {
	    return false;
	}
    }


    /**
     * Returns null until setKeyStoreIndex has been called.
     */
    static KeyStore getKeyStore(AuthContext ac) {
	if (keyStoreIndex == null) {
	    return null;
	}
	return (KeyStore)ac.get(keyStoreIndex);
    }


    /**
     * The RSA and DSS slots are filled only if they are still empty, so entries already in ac are
     * never replaced. A null alias falls back to the default name. A key and its chain are stored
     * together or not at all.
     */
    static void initAuthContext(AuthContext ac, String rsaKey, String dsaKey) {

	if (keyStoreIndex == null) {
	    return;
	}

	// get the stored keystore
	KeyStore ks = (KeyStore)ac.get(keyStoreIndex);
	if (ks == null) {
	    return;
	}

	// hack for privateRSA
	if (ac.get(privateRSA) == null) {
	    String alias = (rsaKey != null) ? rsaKey : "ssl-RSA-default";
	    PrivateKey privKey = ks.getPrivateKey(alias);
	    X509Certificate[] chain = ks.getCertificateChain(alias);

	    if (privKey != null && chain != null) {
		ac.put(privateRSA, privKey);
		ac.put(chainRSA, chain);
	    }
	}

	// hack for privateDSS
	if (ac.get(privateDSS) == null) {
	    String alias = (dsaKey != null) ? dsaKey : "ssl-DSA-default";
	    PrivateKey privKey = ks.getPrivateKey(alias);
	    X509Certificate[] chain = ks.getCertificateChain(alias);

	    if (privKey != null && chain != null) {
		ac.put(privateDSS, privKey);
		ac.put(chainDSS, chain);
	    }
	}

    } // initAuthContext


    /**
     * Fresh Object instances serve as AuthContext keys; Object equality is identity, so no other
     * key can collide with them.
     */
    static final Object privateRSA = new Object();

    static final Object chainRSA = new Object();

    static final Object privateDSS = new Object();

    static final Object chainDSS = new Object();

    static final Object cacheClient = new Object();

    static final Object cacheServer = new Object();

    static {
	// Registers an instance in the default AuthContext under a new key that nothing else holds.
	AuthKeys ak = new AuthKeys();
	AuthContext.getDefault().put(new Object(), ak);
    } // static


    /**
     * Constructor can't be called
     */
    private AuthKeys() { }

}
