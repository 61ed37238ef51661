/*
 * Base signature engine that runs signing and verification in native code, with subclasses
 * deciding which key algorithms are accepted and how signing or verifying starts. Initializing for
 * sign or verify checks that the key is a JSafe key of an accepted algorithm, sets up that key,
 * then calls initAlg and the subclass hook. Data then flows, by the Signature state, to updateSign
 * or updateVerify and ends in doSign or doVerify. Only one of privateKey and publicKey is kept at
 * a time.
 */
package sun.security.jsafe;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import sun.security.pkcs.PKCS8Key;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X509Key;

/**
 * Superclass for signature engines.
 */

abstract class JSafeSig extends Signature {

	/**
	 * Zero is taken by engineUpdate to mean no native algorithm is set up, which makes it rerun
	 * initAlg and the matching init hook before passing data on.
	 */
	private long algObj;
	private long randomizer;
	protected AlgorithmId sigAlg;
	protected AlgorithmId keyAlg;
	protected int siglimit;
	protected int keybits = 512;

	protected JSafePrivateKey privateKey;
	private JSafePublicKey publicKey;
	protected byte[] seed;

	// initialize native libraries
	static {
		System.loadLibrary("jssl");
		initIDs();
	}
	private static native void initIDs();

	protected JSafeSig(String algorithm) {
	    super(algorithm);
	}

	private native void initAlg();

	abstract boolean checkKeyAlg(AlgorithmId keyAlg);

	//
	// hook into JDK
	//
	protected final void engineInitSign(PrivateKey privateKey)
		throws InvalidKeyException
	{
	    // null out publicKey
	    this.publicKey = null;
	    // A null key also fails this instanceof test and so yields InvalidKeyException.
	    if (!(privateKey instanceof JSafePrivateKey)) {
		throw new InvalidKeyException(
		    "Key is not implemented using JSAFE.");
	    }
	    this.privateKey = (JSafePrivateKey) privateKey;
	    keyAlg = ((PKCS8Key)this.privateKey).getAlgorithmId();
	    if (!checkKeyAlg(keyAlg)) {
		throw new InvalidKeyException
		    ("Signature algorithm doesn't support this key type:  "
		    + keyAlg);
	    }
	    // If key setup throws here, publicKey is already cleared and privateKey already replaced.
	    this.privateKey.init();
	    this.initAlg();
	    this.initSign();
	}

	abstract void initSign();

	protected void engineInitVerify(PublicKey publicKey)
		throws InvalidKeyException
	{
	    // Make sure this is compatible with the key.
	    if (!(publicKey instanceof JSafePublicKey)) {
		throw new InvalidKeyException(
		    "Key is not implemented using JSAFE.");
	    }
	    this.publicKey = (JSafePublicKey)publicKey;
	    keyAlg = ((X509Key)this.publicKey).getAlgorithmId();
	    if (!checkKeyAlg(keyAlg)) {
		throw new InvalidKeyException
		    ("Signature algorithm doesn't support this key type:  "
		    + keyAlg);
	    }
	    this.publicKey.init();
	    // null out privateKey, we may be reinitialized.
	    this.privateKey = null;
	    this.initAlg();
	    this.initVerify();
	}

	abstract void initVerify();


	protected void engineUpdate(byte b)
		throws SignatureException
	{
		// wrap single byte into a one element array
		// and pass it on
		byte[] oneByte = new byte[1];
		oneByte[0] = b;
		// Signature.update checks the state and then reaches the array form of engineUpdate below.
		update(oneByte, 0, 1);
	}

	protected void engineUpdate(byte input[], int offset, int len)
		throws SignatureException
	{
	    // state is the field kept by Signature; an uninitialized engine falls through to the
	    // exception.
	    if (state == VERIFY) {
		if (algObj == 0) {
		    initAlg();
		    initVerify();
		}
		updateVerify(input, offset, len);
	    } else if (state == SIGN) {
		if (algObj == 0) {
		    initAlg();
		    initSign();
		}
		updateSign(input, offset, len);

	    } else {
		throw new SignatureException
		    ("illegal Signature state, " + state);
	    }
	}

	private native void updateSign(byte input[], int offset, int len)
		throws SignatureException;

	private native void updateVerify(byte input[], int offset, int len)
		throws SignatureException;

	protected byte[] engineSign()
		throws SignatureException
	{
	    if (state != SIGN) {
		throw new SignatureException("illegal Signature state");
	    } else {
		return doSign(siglimit);
	    }
	}

	private native byte[] doSign(int siglimit)
		throws SignatureException;

	protected boolean engineVerify(byte[] signature)
		throws SignatureException
	{
	    if (state != VERIFY) {
		throw new SignatureException("illegal Signature state");
	    } else {
		return doVerify(signature);
	    }
	}

	private native boolean doVerify(byte[] signature)
		throws SignatureException;

	protected String engineToString()
	{
	    return "[JSAFE " + sigAlg.getName() + " Signature engine]";
	}

	protected void engineSetParameter(String param, Object value)
		throws InvalidParameterException
	{
	    // Both parameter methods reject every name and value.
	    throw new InvalidParameterException
		("setParameter not supported");
	}


	protected Object engineGetParameter(String param)
		throws InvalidParameterException
	{
	    throw new InvalidParameterException
		("getParameter not supported");
	}


	protected native void finalize();
}
