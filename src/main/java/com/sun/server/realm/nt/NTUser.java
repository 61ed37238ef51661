package com.sun.server.realm.nt;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.PassphraseAuth;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

import java.util.Enumeration;

import sun.security.acl.PrincipalImpl;

final class NTUser extends PrincipalImpl implements User, PassphraseAuth
{
    // descriptive information about the user
    private String		homedir;
    private String		passwd;
    private Realm		realm;

    NTUser(Realm realm, String name) throws NoSuchUserException
        { super(name);
	  this.realm = realm;
	  loadFromPasswd();
	  // A null homedir after the native load is taken to mean the account doesn't exist.
	  if (homedir == null)
	    throw new NoSuchUserException(
		"NT user " + name);
      }

    private native void loadFromPasswd();



    /* inherit super.getName() */



    /**
     * Authenticate a user's password.
     *
     * @param password Password input provided by a remote client.
     * @exception NoSuchUserException If the native check reports an error.
     */
    public boolean authenticate (String password)
    throws NoSuchUserException
    {
	// checkCrypt returns 1 on a match and 0 on a mismatch; any other value is reported as
	// NoSuchUserException.
	switch (checkCrypt(password)) {
	case 1:
	    return true;
	case 0:
	    return false;
	default:
	    throw new NoSuchUserException(getName());
	}
    }

    private native int checkCrypt (String password);

    /**
     * Returns the realm defining this user.
     */
    public Realm getRealm ()
    {
	return realm;
    }

    /**
     * Only the "home" attribute is supported.
     */
    public Object getAttribute (String name)
    {
	// Matched case-insensitively; "home" is the only name recognised.
	if ("home".equalsIgnoreCase(name))
	    return homedir;
	return null;
    }

    /** Not a particularly useful routine */
    public Enumeration getAttributeNames ()
    {
	return null;
    }


    public boolean isAuthenticationEnabled ()
	{ return true; }
    
    public void delete ()
    throws com.sun.server.realm.BadRealmException
    {
	throw new IllegalArgumentException(
	    "can't delete any user accounts");
    }





    static Enumeration list ()
    {
	// Each call starts a fresh native scan.
	return new NTUserEnumeration();
    }
}

// vim: tabstop=8 shiftwidth=4
