package sun.security.jsafe;

import java.security.InvalidKeyException;

import sun.security.x509.AlgorithmId;
import sun.security.x509.X509Key;

/**
 * Common parts of public key implementations.
 * Note:  subclasses provide the init method that sets up
 *	the native key.
 */

public abstract class JSafePublicKey extends X509Key {

	// initialize native libraries
	static {
		System.loadLibrary("jssl");
		initIDs();
	}
	private static native void initIDs();

	boolean	initted = false;
	long	keyObj;			// native key handle

	JSafePublicKey() { }

	/**
	 * Only the algorithm id is stored here; the native key is set up later, when init() is called.
	 */
	JSafePublicKey(AlgorithmId algId) {
	    this();
	    this.algid = algId;
	}

	abstract void init() throws InvalidKeyException;

	protected native void finalize();
}
