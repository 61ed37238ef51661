package com.sun.server.realm.certificate;

import com.sun.server.realm.BadAclException;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.util.FileAcl;
import com.sun.server.util.Cache;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.Enumeration;

/**
 * Maintains ACL instances for a given certificateRealm.
 */
class CertificateAclInfo
{
    // realm whose directory holds the ACL files
    private Realm realm;
    /**
     * This cache maps ACL names to loaded ACL instances and also serves as the lock for every
     * cache update in this class.
     */
    private Cache aclCache;

    /**
     * Creates the ACL cache for the given realm.
     */
    public CertificateAclInfo(Realm realm) {
        // 19 is the capacity passed to Cache.
        aclCache = new Cache(19);
        this.realm = realm;
    }

    // the ACL filename used to store the administrative ACL
    static private final String adminAclName = "adminAcl";

    /**
     * Return the administrative ACL
     */
    public Acl getAcl()
	throws BadRealmException {

        try {
            // Failures other than BadRealmException, including NoSuchAclException, are reported to
            // callers as BadRealmException.
            return getAcl(adminAclName);
        } catch (Exception e) {
            String message = "Cannot find administrative ACL for realm " +
                this;
            Realm.logError(e, message);
            if (e instanceof BadRealmException) {
                throw ((BadRealmException)e);
            } else {
                throw new BadRealmException(message);
            }
        }
    }

    /**
     * Returns an enumeration of names of ACLs configured in this realm.
     */
    public Enumeration getAclNames()
        throws BadRealmException {

        try {
            return FileAcl.list(realm.getRealmDir());
        } catch (IOException ie) {
            String message = "Cannot list ACLs in " + realm.getRealmDir()
                + " realm";
            Realm.logError(ie, message);
            throw new BadRealmException(message);
        }
    }

    /**
     * Returns an ACL instance for an ACL in this realm.
     */
    public Acl getAcl(String name)
	throws NoSuchAclException, BadRealmException {

        try {
            // The load runs while the cache is locked, so concurrent callers for the same name
            // share one instance instead of loading the file twice.
            synchronized (aclCache) {
                // lock on the cache to make routine multi-thread safe
                Acl acl = (Acl)aclCache.get(name);
                if (acl == null) {
                    acl = CertificateAcl.loadAcl(name, realm,
                                          realm.getDefaultAclOwner());
                    aclCache.put(name, acl);
                }
                return acl;
            }
        } catch (IOException ioe) {
            Realm.logError(ioe, "Cannot get ACL " + name + ": "
                + ioe.getMessage());
            throw new NoSuchAclException(name);
        }
    }

    /**
     * Create a new ACL in this realm.
     */
    public Acl makeAcl(String name, Principal owner)
        throws BadRealmException {

        try {
            // lock on the cache while it is updated
            synchronized (aclCache) {
                // buildAcl fails if the file exists, so an ACL name cannot be created twice, even
                // if it is not cached.
                Acl acl = CertificateAcl.buildAcl(name, realm, owner);
                aclCache.put(name, acl);
                return acl;
            }
        } catch (IOException ioe) {
            String message = "Cannot create ACL " + name + ": "
                + ioe.getMessage();
            Realm.logError(ioe, message);
            throw new BadRealmException(message);
        }
    }

    /**
     * Removes the ACL described by the specified name.
     */
    public void deleteAcl(String name)
        throws NoSuchAclException, BadRealmException {

        try {
            // lock on the cache while it is updated
            synchronized (aclCache) {
                // Java monitors are reentrant, so calling getAcl while already holding the cache
                // lock is allowed. It also loads the ACL into the cache if it was not there.
                Acl acl = getAcl(name);
                if (!(acl instanceof CertificateAcl)) {
                    throw new BadAclException("unrecognized ACL type");
                }
                ((CertificateAcl)acl).delete(realm.getDefaultAclOwner());
                // The cache entry is removed only after the file delete succeeds. If the delete
                // throws, the ACL stays cached.
                aclCache.remove(name);
            }
        } catch (IOException ioe) {
            String message = "Cannot delete ACL " + name + ": "
                + ioe.getMessage();
            Realm.logError(ioe, message);
            throw new BadRealmException(message);
        }
    }
}
