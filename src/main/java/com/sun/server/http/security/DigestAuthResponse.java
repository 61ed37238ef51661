/*
 * Parses the parameter list of an HTTP Digest Authorization value into fields, requiring username,
 * response, nonce and uri, and toString writes the fields back in header form. The constructor
 * scans the text once, cutting a name at the first '=' and a value at each comma, and hands every
 * pair to setValue; selfTest then rejects a header missing a required field.
 */
package com.sun.server.http.security;

import com.sun.server.realm.AuthenticationException;

public class DigestAuthResponse {
    private String userName;
    private String realm;
    private String nonce;
    private String uri;
    private String response;
    private String digest;
    // defaults to MD5 when the header doesn't name an algorithm
    private String algorithm = "MD5";

    private String opaque;

    public String getUserName() {
	return userName;
    }

    public String getRealm() {
	return realm;
    }

    public String getNonce() {
	return nonce;
    }

    public String getURI() {
	return uri;
    }

    public String getResponse() {
	return response;
    }

    public String getDigest() {
	return algorithm;
    }

    public String getAlgorithm() {
	return algorithm;
    }

    public String getOpaque() {
	return opaque;
    }

    /**
     * Constructs a DigestAuthResponse from a Digest header field.
     */
    public DigestAuthResponse(String digest) throws AuthenticationException {
	// remove the "Digest " part from digest
	if (!digest.startsWith("Digest")) {
	    throw new AuthenticationException("not a Digest authentication header field");
	} else {
	    final int offset = 7;
	    // The first seven characters are taken as "Digest" plus one separator, so anything this
	    // short has no parameters.
	    if (digest.length() <= offset) {
		throw new AuthenticationException("empty Digest authentication header field");
	    }
            final char origArray[] = new char[digest.length() - offset];
	    final StringBuffer parameterBuffer = new StringBuffer();
	    final StringBuffer valueBuffer = new StringBuffer();
	    int paramFrom = 0;
	    int valueFrom = 0;
	    digest.getChars(offset, digest.length(), origArray, 0);
	    for (int i=0; i<origArray.length; i++) {
		// two kinds of tokens: [paraX]=[valueY] or [paraX]="[valueY]" where X and Y are
		// arbitrarily long chars
		if (origArray[i]=='=' && parameterBuffer.length()==0) {
		    parameterBuffer.append(origArray, paramFrom, i-paramFrom);
		    // mark where the value begins, skipping an opening quote
		    valueFrom = i+1;
		    if (valueFrom < origArray.length && origArray[valueFrom]=='"') {
                        valueFrom++;
		    }
		} else if (origArray[i]==',') {
		    // the value ends here, without a closing quote
		    int valueTo = i;
		    if (valueTo > valueFrom && origArray[valueTo-1]=='"') {
                        valueTo--;
		    }
		    // For username="bob", nonce="abc": '=' at index 8 names username and valueFrom becomes
		    // 10, past the quote; the comma at 14 drops the quote at 13, giving bob, and the next
		    // name starts at 16 after the space.
		    valueBuffer.append(origArray, valueFrom, valueTo-valueFrom);

		    // the next parameter name starts after the comma and an optional space
		    paramFrom=i+1;
		    if (paramFrom < origArray.length && origArray[paramFrom]==' ') {
			paramFrom++;
		    }
		    setValue(parameterBuffer.toString(), valueBuffer.toString());
		    parameterBuffer.setLength(0);
		    valueBuffer.setLength(0);
		}
	    }
	    // The last pair has no trailing comma, so it is flushed here with the same closing-quote
	    // trim.
	    int chk = origArray.length;
	    if (chk > valueFrom && origArray[chk-1]=='"') {
		chk--;
	    }
	    valueBuffer.append(origArray, valueFrom, chk-valueFrom);
	    setValue(parameterBuffer.toString(), valueBuffer.toString());
	    selfTest();
	}
    }

    /**
     * Keys match case-sensitively and unknown keys are ignored; a repeated key keeps its last
     * value.
     */
    private void setValue(String key, String value) {
	if ("username".equals(key)) {
	    userName = value;
	    return;
	} else if ("realm".equals(key)) {
	    realm = value;
	    return;
	} else if ("nonce".equals(key)) {
	    nonce = value;
	    return;
	} else if ("uri".equals(key)) {
	    uri = value;
	    return;
	} else if ("response".equals(key)) {
	    response = value;
	    return;
	} else if ("digest".equals(key)) {
	    this.digest = value;
	    return;
	} else if ("algorithm".equals(key)) {
	    // this is the algorithm that is used to obtain response
	    this.algorithm = value;
	    return;
	} else if ("opaque".equals(key)) {
	    opaque = value;
	    return;
	}
    }

    /**
     * realm, algorithm, digest and opaque may be absent.
     */
    private void selfTest() throws AuthenticationException {
        if (userName == null) {
	    throw new AuthenticationException("null user name in Digest authentication field");
        }
        if (response == null) {
	    throw new AuthenticationException("null response in Digest authentication field");
        }
        if (nonce == null) {
	    throw new AuthenticationException("null nonce in Digest authentication field");
        }
        if (uri == null) {
	    throw new AuthenticationException("null URI in Digest authentication field");
        }
    }

    private void append(StringBuffer b, String token) {
	// Quotes a token only when it contains a space: a b becomes "a b", while abc stays bare.
	final int uriQuote = (token.indexOf(' ')==-1 ? 0 : 1);
	boolean enclose = (uriQuote > 0);
	if (enclose) {
	    b.append('"');
	}
	b.append(token);
	if (enclose) {
	    b.append('"');
	}
    }

    /**
     * username, nonce and response are written unconditionally, since selfTest has already ensured
     * they are set.
     */
    public String toString() {
	final StringBuffer b = new StringBuffer();
	b.append("Digest ");
	b.append("username=");
	append(b, userName);
	b.append(", nonce=");
	append(b, nonce);
	b.append(", response=");
	append(b, response);
 
	// not always specified
	if (realm != null) {
	    b.append(", realm=");
	    append(b, realm);
	}
	if (uri != null) {
	    b.append(", uri=");
	    append(b, uri);
	}

	// algorithm starts as MD5 and setValue only assigns non-null strings, so this part is always
	// written.
	if (algorithm != null) {
	    b.append(", algorithm=");
	    append(b, algorithm);
	}
	// A digest equal to MD5 is left out.
	if (digest != null && !digest.equals("MD5")) {
	    b.append(", digest=");
	    append(b, digest);
	}
	if (opaque != null) {
	    b.append(", opaque=");
	    append(b, opaque);
	}
	return b.toString();
    }
}
