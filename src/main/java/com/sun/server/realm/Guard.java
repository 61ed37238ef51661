/*
 * Holds a realm, an authenticator and an ACL, fixed at construction; ResourceManager stores Guards
 * and hands back the one whose pattern matches a resource path.
 */
package com.sun.server.realm;

import java.security.acl.Acl;

/**
 * A Guard ties together and Authenticator with an ACL
 *
 */
public class Guard {
    private Realm realm;
    /**
     * Typed as Object, so callers must cast it to the authentication interface they expect.
     */
    private Object authn;
    private Acl acl;

    public Guard(Realm realm, Object authn, Acl acl) {
        this.realm = realm;
        this.authn = authn;
        this.acl = acl;
    }

    public Object getAuthenticator() {
        return authn;
    }

    public Acl getAcl() {
        return acl;
    }

    public Realm getRealm() {
        return realm;
    }
}
