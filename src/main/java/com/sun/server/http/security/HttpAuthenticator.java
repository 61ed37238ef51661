/*
 * Base for HTTP authentication schemes: each instance binds one realm to a scheme name. Subclasses
 * decide how credentials become a Principal and what error response to send. Shared helpers read
 * the Authorization header and build failure messages.
 */
package com.sun.server.http.security;

import com.sun.server.realm.AuthenticationException;
import com.sun.server.realm.Realm;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract authenticator. All authentication schemes should
 * subclass it.
 */
public abstract class HttpAuthenticator {

    private Realm realm;
    private String scheme;

    protected HttpAuthenticator(Realm r, String s) {
	realm = r;
	scheme = s;
    }

    public final String getScheme() {
        return scheme;
    }

    public final Realm getRealm() {
        return realm;
    }

    /**
     * Returns the requested principal if the authentication was successful. 
     */
    public abstract Principal getAuthenticatedPrincipal(HttpServletRequest req,
	HttpServletResponse res) throws AuthenticationException, IOException;

    /**
     * Writes the scheme-specific rejection to the response. getAuthHeader calls it before
     * throwing, so the client gets an answer even though the caller only sees the exception.
     */
    protected abstract void sendError(HttpServletRequest req,
	HttpServletResponse res) throws IOException;

    /**
     * Appends the scheme and realm name, so "Invalid user" becomes "Invalid user. Scheme: SSL,
     * realm: certs".
     */
    protected String failureString(String s) {
	StringBuffer buf = new StringBuffer();
	buf.append(s);
	buf.append(". Scheme: ");
	buf.append(getScheme());
	buf.append(", realm: ");
	buf.append(realm.getName());
	return buf.toString();
    }

    protected String getAuthHeader(HttpServletRequest req,
	HttpServletResponse res) throws AuthenticationException, IOException {

	String cred = req.getHeader("Authorization");
	if (cred == null) {
	    sendError(req, res);
	    throw new AuthenticationException(
		failureString("Authorization header required"));
	}
	return cred;
    }
}
