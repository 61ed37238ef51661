/*
 * Holds one SSL 3.0 cipher spec: a key exchange code, a bulk cipher template and a MAC template,
 * plus separate client and server keys, IVs and MAC secrets. The constructor fixes version 3.0 and
 * null algorithms, and setCipherType and setMAC swap in other templates. The newClnt and newSvr
 * methods pair a template with one side's key material, so that material must be assigned first. A
 * static, lazily built list names the supported suites, while each instance keeps its own enabled
 * list for isEnabled.
 */
package sun.security.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Vector;

import sun.security.ExportControl;
import sun.security.jsafe.Provider;

class CipherSpec implements ExportControl
{
    /**
     * Protocol version bytes, set to 3.0 by the constructor and passed to every MAC template that
     * setMAC creates.
     */
    protected byte v_major;
    protected byte v_minor;

    // Does the protocol suite support the cipher?
    //
    protected static final boolean useDHE_DSS, useDH_anon;

    protected static final boolean useRSA;

    /**
     * Applies to the whole spec and is read when setCipherType builds the cipher and when toString
     * decides on the _EXPORT marker.
     */
    protected boolean is_exportable;

    static {
        useRSA = true;
        useDHE_DSS = true;
    }

    static {
        useDH_anon = true;
    }
    
    CipherSpec()
    {
        v_major = 3;
        v_minor = 0;
        
        try {
            
            // Exportability is set for the whole spec, not per cipher or MAC.
            is_exportable = true;
            
            key_exchange_algorithm = kea_null;
            // This must follow the is_exportable assignment because setCipherType passes the
            // flag's current value to CipherBox.newCipher.
            setCipherType(bca_null);
            setMAC(maca_null);
            
        } catch (Exception e) { }
    }
    
    protected void setCipherType(int cipherType)
    {
        // The exportability is captured now, so changing is_exportable later does not affect the
        // template already built.
        algCipher = CipherBox.newCipher(cipherType, is_exportable);
    }
    
    /**
     * Uses whatever client key and IV are stored at call time; newSvrCipher does the same with the
     * server's pair.
     */
    public CipherBox newClntCipher()
    { return algCipher.newCipherBox(clntWriteKey, clntWriteIV); }
    
    public CipherBox newSvrCipher()
    { return algCipher.newCipherBox(svrWriteKey, svrWriteIV); }
    
    protected void setMAC(int macType) throws NoSuchAlgorithmException
    {
        // The version bytes are bound here, so v_major and v_minor must be set before this call.
        algMAC = new MAC(macType, v_major, v_minor);
    }
    
    public MAC newClntMAC() throws NoSuchAlgorithmException
    { return algMAC.newMAC(clntMacSecret); }
    
    public MAC newSvrMAC() throws NoSuchAlgorithmException
    { return algMAC.newMAC(svrMacSecret); }
    
    
    
    // Key exchange algorithms.
    //
    static final int kea_null = 0;
    /**
     * ClientHandshaker switches on these codes, and toString maps each one to its name segment.
     */
    static final int kea_rsa = 1;
    static final int kea_rsa_export = 2;
    static final int kea_dh_rsa = 3;
    static final int kea_dh_dss = 4;
    static final int kea_dhe_rsa = 5;
    static final int kea_dhe_dss = 6;
    static final int kea_dh_anon = 7;
    
    // which of those values describes the kea?

    protected int key_exchange_algorithm;
    
    
    
    static final int ct_stream = 0;
    static final int ct_block = 1;
    
    // bulk cipher algorithms
    
    static final int bca_null = 0;
    static final int bca_rc4 = 1;
    static final int bca_rc2 = 2;
    static final int bca_des = 3;
    static final int bca_3des = 4;
    static final int bca_des40 = 5;
    static final int bca_idea = 7;
    
    protected CipherBox algCipher;
    
    protected byte clntWriteKey[], svrWriteKey[];
    protected byte clntWriteIV[], svrWriteIV[];
    
    // none, md5, sha ...
    
    protected static final int maca_null = 0;
    protected static final int maca_md5 = 1;
    protected static final int maca_sha = 2;
    
    // which of those values describes the MAC alg?
    
    protected MAC algMAC;
    
    protected byte clntMacSecret[], svrMacSecret[];
    
    
    private static String[] supportedCipherSuites;
    protected String[] enabledCipherSuites;
    
    
    /**
     * Builds the list once and caches it in the static field. With all flags true and the provider
     * available, the list has 6 suites outside the provider block and 9 inside it, 15 in all.
     * Without the provider it has 6.
     */
    public static String[] getSupportedCipherSuites()
    {
        // Initialize array of supported ciphersuites if necessary.

        if (supportedCipherSuites == null) {
            // Initial capacity 3, growing by 3 elements at a time.
            Vector v = new Vector (3, 3);

            // Always present

            v.addElement ("SSL_DH_anon_WITH_DES_CBC_SHA");
            v.addElement ("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");

            // DHE signed, plus non-exportable ciphersuites

            if (useDHE_DSS)  {
                // если true - разрешены
                v.addElement ("SSL_DHE_DSS_WITH_DES_CBC_SHA");
                v.addElement ("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
            }

            v.addElement ("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA");

            v.addElement ("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");

            // RSA suites and the RC4 and null-cipher suites are offered only when this provider
            // reports itself available.
            if (Provider.isAvailable ()) {

                if (useRSA) {
                    v.addElement ("SSL_RSA_WITH_RC4_128_MD5");
                    v.addElement ("SSL_RSA_WITH_RC4_128_SHA");

                    if (useDHE_DSS) {
                        v.addElement ("SSL_RSA_WITH_DES_CBC_SHA");
                        v.addElement ("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
                    }

                    v.addElement ("SSL_DH_anon_WITH_RC4_128_MD5");

                    // exportable ciphersuites
                    
                    v.addElement ("SSL_RSA_EXPORT_WITH_RC4_40_MD5");
                    
                    // no-encryption ciphersuites
                    
                    v.addElement ("SSL_RSA_WITH_NULL_MD5");
                    v.addElement ("SSL_RSA_WITH_NULL_SHA");

                    v.addElement ("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5");
                }
            }

            // copy in to the right sized array
            int vals = v.size ();
            String[] res = new String [vals];
        
            for (int i = 0; i < vals; i++) {
                res [i] = (String) v.elementAt (i);
            }
        
            supportedCipherSuites = res;
        }

        // Returns a copy of the array so callers cannot reorder or overwrite the cached list.
        return (String [])supportedCipherSuites.clone ();
    }

    public void setEnabledCipherSuites(String[] s) {
        // The array is stored as given and not copied, so later edits by the caller change what
        // isEnabled reports.
        enabledCipherSuites = s;
    }

    /**
     * Exact, case-sensitive string match in a linear scan. For example, "ssl_rsa_with_null_md5"
     * does not match "SSL_RSA_WITH_NULL_MD5".
     */
    protected boolean isEnabled (String suite)
    {
        // Check if the ciphersuite is enabled by iterating over
        // all enabled ciphersuites.
        for (int i=0; i < enabledCipherSuites.length; i++) {
            if (enabledCipherSuites[i].equals (suite))
                return true;
        }
        return false;
    }

    public String toString()
    {
        String alg;
        
        switch (key_exchange_algorithm) {
            case kea_null:		alg = "NULL"; break;
            case kea_rsa:		alg = "RSA"; break;
            // Export and non-export RSA share the name RSA here; the _EXPORT marker is added below
            // from is_exportable instead.
            case kea_rsa_export:	alg = "RSA"; break;
            
            case kea_dh_rsa:		alg = "DH_RSA"; break;
            case kea_dh_dss:		alg = "DH_DSS"; break;
            case kea_dh_anon:           alg = "DH_anon"; break;
            
            case kea_dhe_rsa:		alg = "DHE_RSA"; break;
            case kea_dhe_dss:		alg = "DHE_DSS"; break;
            default:			alg = "<illegal>"; break;
        }
        
        // For kea_rsa with is_exportable true and a cipher keySize of 40, the result is
        // "SSL_RSA_EXPORT_WITH_" followed by the cipher's string, "_", and the MAC's string. A
        // keySize of 0 drops the marker.
        return "SSL_"
            + alg
            + (is_exportable && algCipher.keySize() != 0 ? "_EXPORT" : "")
            + "_WITH_"
            + algCipher
            + "_"
            + algMAC;
    }
    
    
    // The two bytes of the cipher suite identifier.
    
    protected byte cipherSuite_b1, cipherSuite_b2;
    
    /**
     * Returns a fresh two-byte array on each call; ClientHandshaker compares it byte by byte with
     * the suite in the server hello.
     */
    public byte[] getCipherSuite()
    {
        byte ret[] = new byte[2];
        ret[0] = cipherSuite_b1;
        ret[1] = cipherSuite_b2;
        
        return ret;
    }
    
    // Random source shared by all handshakes.
    static SecureRandom generator = new SecureRandom ();
}
