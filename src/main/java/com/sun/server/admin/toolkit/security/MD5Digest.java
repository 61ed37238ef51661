package com.sun.server.admin.toolkit.security;

//
// To implement the message digest using MD5 algorithm
//

public class MD5Digest {

    /**
     * One digest object is shared by every call, so getMD5Digest is synchronized to keep each
     * init, update and digest sequence from interleaving with another thread's.
     */
    private static MD5 md5 = new MD5();

    /*
     * Common routine to compute the MD5 digest for a given
     * string.
     */ 
    private synchronized static byte[] getMD5Digest(String s) {
	// One byte per char, so the input length in bytes equals the string length.
	byte[] sb = new byte[s.length()];

	// This form of getBytes keeps only the low 8 bits of each char, so characters above 255 do not
	// hash as their UTF-8 bytes.
	s.getBytes(0, s.length(), sb, 0);

	// Resets state left over from the previous call before hashing.
	md5.init();
	md5.update(sb, 0, sb.length);

	return md5.digest();
    }

    /*
     * Direct MD5 digest, encoded with MD5Encoder.
     */
    public static String hash(String s) {
	byte[] digest;

	digest = getMD5Digest(s);
	return MD5Encoder.encode(digest);
    }

    /*
     * MD5 Digest for Digest Authorization (HTTP/1.1)
     */
    public static String computeDigest(String username, String realm, 
                                       String password, String method, 
                                       String uri, String nonce) {
        String s;
        String a1Hash;
        String a2Hash;
        String finalHash;

        print(username + " " + realm + " " + method + " " + uri + " " + nonce);

        /* a1 = md5(userName : password : realm) */
        s = username + ":" + password + ":" + realm;
        a1Hash = hash(s);
        print("A1 = " + s);
        print("H(A1) = " + a1Hash);


        /* a2 = md5(method : uri) */
        s = method + ":" + uri;
        a2Hash = hash(s);
        print("A2 = " + s);
        print("H(A2) = " + a2Hash);


        /* final = md5(a1 : nonce : a2) */
        s = a1Hash + ":" + nonce + ":" + a2Hash;
        finalHash = hash(s);
        print("final = " + s);
        print("H(final) = " + finalHash);

        return finalHash;
    }

    /* 
     *  hashOld- To generate the MD5 digest and use MIME coding.
     */
    public static String hashOld(String s) {
	byte[] digest;
	String result;
	int newline;
        
        digest = getMD5Digest(s);
        result = new String(digest, 0);
        int length = result.length();
        CharacterEncoder base64 = new BASE64Encoder();
        byte[] b = new byte[length];
        result.getBytes(0, length, b, 0);
        // 16 bytes encode to 24 Base64 characters ending in "==", followed by a line break that is
        // cut off below.
        result = base64.encodeBuffer(b);

	newline = result.indexOf('\n');
	if (newline != -1) {
	    result = result.substring(0, newline);
	}

	return result;
    }

    /**
     * Same steps as computeDigest but using hashOld, so its result never matches computeDigest's
     * for the same input.
     */
    public static String computeOldDigest(String username, String realm, 
                                          String password, String method, 
                                          String uri, String nonce) {
	String s;
	String a1Hash;
	String a2Hash;
	String finalHash;

        print(username + " " + realm + " " + method + " " + uri + " " + nonce);

	/* a1 = md5(userName : password : realm) */
	s = username + ":" + password + ":" + realm;
	a1Hash = hashOld(s);
        print("A1 = " + s);
	print("H(A1) = " + a1Hash);


	/* a2 = md5(method : uri) */
	s = method + ":" + uri;
	a2Hash = hashOld(s);
        print("A2 = " + s);
	print("H(A2) = " + a2Hash);


	/* final = md5(a1 : nonce : a2) */
	s = a1Hash + ":" + nonce + ":" + a2Hash;
	finalHash = hashOld(s);
        print("final = " + s);
	print("H(final) = " + finalHash);

	return finalHash;
    }  

    /**
     * The body is empty, so none of the trace lines in this class produce output.
     */
    private static void print(String s) {
    }
}
