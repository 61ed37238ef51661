package com.sun.server.realm.sharedpassword;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.PassphraseAuth;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

import java.util.Enumeration;

import sun.security.acl.PrincipalImpl;

/**
 * This class represents an User known by a SharedPasswordRealm.
 * The user object only enforces identity.
 */
public final
class SharedPasswordUser extends PrincipalImpl
    implements User, PassphraseAuth {

    private FilePassword	file;
    private Realm		realm;

    /**
     * Package-private; the realm builds users only after checking the name exists.
     */
    SharedPasswordUser (Realm r, FilePassword f, String n) {
	super(n);
	this.realm = r;
	this.file = f;
    }

    //
    // Methods for set/getting password fields.
    // This is made trivial by FilePassword class.
    //
    public boolean authenticate(String passwd)
    throws NoSuchUserException
	{ return passwd.equals(file.getPasswd(getName())); }

    public Realm getRealm() { return realm; }

    public String getPassword() throws NoSuchUserException 
	{ return file.getPasswd(getName()); }
    public void setPassword(String s) throws BadRealmException
	{ file.setPasswd(getName(), s); }

    // no other attributes are maintained 
    public Object getAttribute(String name) {
	// Returns null, and getAttributeNames returns null rather than an empty enumeration.
	return null;
    }
    public Enumeration getAttributeNames()
	{ return null; }

    // authentication is only via passphrases 
    public boolean isAuthenticationEnabled() { return true; }

    // just delete their password to delete the user
    public void delete() throws BadRealmException {
	// Same as setPasswd with null: the entry is removed and the file rewritten.
	file.setPasswd(getName(), null);
    }
}
