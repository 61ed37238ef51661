package sun.security.ssl;

import sun.security.ExportControl;

/**
 * This class aims to support encryption cipher suites which have
 * various operation modes such as block cipher (CBC, etc), stream
 * cipher etc. so that SSL can use a single framework for encryption
 * and decryption.
 * 
 * @see ExportControl
 */

abstract class CipherBox implements Debugging, ExportControl {

    /*
     * Encrypt the specified chunk of data in the buffer "in-place",
     * and return the resulting length.
     */
    public abstract int encrypt(byte[] buf, int off, int len);


    /*
     * Decrypt the specified chunk of data in the buffer "in-place",
     * and return the resulting length.
     */
    public abstract int decrypt(byte[] buf, int off, int len);


    /*
     * Create a new cipher box of the same type, keyed with the
     * given key and IV.
     */
    public abstract CipherBox newCipherBox(byte[] key, byte[] iv);

    /*
     * Number of key material bytes this cipher needs.
     */
    public abstract int keyMaterialSize();

    /*
     * Size of the encryption key.
     */
    public abstract int keySize();


    /*
     * Return the size of the initialization vector for this CipherBox.
     * For stream cipher and null cipher, return 0.
     */
    public int initVectorSize() {
	return 0;
    }


    /*
     * Cipher type identifier; 0 by default.
     */
    public int getCipherType() {
	return 0;
    }


    /**
     * Get a new cipher building block.
     *
     * @exception IllegalArgumentException when cipher unsupported.
     */
    public static CipherBox newCipher(int cipher, boolean exportable)
    {
	// Exportable and domestic selections map to different classes; for example, bca_rc4 gives
	// CipherRC4_40 when exportable and CipherRC4 otherwise. Any other combination, such as
	// bca_3des exportable, throws.
	if (exportable) {
	    switch (cipher) {
	    case CipherSpec.bca_rc4:
		return new CipherRC4_40();
	    case CipherSpec.bca_des40:
		return new CipherDES_40();

	    case CipherSpec.bca_null:
		return new CipherNULL();

	    default:
		throw new IllegalArgumentException("Cipher type = " + cipher
		  + ", exportable");
	    }

	} else {
	    switch (cipher) {
	    case CipherSpec.bca_rc4:		// 128 bit
		return new CipherRC4();
	    case CipherSpec.bca_des:		// 56 bit key
		return new CipherDES();
	    case CipherSpec.bca_3des:		// 168 bit key
		return new Cipher3DES();
	    default:
		throw new IllegalArgumentException("Cipher type = " + cipher
		  + ", US Domestic");
	    }
	}
    }


    /**
     * Building block #1. Encrypt/decrypt with null cipher.
     */
    final static class CipherNULL extends CipherBox  {

	public String toString() {
	    return "NULL";
	}

	public CipherBox newCipherBox(byte[] k, byte[] iv) {
	    return new CipherNULL();
	}

        // no change to buffer
	public int encrypt(byte[] buffer, int offset, int len)
	{
	    return len;
	}


	public int decrypt(byte[] buffer, int offset, int len)
	{
	    return len;
	}

	// See keyMaterialSize()
	public int keyMaterialSize() {
	    return 0;
	}

	// See keySize()
	public int keySize() {
	    return 0;
	}
    }


    /**
     * Basic block-cipher building block; handles padding.
     */

    private abstract static class BlockCipherBox extends CipherBox {
	protected int blockSize;

	protected BlockCipherBox() {
	    // Every block cipher here uses 8-byte blocks, and the IV size is taken from this value.
	    blockSize = 8;
	}

	/*
	 * Pad the data in place up to a multiple of blockSize.  Each
	 * pad byte, including the final one, holds the pad length
	 * minus one.  Returns the padded length.
	 */
	protected int addPadding(byte[] in, int off, int len) {

	    // Example with blockSize 8: len 13 gives r 14, which is rounded to 16, so padvalue is 3
	    // and three bytes of value 2 are written. len 15 gives r 16, already a multiple, so
	    // padvalue is 1 and one byte of value 0 is written.
	    int r = len + 1;	// room for at least the length byte

	    // save a conditional in the most common case
	    if (r % blockSize != 0) {
		int rounded = r + (blockSize - 1);
		r = rounded - (rounded % blockSize);
	    }

	    if (in.length < r) {
		throw new IllegalArgumentException(
				"no space to pad buffer");
	    }

	    // padvalue is always between 1 and blockSize, so it fits in a byte.
	    byte padvalue = (byte)(r - len);
	    for (int i = off + len, j = 0; j < padvalue; j++) {
		in[i++] = (byte) (padvalue - 1);		// pad
	    }

	    return r;
	}


	/*
	 * length we should strip off is given by the last byte
	 * of the data, plus one for that byte itself.
	 */
	protected int removePadding(byte[] in, int off, int len) {
	    // Only the last byte is read. For example, 16 bytes ending in 2 give newlen 3 and return
	    // 13. A pad length above blockSize, or longer than the data, returns len unchanged.
	    int newlen = in[off + len - 1] & 0x00FF;

	    // add one for the length we've just read
	    newlen++;

	    if (newlen <= blockSize && newlen <= len) {
		return (len - newlen);
	    }
	    return len;
	}

	// the IV is one block long
	public int initVectorSize() {
	    return blockSize;
	}
    }

    /**
     * We use the Acme object to build optimized CBC modes, which are
     * subclasses of this class.
     */
    private static abstract class AcmeCBC extends BlockCipherBox {

	protected CbcBlockCipher cbc;

	protected AcmeCBC(BlockCipher c) {
	    cbc = new CbcBlockCipher(c);
	}

	protected AcmeCBC() {
	}


	public int encrypt(byte[] b, int offset, int len) {

	    // rLen is a positive multiple of blockSize, so the loop below always covers whole blocks
	    // in place.
	    int rLen = addPadding(b, offset, len);

	    int i;
	    for (i = 0; i < rLen; ) {
	        cbc.encrypt(b, offset, b, offset);
		i += blockSize;
		offset += blockSize;
	    }

	    return rLen;
	}


	public int decrypt(byte[] in, int offset, int len) {

	    int i, j = offset;

	    // Empty, partial-block and out-of-range input are all rejected before the buffer is
	    // touched.
	    if (len <= 0 || len % blockSize != 0
		    || offset < 0 || in.length - offset < len) {
		throw new IllegalArgumentException(
				"ciphertext length not a multiple of block size");
	    }

	    // decrypt block by block in place
	    for (i = 0; i < len; ) {
	        cbc.decrypt(in, j, in, j);
		i += blockSize;
		j += blockSize;
	    }

	    // Padding can be stripped only after all blocks are decrypted, because its length sits in
	    // the final plaintext byte.
	    return removePadding(in, offset, len);
	}
    }


    private final static class CipherDES_40 extends AcmeCBC {

	private CipherDES_40(byte key[], byte IV[])
	{
	    super(new DesCipher(key));
	    cbc.setIv(IV);
	}

	/**
	 * Unkeyed instance with cbc left null; newCipherBox gives one that can encrypt.
	 */
	CipherDES_40() {
	}

	public String toString() {
	    return "DES40_CBC";
	}


	public CipherBox newCipherBox(byte[] k, byte[] iv)
	{
	    return new CipherDES_40(k, iv);
	}

	public int keyMaterialSize() {
	    // keyMaterialSize 5 (40 bits) differs from keySize 8, so callers must not treat the two as
	    // equal.
	    return 5;
	}

	public int keySize() {
	    return 8;
	}
    }


    private final static class CipherDES extends AcmeCBC {

	private CipherDES(byte key[], byte IV[])
	{
	    super(new DesCipher(key));
	    cbc.setIv(IV);
	}

	CipherDES() {
	}

	public String toString() {
	    return "DES_CBC";
	}

	public CipherBox newCipherBox(byte[] k, byte[] iv)
	{
	    return new CipherDES(k, iv);
	}

	public int keyMaterialSize() {
	    return 8;
	}

	public int keySize() {
	    return 8;
	}
    }


    private final static class Cipher3DES extends AcmeCBC {

	private Cipher3DES(byte key[], byte IV[])
	{
	    super(new Des3Cipher(key));
	    cbc.setIv(IV);
	}

	Cipher3DES() {
	}

	public String toString() {
	    return "3DES_EDE_CBC";
	}

	public CipherBox newCipherBox(byte[] k, byte[] iv)
	{
	    return new Cipher3DES(k, iv);
	}

	public int keyMaterialSize() {
	    // 24 bytes are three 8-byte DES keys, the 168 bits noted in newCipher.
	    return 24;
	}

	public int keySize() {
	    return 24;
	}
    }

}
