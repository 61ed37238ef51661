/*
 * A realm backed by the operating system's user accounts through a native library, with ACLs
 * handed to a FileAclInfo bound to this realm. init must run first: it calls the parent init, then
 * loads the "server" library and turns a link failure into NoSuchRealmException. User lookup and
 * listing go to NTUser and NTUserEnumeration, whose native methods need that library. Groups are
 * reported as empty and can't be created, and user deletion is refused.
 */
package com.sun.server.realm.nt;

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

public final class NTRealm extends Realm {

    /**
     * FileAclInfo receives this realm, and each ACL method below forwards to it unchanged, so ACL
     * storage and its errors come from that class.
     */
    private FileAclInfo aclInfo = new FileAclInfo(this);

    public Acl getAcl () throws BadRealmException {
        return aclInfo.getAcl();
    }

    public
    Enumeration getAclNames ()
    throws BadRealmException
    {
        return aclInfo.getAclNames();
    }

    public Acl getAcl (String aclName)
    throws NoSuchAclException, BadRealmException
    {
        return aclInfo.getAcl(aclName);
    }

    public Acl addAcl (String aclName, Principal owner)
    throws BadRealmException
    {
        return aclInfo.makeAcl(aclName, owner);
    }

    public void removeAcl (String aclName)
    throws NoSuchAclException, BadRealmException
    {
        aclInfo.deleteAcl(aclName);
    }

    /**
     * Initializes the realm and loads the native support library.
     *
     * @param props Initial security specific properties
     */
    protected void init (Properties props)
    throws NoSuchRealmException, BadRealmException
    {
	super.init(props);
	try {
	    // Loading the library makes the native methods of NTUser and NTUserEnumeration callable;
	    // without it their first call fails with UnsatisfiedLinkError.
	    System.loadLibrary("server");
	} catch (UnsatisfiedLinkError e) {
	    // A missing library is reported as an absent realm instead of an Error escaping init.
	    throw new NoSuchRealmException(
		"No NT realm support");
	}
    }

    public Enumeration getUserNames ()
    {
	// Each call builds a new enumeration, which runs its own native setup before fetching names.
	return NTUser.list();
    }

    public User getUser (String name)
    throws NoSuchUserException
    {
	// The constructor fills the user from the native lookup and throws NoSuchUserException when no
	// home directory comes back, so a returned user exists.
	return new NTUser(this, name);
    }

    public void deleteUser (String name)
    throws com.sun.server.realm.InUseException
    {
	// Deletion is refused for every name; accounts are managed outside this realm.
	throw new InUseException("Delete NT users using native tools");
    }

    public Principal getDefaultAclOwner () throws BadRealmException
    {
	try {
	    // The Administrator account is the default owner for new ACLs; if it is absent the error
	    // is logged and turned into BadRealmException.
	    return getUser("Administrator");
	} catch (NoSuchUserException e) {
	    String err = "Can't find 'Administrator' user in realm ";
	    err += getName();
	    Realm.logError(err);
	    throw new BadRealmException(err);
	}
    }

    public Enumeration getGroupNames ()
    throws BadRealmException
    {
	// Groups aren't read from the system, so this list is always empty.
	return new GroupEnum();
    }

    public Group getGroup (String groupName)
    throws BadRealmException, NoSuchGroupException
    {
	// With no group support, every group name is unknown.
	throw new NoSuchGroupException(groupName);
    }

    public Group addGroup (String groupName)
    throws BadRealmException, InUseException
    {
	// Thrown unchecked rather than as the declared InUseException.
	throw new IllegalArgumentException("Creating NT groups is not supported");
    }

    public boolean removeGroup (String groupName)
    throws BadRealmException, NoSuchGroupException, InUseException
    {
	throw new NoSuchGroupException(groupName);
    }


    /**
     * Callers that skip hasMoreElements get null rather than NoSuchElementException.
     */
    class GroupEnum implements Enumeration {

	/** always false */
	public boolean hasMoreElements () { return false; }

	/** always null */
	public Object nextElement () { return null; }
    }
}
