/*
 * Authenticates an HTTP request by the Basic scheme: the Authorization value is split into scheme
 * and Base64 token, decoded to name:password, and checked against the user the realm returns.
 * Every failure path calls sendError, which sets the Basic challenge and a 401 status, before
 * throwing AuthenticationException, so the caller only has to propagate the exception.
 */
package com.sun.server.http.security;

import com.sun.server.realm.AuthenticationException;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoAuthenticationException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.PassphraseAuth;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.sun.server.util.BASE64Decoder;

import java.io.IOException;
import java.security.Principal;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BasicAuthentication extends HttpAuthenticator {

    public BasicAuthentication(Realm realm) {
	super(realm, "Basic");
    }

    /**
     * One decoder per authenticator, shared by every request it handles; decodeBuffer calls are
     * serialized on it below.
     */
    private BASE64Decoder decoder = new BASE64Decoder();

    public Principal getAuthenticatedPrincipal(HttpServletRequest req,
					       HttpServletResponse resp)
	throws AuthenticationException, IOException {

	String authHdr = getAuthHeader(req, resp);

        StringTokenizer stringTokenizer = new StringTokenizer(authHdr);
        //
        // Authentication info
        //
        String scheme,encoded,decoded;
        try {
            scheme = stringTokenizer.nextToken();
            if (!scheme.equals("Basic")) {
                sendError(req, resp);
                throw new AuthenticationException(failureString("Wrong scheme: "+scheme));
            }

            encoded = stringTokenizer.nextToken();
            byte[] decodedData;
	    synchronized (decoder) {
		decodedData = decoder.decodeBuffer(encoded);
	    }

            // Bytes map one to one onto chars through ISO-8859-1, so no decoded byte is rejected.
            decoded = new String(decodedData, "8859_1");
        } catch (AuthenticationException e) {
            // Passes the wrong-scheme failure on unchanged, so the catch below neither wraps it
            // nor sends a second error.
            throw e;
        } catch (Exception e) {
            // Covers a header with fewer than two tokens, a decoding failure and an unsupported
            // charset.
            sendError(req, resp);
            throw new AuthenticationException(failureString("Failure while decoding"));
        }
        
        //
        // Name and password
        //
        String name=null,password=null;
        stringTokenizer = new StringTokenizer(decoded,":");
        if (stringTokenizer.hasMoreTokens())
            name = stringTokenizer.nextToken();
        if (stringTokenizer.hasMoreTokens())
            password = stringTokenizer.nextToken("").substring(1);
        if (name!=null && password!=null) {
            User user=null;
            try {
                user = getRealm().getUser(name);
                // Only users implementing PassphraseAuth can be checked against a clear-text
                // password; any other user type is refused.
                if (user instanceof PassphraseAuth) {
                    if (((PassphraseAuth)user).authenticate(password)) {
                        return user;
                    } else {
                        sendError(req, resp);
                        throw new AuthenticationException(failureString("Wrong password"));
                    }
                } else {
                    sendError(req, resp);
                    throw new AuthenticationException(failureString("Account doesn't support basic authentication"));
                }
            } catch (NoAuthenticationException ex) {
                sendError(req, resp);
                throw new AuthenticationException(failureString("authentication disabled"));
            } catch (AuthenticationException ex) {
                // Rethrows the failures raised above, whose error response has already been sent.
                throw ex;
            } catch (NoSuchUserException ex) {
                sendError(req, resp);
                throw new AuthenticationException(failureString("No such user"));
            } catch (BadRealmException ex) {
                sendError(req, resp);
                throw new AuthenticationException(failureString("Bad realm"));
            }
        } else {
            sendError(req, resp);
            throw new AuthenticationException(failureString("Missing user or password"));
        }
    }

    /**
     * Sends the 401 error back to the client and
     * sets the "WWW-Authenticate" header to "Basic realm="<getRealm()>""
     */
    protected void sendError(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setHeader("WWW-Authenticate", "Basic realm=\""+getRealm()+'"');
        resp.sendError(resp.SC_UNAUTHORIZED);
    }
}
