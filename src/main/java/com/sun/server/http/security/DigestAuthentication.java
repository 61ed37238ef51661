package com.sun.server.http.security;

import com.sun.server.realm.AuthenticationException;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.sharedpassword.SharedPasswordUser;
import com.sun.server.util.ServerTracer;
import com.sun.server.util.SimpleHashtable;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This DigestAuthentication implementation implements
 * the digest authentication scheme for HTTP
 */
public class DigestAuthentication extends HttpAuthenticator
{

    /**
     * construct the Digest authentication
     */
    public DigestAuthentication(Realm realm) {
	// The random key belongs to this instance, so another authenticator cannot reproduce its
	// nonces.
	super(realm, "Digest");
        // build a secret key to prevent tracing a nonce from someone else
        SecureRandom random=new SecureRandom();
        byte[] data=new byte[16];
        random.nextBytes(data);
        secretKey=MD5Encoder.encode(data);
    }

    // define the expiration of nonces so we can discard nonces
    // which come later than this time period (the unit is millisecond)
    private final long NONCEEXPIRATION = 30 * 60 * 1000;

    // defined nonce table
    static class NonceTableElement {
        public long timeStamp; // the time to generate the nonce
        public String nonce;
    }

    // the key string to prevent tracing of using a nonce by someone else
    private String secretKey;

    // nonces keyed by client address
    private transient SimpleHashtable nonceTable=new SimpleHashtable();

    /**
     * Return a nonce based on the digest MD5 of the client IP, time-stamp
     * and the private key by which we embed in the nonce so as that we can
     * identify its authentication when we need
     */
    public String generateNonce(HttpServletRequest req)
        throws NoSuchAlgorithmException {
        // retrieve the current client IP
        String ip=req.getRemoteAddr();
        
        // An existing nonce is reused even after it expires; a new one is made only after
        // validation removes the entry.
        NonceTableElement nte=(NonceTableElement)nonceTable.get(ip);
        if (nte==null || nte.nonce==null) {
            // get the UTC time (since 1970) with millisecond precision
            long now=System.currentTimeMillis();
            // the nonce will be MD5(ip:time:secretKey)
            String nonce=MD5Digest.hash(new String(ip+":"+now+":"+secretKey));
            
            nte=new NonceTableElement();
            nte.timeStamp=now;
            nte.nonce=nonce;
            nonceTable.put(ip,nte);
            return nonce;
        } else {
            return nte.nonce;
        }
    }

    /**
     * Sends the 401 error back to the client and
     * calls sendError(false, req, resp);
     */
    protected void sendError(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        sendError(false, req, resp);
    }

    private void sendError(boolean stale,
			   HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.getRemoteAddr();

        String nonce;
        try {
            // the nonce will be MD5(ip:time:secretKey)
	    nonce = generateNonce(req);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("No MD5 support");
        }

        // the challenge names the realm, the nonce, the requested URI as domain
        // and whether the rejected nonce was stale (on one line: clients take a bare
        // newline in a header as its end)
        resp.setHeader("WWW-Authenticate", "Digest realm=\""+getRealm()+"\", "+
	    "nonce=\""+nonce+"\", "+
	    "domain=\""+req.getRequestURI()+"\", "+
	    "stale="+(stale?"true":"false")+", "+
	    "algorithm=MD5");
        // sends the 401 error
        resp.sendError(resp.SC_UNAUTHORIZED);
    }

    /**
     * get the user item based on the user name
     *
     * @exception AuthenticationException if the user item is inaccessible
     */
    private SharedPasswordUser getUser(String userName) throws AuthenticationException {
	try {
	    return (SharedPasswordUser)getRealm().getUser(userName);
	} catch (ClassCastException ex) {
	    // the user doesn't support digest authentication
	    throw new AuthenticationException(failureString("can't get passphrase"));
	} catch (BadRealmException ex) {
	    throw new AuthenticationException(failureString("bad realm"));
	} catch (NoSuchUserException ex) {
	    // the realm contains no such user
	    throw new AuthenticationException(failureString("no such user"));
	}
    }

    /**
     * Marks a nonce that is missing, expired or not the one issued to this address; it is answered
     * with stale=true so the client can retry with the new nonce.
     */
    static class StaleNonceException extends AuthenticationException {
	StaleNonceException(String msg) {
	    super(msg);
	}
    }

    public Principal getAuthenticatedPrincipal(HttpServletRequest req,
					       HttpServletResponse resp)
	throws AuthenticationException, IOException {

	try {
	    return validateDigestAuthenticationHeader(getAuthHeader(req, resp),
					       req.getMethod(),
					       req.getRequestURI(),
					       req.getRemoteAddr());
	} catch (StaleNonceException ex) {
	    // This catch must come first: the stale subclass would otherwise fall into the general
	    // case and lose stale=true.
	    sendError(true, req, resp);
	    throw ex;
	} catch (AuthenticationException ex) {
	    // Every other failure gets a fresh challenge with stale=false.
	    sendError(req, resp);
	    throw ex;
	}
    }

    public Principal validateDigestAuthenticationHeader(String authHdr,
							String method,
							String requestUri,
							String remoteAddr)
	throws AuthenticationException, IOException {

	if (authHdr == null) {
	    throw new AuthenticationException("No digest auth header");
	}
        // Throws if the header is not Digest or lacks username, response, nonce or uri.
        DigestAuthResponse auth = new DigestAuthResponse(authHdr);

        // authentication is for this protected URI
        if (!requestUri.startsWith(auth.getURI())) {
            throw new AuthenticationException(failureString("Wrong URI"));
        }

        SharedPasswordUser user;
        try {
	    user = getUser(auth.getUserName());
        } catch (AuthenticationException ex) {
	    throw ex;
        }

        // compute the expected response from the user's password and the request
        String x;
        try {
	    x=MD5Digest.computeDigest(auth.getUserName(),user.getPassword(),getRealm().getName(),
                            method,auth.getURI(),auth.getNonce());
        } catch (NoSuchUserException ex) {
	    // could not get the password
	    throw new AuthenticationException(failureString("user does not exist"));
        } catch (NoSuchAlgorithmException ex) {
            // can't apply MD5 to compute the digest!
            throw new AuthenticationException(failureString("MD5 algorithm is not available"));
        }
        
        // The response is checked before the nonce, so a wrong password is reported as such even
        // when the nonce is stale.
        if (!x.equals(auth.getResponse())) {
	    if (tracer.isTracing()) {
		debug("local  = "+x);
		debug("remote = "+auth.getResponse());
	    }
	    throw new AuthenticationException(failureString("Unrecognized password"));
        }

        // Grab the nonce and check it to see if it's fresh
        NonceTableElement nte=(NonceTableElement)nonceTable.get(remoteAddr);
        
        // check the time stamp to be recent or not
        long now=System.currentTimeMillis();
        // The nonce must be the one issued to this address and under 30 minutes old. On any
        // mismatch the entry is removed, so the next challenge issues a new nonce.
        if (nte==null || now-nte.timeStamp>NONCEEXPIRATION || !nte.nonce.equals(auth.getNonce())) {
            nonceTable.remove(remoteAddr);
            throw new StaleNonceException(failureString("Invalid nonce"));
        }
        return user;
    }

    private static ServerTracer tracer = new ServerTracer("DigestAuthentication");

    private static void debug(String msg) {
        tracer.trace(msg);
    }
}
