package com.sun.server.realm.util;

import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

import java.util.Enumeration;

import sun.security.acl.PrincipalImpl;

/**
 * A user principal standing for all users of a realm.
 *
 * @see User
 * @see sun.security.acl.AclEntryImpl
 */
class AllUsers extends PrincipalImpl implements User
{
    /**
     * Construct an AllUsers entry.
     */
    public AllUsers(Realm realm, String name) {
        super(name);
	this.realm = realm;
    }

    public Realm getRealm()
    {
	return realm;
    }

    /**
     * This principal carries no attributes, and both attribute methods return null rather than an
     * empty result, so callers must check for null.
     */
    public Object getAttribute(String id)
    {
	return null;
    }

    public Enumeration getAttributeNames()
    {
	return null;
    }

    public boolean isAuthenticationEnabled()
    {
	return true;
    }

    private Realm realm;
}
