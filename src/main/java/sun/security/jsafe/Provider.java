package sun.security.jsafe;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Hashtable;

/**
 * Provider for the primitives implemented using JSAFE.
 */
public final class Provider extends java.security.Provider {

    private static String info = "JavaServer version";

    /**
     * The load attempt is made once and its outcome cached, so later calls never retry a failed
     * load.
     */
    private static boolean didJSafeTest = false;
    private static boolean isJSafeAvailable = false;
    private static boolean isInstalled = false;

    /**
     * A link failure means the provider is reported as unavailable rather than propagating
     * UnsatisfiedLinkError.
     */
    public static boolean isAvailable()
    {
	if (!didJSafeTest) {
	    try {
		System.loadLibrary("jssl");
		isJSafeAvailable = true;
	    } catch (UnsatisfiedLinkError e) {
		isJSafeAvailable = false;
	    }
	    didJSafeTest = true;
	}
	return isJSafeAvailable;
    }

    /**
     * Returns false only when the native library cannot be loaded. A repeated call returns true
     * without inserting a second provider.
     */
    public static boolean install() {
	if (!isAvailable())
	    return false;
	if (!isInstalled) {
	    // priority 1, add to static Security Providers database
	    java.security.Security.insertProviderAt(new Provider(), 1);
	    isInstalled = true;
	}
	return true;
    }

    /**
     * Registers the JSAFE algorithms and adds the RSA key classes
     * and DSA entries to the SUN provider.
     */
    private Provider() {
	super ("JSafe", 1.0, info);

	// super.put is used for every entry because this class's own put always throws.
	super.put("Alg.Alias.Signature.OID:1.2.840.113549.1.1.2", "MD2withRSA");
	super.put("Alg.Alias.Signature.OID:1.2.840.113549.1.1.4", "MD5withRSA");
	super.put("Signature.MD2withRSA", "sun.security.jsafe.MD2RSA");
	super.put("Signature.MD5withRSA", "sun.security.jsafe.MD5RSA");

	super.put("KeyPairGenerator.RSA", "sun.security.jsafe.RSAKeyGen");
	super.put("MessageDigest.MD5", "sun.security.jsafe.MD5");
	super.put("MessageDigest.SHA-1", "sun.security.jsafe.SHA1");
	super.put("Alg.Alias.MessageDigest.SHA", "SHA-1");
	super.put("Alg.Alias.MessageDigest.SHA1", "SHA-1");

	// Requires the SUN provider to be installed, since Security.getProvider returns null
	// otherwise. The RSA key classes and the DSA algorithm id, public key and signature entries
	// are written into SUN's table, not this one.
	Hashtable superTable = Security.getProvider("SUN");

	superTable.put("PublicKey.X.509.RSA",
		"sun.security.jsafe.RSAPublicKey");
	superTable.put("PrivateKey.PKCS#8.RSA",
		"sun.security.jsafe.RSAPrivateKey");

	superTable.put("Alg.Class.1.2.840.10040.4.1",
		"sun.security.x509.AlgIdDSA");
	superTable.put("PublicKey.X.509.OID.1.2.840.10040.4.1",
		"sun.security.provider.DSAPublicKey");
	superTable.put("Signature.OID.1.2.840.10040.4.3",
		"sun.security.provider.DSA");
    }

    /**
     * Clear is prohibited to prevent clients from wiping out
     * algorithm descriptions.
     */
    public synchronized void clear() {
	noModify();
    }

    /**
     * This disables loading by overriding an existing method.
     *
     * @param in the input stream
     */
    public synchronized void load(InputStream in) {
	noSave();
    }

    /**
     * This disables put by overriding an existing method.
     */
    public synchronized Object put(Object key, Object value) {
	noModify();
	return null;
    }

    /**
     * This disables remove by overriding an existing method.
     */
    public synchronized void remove() {
	noModify();
    }

    /**
     * This disables remove of a key by overriding an existing method.
     */
    public synchronized Object remove(Object key) {
	noModify();
	return null;
    }

    /**
     * This disables saving by overriding an existing method.
     *
     * @param out the output stream
     * @param header the header text
     */
    public synchronized void save(OutputStream out, String header) {
	noSave();
    }

    /**
     * Every mutator and persistence method throws SecurityException, so the table is fixed once
     * construction finishes.
     */
    private void noModify() {
	throw new SecurityException("Won't modify security provider");
    }

    private void noSave() {
	throw new SecurityException("Won't save/restore security provider");
    }
}
