/*
 * RC4 cipher box whose keystream work is done by the jssl native library. The static block records
 * in canDo whether that library loaded; newCipherBox then builds a keyed instance through
 * nativeInit, and encrypt and decrypt both run the same in-place xor, so the length never changes.
 */
package sun.security.ssl;

/**
 * RC4 stream cipher backed by the native library.
 */
class CipherRC4 extends CipherBox {

    private long	algObj, keyObj;

    // REQUIRES: must load native libs first
    static {
	canDo = false;
	try {
	    System.loadLibrary("jssl");
	    initIDs();
	    canDo = true;
	} catch (Exception ex) {
	} catch (UnsatisfiedLinkError ex) {
	}
    }
    /**
     * Declared without an initializer, so the value set by the static block above is kept.
     */
    protected static boolean canDo;

    public static boolean hasRC4()
    {
	return canDo;
    }

    private static native void initIDs();

    protected native void finalize();

    protected native void nativeInit(byte[] key);

    // native worker, for both decrypt and encrypt
    private native void xor(byte buf[], int off, int len);

    public int decrypt(byte buf[], int off, int len) 
    {
	if (buf.length - off < len) {
	    throw new IllegalArgumentException();
	}
	xor(buf, off, len);
	return len;
    }

    public int encrypt(byte buf[], int off, int len) 
    {
	if (buf.length - off < len) {
	    throw new IllegalArgumentException();
	}
	xor(buf, off, len);
	return len;
    }

    protected CipherRC4() { }

    // See keySize()
    public int keySize() {
	return 16;
    }

    // See keyMaterialSize()
    public int keyMaterialSize() {
	return 16;
    }


    public String toString() {
	return "RC4_128";
    }

    public CipherBox newCipherBox(byte[] k, byte[] iv)
    {
	CipherRC4 c;

	// Returns null rather than throwing when the native library is unavailable.
	if (!canDo) {
	    return null;
	}
	// stream cipher, no IV
	if ((iv != null) && (iv.length != 0)) {
	    throw new IllegalArgumentException();
	}
	if (k == null) {
	    throw new IllegalArgumentException();
	}
	c = new CipherRC4();
	c.nativeInit(k);
	return c;
	}
}
