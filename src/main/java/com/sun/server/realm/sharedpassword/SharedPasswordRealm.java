package com.sun.server.realm.sharedpassword;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.sun.server.realm.util.FileAclInfo;
import com.sun.server.realm.util.FileGroupInfo;

import java.io.File;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The Shared Password Realm is the simplest example of a Realm
 * class that authenticates users based on their explicitly 
 * stored passphrases.
 *
 * @see		com.sun.server.realm.Realm
 */
public final
class SharedPasswordRealm extends Realm {

    // used to reject reinitialization attempts 
    private boolean		initted = false;

    // who is in this realm? 
    private FilePassword	passwords;

    // what permissions do they have? 
    private FileAclInfo		aclInfo = new FileAclInfo(this);

    // groups of users in this realm
    private FileGroupInfo	groupInfo = new FileGroupInfo(this);

    // name of file containing passwords/user list in a realm;
    // it's in the realm's directory
    private static String passwordFileName = "keyfile";


//
// policy (Acl) databases
//

    // access control lists -- owned by a user, who has all access.

    public java.security.acl.Acl getAcl()
    throws BadRealmException
	{ return aclInfo.getAcl(); }

    /**
     * Policies (Acls) are keyed by resource ID strings.
     * An enumeration of these IDs is useful for iterating
     * across all of a domain's ACLs.
     */
    public Enumeration getAclNames()
    throws BadRealmException
	{ return aclInfo.getAclNames(); }

    /**
     * Returns the Acl with the given resource ID.
     */
    public java.security.acl.Acl getAcl(String id)
    throws NoSuchAclException, BadRealmException
	{ return aclInfo.getAcl(id); }

    /**
     * The Acl is kept by aclInfo, which this realm owns.
     */
    public java.security.acl.Acl addAcl(String id, Principal owner)
    throws BadRealmException
	{ return aclInfo.makeAcl(id, owner); }

    public void removeAcl(String id)
    throws NoSuchAclException, BadRealmException
	{ aclInfo.deleteAcl(id); }


//
// groups within this realm
//

    public Enumeration getGroupNames() throws BadRealmException {
	return groupInfo.getGroupNames();
    }
    public Group getGroup(String name)
		throws BadRealmException, NoSuchGroupException {
	return groupInfo.getGroup(name);
    }
    public Group addGroup(String name)
		throws BadRealmException, InUseException {
	return groupInfo.makeGroup(name);
    }
    public boolean removeGroup(String name)
		throws BadRealmException, NoSuchGroupException, InUseException {
	return groupInfo.deleteGroup(name);
    }

//
// initialization support
//

    /**
     * Initializes the realm and loads its password file;
     * may only be called once.
     */
    public synchronized void init(Properties props)
    throws BadRealmException, NoSuchRealmException {
	// The flag is set before super.init(), so a failed init can't be retried on the same object.
	if (initted)
	    throw new IllegalArgumentException("already initialized");
	initted = true;

	super.init(props);
	// passwords stays null until init() succeeds; the user methods below all dereference it.
	passwords = new FilePassword(
	    getRealmDir().getPath() + File.separatorChar + passwordFileName
	);
    }

    /**
     * Existing users - and passwords - can be enumerated.
     */
    public Enumeration getUserNames()
	{ return passwords.users(); }

    /**
     * A user object can be retrieved directly, if its name is known.
     */
    public User getUser(String name) 
    throws NoSuchUserException {

	// verify existence; convert spaces
	name = name.replace(' ', '_');
	// Spaces become underscores, so "a b" and "a_b" name the same user.
	if (passwords.getPasswd(name) != null)
	    return new SharedPasswordUser(this, passwords, name);
	throw new NoSuchUserException(name);
    }

    /**
     * Creates a user with the given passphrase.
     *	-- Prevents confusing name collisions between users and groups.
     */
    public void createUser(String name, String passphrase)
    throws InUseException, BadRealmException {
	// Holding the FilePassword lock makes the user and group checks plus the add one step with
	// respect to deleteUser and other createUser calls.
	synchronized (passwords) {
	    try {
		// Succeeds only if the name is taken; the expected NoSuchUserException falls through.
		getUser(name);
		throw new InUseException(
		    "There is already a user named \"" + name + "\""
		);
	    } catch (NoSuchUserException e) {
	    }
	    try {
		// The group lookup uses the name as given, with spaces not converted.
		getGroup(name);
		throw new InUseException(
		    "There is a group with the same name, \""
					+ name + "\""
		);
	    } catch (NoSuchGroupException e) {
	    }

	    // The stored name must be converted the same way getUser() does, or the new user could
	    // never be found.
	    passwords.setPasswd(name.replace(' ', '_'), passphrase);
	}
    }

    /**
     * Changes the password of an existing user.
     */
    public void changePassword(String name, String newPasswd) 
    throws NoSuchUserException, BadRealmException {
	// Called only for its NoSuchUserException when the user is absent.
	getUser(name);
	passwords.setPasswd(name.replace(' ', '_'), newPasswd);
    }

    /**
     * Deletes a user that isn't referenced by any policy.
     */
    public void deleteUser(String name) 
    throws NoSuchUserException, BadRealmException, InUseException {
	synchronized(passwords) {
	    // The policy check and the removal run under the same lock as createUser.
	    verifyNotInPolicies(getUser(name));
	    passwords.setPasswd(name.replace(' ', '_'), null);
	}
    }

    /**
     * Default owner of Acls.
     */
    public Principal getDefaultAclOwner() 
    throws BadRealmException {
	try {
	    // This realm needs a user named "admin" to own Acls by default.
	    return getUser("admin");
	} catch (NoSuchUserException e) {
	    String msg = "Can't find 'admin' user in realm " + getName();
	    logError(msg);
	    throw new BadRealmException(msg);
	}
    }
}
