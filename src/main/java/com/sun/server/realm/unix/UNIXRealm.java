package com.sun.server.realm.unix;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.sun.server.realm.util.FileAclInfo;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A UNIX realm, whose users are the system's accounts, read
 * through native code.  Users and groups can't be created or
 * deleted here, since that must be done at the operating system level.
 *
 * @see		com.sun.server.realm.Realm
 */
public final
class UNIXRealm extends Realm {

    /**
     * Storage for this realm's policies.
     */
    private FileAclInfo		aclInfo = new FileAclInfo(this);

//
// policy (Acl) databases
//

    // access control lists -- owned by a user, who has all access.

    public Acl getAcl()
    throws BadRealmException
	{ return aclInfo.getAcl(); }

    public Enumeration getAclNames()
    throws BadRealmException
	{ return aclInfo.getAclNames(); }

    public Acl getAcl(String id)
    throws NoSuchAclException, BadRealmException
	{ return aclInfo.getAcl(id); }

    public Acl addAcl(String id, Principal owner)
    throws BadRealmException
	{ return aclInfo.makeAcl(id, owner); }

    public void removeAcl(String id)
    throws NoSuchAclException, BadRealmException
	{ aclInfo.deleteAcl(id); }


//
// initialization support
//

    protected void init(Properties props) 
    throws NoSuchRealmException, BadRealmException {
	// The realm setup runs first; the native library is loaded only afterwards.
	super.init(props);

	// make sure the native hooks are available
	try {
	    System.loadLibrary("server");
	} catch (UnsatisfiedLinkError e) {
	    // A missing native library means the realm is unavailable, not broken.
	    throw new NoSuchRealmException("No UNIX realm support");
	}
    }

    /**
     * Users are listed and authenticated through native calls.
     */
    public Enumeration getUserNames()
	{ return UNIXUser.list(); }
    public User getUser(String name) throws NoSuchUserException
	{ return new UNIXUser(this, name); }

    public void deleteUser(String name) throws InUseException {
	// Always throws; accounts are managed by the operating system.
	throw new InUseException("Delete UNIX users using native tools");
    }

    /**
     * Default owner of Acls.
     */
    public Principal getDefaultAclOwner() throws BadRealmException {
	try {
	    // "root" is the default Acl owner, and a system without it is treated as a bad realm.
	    return getUser("root");
	} catch (NoSuchUserException e) {
	    String msg = "Can't find 'root' user in realm " + getName();
	    logError(msg);
	    throw new BadRealmException(msg);
	}
    }

    //
    // Methods for managing groups.
    //

    /*
     * Empty enumeration; system groups aren't listed.
     */
    class GroupEnum implements Enumeration {
	public boolean hasMoreElements() { return false; }
	/**
	 * Returns null instead of throwing, since there are never any elements.
	 */
	public Object nextElement() { return null; }
    }

    public Enumeration getGroupNames()
    throws BadRealmException
	{ return new GroupEnum(); }

    public Group getGroup(String name)
	throws BadRealmException, NoSuchGroupException {
	// System groups are never visible here, so every lookup fails.
	throw new NoSuchGroupException(name);
    }
    public Group addGroup(String name)
		throws BadRealmException, InUseException {
	// Always throws IllegalArgumentException, not InUseException.
	throw new IllegalArgumentException("Creating UNIX groups is not supported");
    }
    public boolean removeGroup(String name)
		throws BadRealmException, NoSuchGroupException, InUseException {
	// Nothing can be removed, since no group is ever found.
	throw new NoSuchGroupException(name);
    }
}
