package com.sun.server.realm;

import java.security.Principal;
import java.util.Enumeration;

/**
 * Interface implemented by users (i.e., authenticating principals).
 *
 */
public interface User extends Principal {

    /** The user's realm */
    public Realm getRealm();
 
    /** Get named authn attribute */
    public Object getAttribute(String key);

    /** Get authn attribute names */
    public Enumeration getAttributeNames();

    /**
     * Has authentication been reversibly disabled for this user?
     * Users can temporarily be unable to authenticate.
     *
     */
    public boolean isAuthenticationEnabled();
}
