package com.sun.server.realm.unix;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.PassphraseAuth;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

import java.util.Enumeration;

import sun.security.acl.PrincipalImpl;

/**
 * Simple user object for a UNIXRealm, using crypt() to authenticate.
 */
final
class UNIXUser extends PrincipalImpl implements User, PassphraseAuth {

    private String		homedir;
    private String		passwd;

    private Realm		realm;

    /**
     * This only constructs UNIX users based on existing users names.
     */
    UNIXUser(Realm domain, String name)
    throws NoSuchUserException {
	super(name);
	realm = domain;
	loadFromPasswd(); 
	// Both fields must be filled by the native lookup, or the user is treated as nonexistent.
	if (homedir == null || passwd == null)
	    throw new NoSuchUserException("UNIX user " + name);
    }

    /**
     * Fills in homedir and passwd from the system's password database.
     */
    private native void loadFromPasswd();

    //
    // Normal security calls.
    //
    public boolean authenticate(String passwd)
    throws NoSuchUserException {
	// Any code from checkCrypt other than 0 or 1 means the account is gone.
	switch (checkCrypt(passwd)) {
	case 0:	return false; // bad passwd
	case 1: return true; // good passwd
	}
	throw new NoSuchUserException(getName());
    }

    // checkCrypt:
    // 0 == bad passwd
    // 1 == matches
    // anything else == no such user
    private native int checkCrypt(String passwd);

    public Realm getRealm() { return realm; }

    public Object getAttribute(String name) {
	// "home" is the only attribute, matched ignoring case.
	if ("home".equalsIgnoreCase(name))
	    return homedir;
	return null;
    }
    public Enumeration getAttributeNames() { return null; }

    private static final String legalPasswdChars =
	"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./";

    /**
     * Verify that the user has a crypted password.
     */
    public boolean isAuthenticationEnabled() {
	// Requires a 13-character crypt string; only its first 12 characters are checked against the
	// set.
	if (passwd == null || passwd.length() != 13)
	    return false;
	for (int i = 0; i < 12; i++)
	    if (legalPasswdChars.indexOf(passwd.charAt(i)) < 0)
		return false;
	return true;
    }

    /**
     * Can't delete UNIX users from here.
     */
    public void delete() throws BadRealmException {
	throw new IllegalArgumentException("can't delete any user accounts");
    }

    /**
     * Returns an enumeration of the system's user names.
     */
    static Enumeration list() {
	return new UNIXUserEnumeration();
    }

}
