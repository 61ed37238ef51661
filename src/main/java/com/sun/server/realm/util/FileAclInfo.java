package com.sun.server.realm.util;

import com.sun.server.realm.BadAclException;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.BadRealmIOException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.Realm;
import com.sun.server.util.Cache;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.Enumeration;

/**
 * <p>This class implements general access control list methods using files.
 *
 * @see FileAcl
 */
public
class FileAclInfo
{
    public FileAclInfo (Realm r)
	{ realm = r; }

    /**
     * Returns the administrative ACL for this realm.
     *
     * @exception BadRealmException if the ACL is missing or corrupt.
     */
    public Acl getAcl() throws BadRealmException
    {
	try {
	    // The administrative ACL is the one named "adminAcl", stored as adminAcl.acl in the realm
	    // directory. A BadRealmException passes through unchanged; any other failure is logged and
	    // wrapped.
	    return getAcl (adminAclName);
	} catch (Exception e) {
	    String	mesg;

	    mesg = "Cannot find administrative ACL for realm " + this;
	    Realm.logError(e, mesg);
	    if (e instanceof BadRealmException)
		throw (BadRealmException) e;
	    throw new BadRealmException(mesg);
	}
    }

    /**
     * Returns the names of existing ACLs.
     *
     * @exception BadRealmIOException on I/O errors.
     */
    public Enumeration getAclNames()
    throws BadRealmException
    {
	try {
	    return FileAcl.list (realm.getRealmDir ());
	} catch (IOException e) {
	    String mesg = "Cannot list ACLs in " + realm.getRealmDir()
		+ " realm";

	    Realm.logError(e, mesg);
	    throw new BadRealmIOException(e, mesg);
	}
    }

    /**
     * Return the ACL with a given name, shared by this realm.
     *
     * @param name the name of the ACL being returned.
     *
     * @exception NoSuchAclException if the specified ACL does not exist
     *    or cannot be read.
     * @exception BadRealmException if the ACL file has syntax errors.
     */
    public Acl getAcl(String name)
    throws NoSuchAclException, BadRealmException {
	try {
	    Acl acl;

	    // The lookup and the load share one lock, so concurrent first requests for a name load the
	    // file only once. Failed loads are never cached.
	    synchronized (aclCache) {
		if ((acl = (Acl) aclCache.get(name)) == null) {
		    acl = FileAcl.load(name, realm, realm.getDefaultAclOwner());
		    aclCache.put(name, acl);
		}
	    }
	    return acl;
	} catch (IOException e) {
	    Realm.logError(e, "Cannot get ACL " + name + ": " + e.getMessage());
	    throw new NoSuchAclException(name);
	}
    }

    /**
     * Creates an empty ACL with a specified name.
     *
     * @param name the name of the ACL being created. 
     *
     * @exception BadRealmIOException if the ACL file cannot be created.
     * @exception BadRealmException if the ACL file has unrecoverable or syntax
     * errors.
     */
    public Acl makeAcl(String name, Principal owner) throws BadRealmException {
	try {
	    FileAcl acl;

	    synchronized (aclCache) {
		// build throws if the file already exists, so an existing cached ACL is replaced only
		// after a fresh file has been created.
		acl = FileAcl.build(name, realm, owner);
		aclCache.put(name, acl);
	    }
	    return acl;
	} catch (IOException e) {
	    String	mesg;

	    mesg = "Cannot create ACL " + name + ": " + e.getMessage();
	    Realm.logError(e, mesg);
	    throw new BadRealmIOException(e, mesg);
	}
    }

    /**
     * Deletes an ACL with a specified name.
     *
     * @param name the name of the ACL being deleted. 
     *
     * @exception NoSuchAclException if the ACL does not exist.
     * @exception BadRealmIOException if the ACL file cannot be deleted.
     * @exception BadRealmException if the ACL file has unrecoverable or syntax
     * errors.
     */
    public void deleteAcl(String name) throws NoSuchAclException,
    BadRealmException {
	try {
	    synchronized (aclCache) {
		// The cache entry is dropped only after the ACL and its file have been deleted. If
		// deletion throws, the cached ACL stays.
		Acl acl = getAcl (name);

		if (!(acl instanceof FileAcl))
		    throw new BadAclException("unrecognized ACL type");
		((FileAcl)acl).delete(realm.getDefaultAclOwner());
		aclCache.remove(name);
	    }
	} catch (IOException e) {
            String      mesg;

            mesg = "Cannot delete ACL " + name + ": " + e.getMessage();
            Realm.logError(e, mesg);
            throw new BadRealmIOException(e, mesg);
        }
    }

    private Cache	aclCache = new Cache (19);

    private Realm realm;
    private static final String adminAclName = "adminAcl";
}
