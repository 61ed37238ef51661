package sun.security.jsafe;

import java.security.InvalidKeyException;

import sun.security.pkcs.PKCS8Key;
import sun.security.x509.AlgorithmId;

/**
 * Common parts of private key implementations.
 * Note:  subclasses provide the init method that sets up
 *	the native key.
 */
public abstract class JSafePrivateKey extends PKCS8Key {

	// initialize native libraries
	static {
		System.loadLibrary("jssl");
		initIDs();
	}
	private static native void initIDs();

	/**
	 * These fields are transient, so they are not serialized and a deserialized key has no native
	 * state until init() runs.
	 */
	protected transient boolean	initted;

	// native key handle
	protected transient long	keyObj;

	// package private
	JSafePrivateKey() { }

	/**
	 * Input key must be PKCS #8 formatted (and ASN.1 encoded),
	 * and becomes an "opaque" token passed to native methods.
	 */
	JSafePrivateKey(byte[] key, AlgorithmId algId)
		throws InvalidKeyException
	{
	    if (algId == null || key == null) {
		throw new RuntimeException("null key param");
	    }
	    // Both fields are assigned before init(), because the subclass init builds the native key
	    // from them.
	    this.algid = algId;
	    this.key = key;
	    init();
	}

	abstract void init() throws InvalidKeyException;

	protected native void finalize();
}
