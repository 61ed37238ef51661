/*
 * Message digest engine whose hashing is done by native methods in the jssl library. Each
 * MessageDigest engine hook forwards directly to a matching native method, and the per-instance
 * native state sits behind the algorithmObj handle, which the Java code never reads.
 */
package sun.security.jsafe;

import java.security.MessageDigest;

/**
 * Message digest engine (JSAFE specific).
 */
public abstract class JSafeDigest extends MessageDigest {

	private long algorithmObj;	// native algorithm handle

	// initialize native libraries
	static {
		System.loadLibrary("jssl");
		initIDs();
	}
	private static native void initIDs();

	//
	// Plug into the JDK extensible MessageDigest framework
	//
	protected JSafeDigest(String algName)
	{
	    super(algName);
	}

	protected void finalize()
	{
	    // free any extant algorithmObj
	    nativeFinalize();
	}

	protected void engineUpdate(byte b)
	{
	    nativeUpdateByte(b);
	}

	protected void engineUpdate(byte input[], int offset, int len)
	{
	    if (input == null) {
		throw new IllegalArgumentException("No input buffer given");
	    }
	    // The final test catches int overflow: offset 10 with len Integer.MAX_VALUE wraps to a
	    // negative sum, which would otherwise pass the length check.
	    if (offset < 0 || len < 0 || offset + len > input.length
		|| offset + len < 0) {
		throw new ArrayIndexOutOfBoundsException();
	    }
	    nativeUpdateBytes(input, offset, len);
	}

	protected byte[] engineDigest()
	{
	    return nativeDigest();
	}

	protected void engineReset()
	{
	    nativeReset();
	}

	// native methods
	private native void nativeUpdateByte(byte b);
	private native void nativeUpdateBytes(byte[] input, int offset, int len);
	private native byte[] nativeDigest();
	private native void nativeReset();
	private native void nativeFinalize();
}
