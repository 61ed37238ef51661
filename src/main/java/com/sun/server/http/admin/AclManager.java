/*
 * Edits access control lists held by realms for the admin server: it removes whole ACLs, removes a
 * principal's entries, and adds or removes single permissions. Each edit resolves the realm's ACL
 * and the principal first, then finds the principal's positive or negative entry among the ACL's
 * entries. Changes go back through the java.security.acl owner-checked calls, using the owner
 * principal held in shared static state. The public entry points are synchronized on the class, so
 * edits never interleave.
 */
package com.sun.server.http.admin;

import com.sun.server.http.AccessConfigException;
import com.sun.server.http.HttpService;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.util.HostAclEntryImpl;
import com.sun.server.realm.util.HostImpl;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.security.acl.AclEntryImpl;
import sun.security.acl.PermissionImpl;
import sun.security.acl.PrincipalImpl;

/**
 * Every member is static, and the static aclOwner is shared by all calls.
 */
class AclManager {
    /**
     * The three PRINCIPAL_ strings are the only principalType values getPrincipal accepts;
     * "Computer" selects a host principal.
     */
    static final String PRINCIPAL_USER = "User";
    static final String PRINCIPAL_GROUP = "Group";
    static final String PRINCIPAL_HOST = "Computer";
    /**
     * Owner passed to every removeEntry and addEntry call. getAcl overwrites it with the realm's
     * default ACL owner, so the "admin" principal applies only until the first ACL is fetched.
     */
    static Principal aclOwner = new PrincipalImpl("admin");
    /**
     * Name of the configuration property group whose values are searched for references to an ACL.
     */
    private static final String ACL_PROPERTY_GROUP = "acl";
    private static final boolean debugging = false;

    /**
     * Deletes an ACL only when no resource configuration refers to it, and maps each realm failure
     * to an AccessConfigException with a readable message.
     */
    static synchronized void removeAcl (HttpService service, String realmName, String aclName)
                                            throws AccessConfigException {
        try {
            // A non-null result lists the resources that use the ACL, one per line, and that list
            // becomes the body of the refusal message.
            String resources = getProtectedResources(service, realmName, aclName);
            if (resources != null) {
                throw new AccessConfigException("ACL is used for:\n" + resources +
                                                "Remove these resource configurations first.");
            }
            Realm realm = Realm.get(realmName);
            realm.removeAcl(aclName);
        } catch (NoSuchRealmException e) {
            throw new AccessConfigException("Cannot find realm " + realmName);
        } catch (BadRealmException e) {
            throw new AccessConfigException(e.getMessage());
        } catch (NoSuchAclException e) {
            throw new AccessConfigException("Cannot find ACL " + aclName + " in realm " + realmName);
        }
    }

    /**
     * Deletes both the negative and the positive entry of one principal; if it has neither,
     * nothing changes and the result is still true.
     */
    static synchronized boolean removeAclEntries (Realm realm, String aclName,
                                               String principalType, String principalName)
                                                    throws AccessConfigException {
        Acl acl = getAcl(realm, aclName);
        Principal principal = getPrincipal(realm, principalType, principalName);

        // Both signs are looked up before anything is removed, so the adminAcl check below runs
        // against the ACL as it was.
        AclEntry negativeEntry = findAclEntry(realm, acl, principal, true);
        AclEntry positiveEntry = findAclEntry(realm, acl, principal, false);

        // For adminAcl, refuses to proceed unless at least one positive entry with a principal
        // exists. Entries of the principal being removed are not counted, so removing the only
        // positive entry fails this check.
        if (aclName.equals("adminAcl")) {
            boolean userFound = false;
            for (Enumeration e = acl.entries(); e.hasMoreElements(); ) {
                AclEntry entry = (AclEntry) e.nextElement();
                if (!entry.isNegative() && entry.getPrincipal() != null
                        && !principal.equals(entry.getPrincipal())) {
                    userFound = true;
                    break;
                }
            }
            if (!userFound) {
                throw new AccessConfigException("Cannot remove last allowed entry in adminAcl");
            }
        }

        try {
            // Either entry may be absent, so each removal is guarded separately.
            if (negativeEntry != null) {
                acl.removeEntry(getAclOwner(), negativeEntry);
            }
            if (positiveEntry != null) {
                acl.removeEntry(getAclOwner(), positiveEntry);
            }
        } catch (NotOwnerException e) {
            throw new AccessConfigException("Internal problem removing entry: ACL has the wrong owner");
        }

        return true;
    }

    /**
     * Adds one permission to the principal's entry of the given sign, creating that entry if none
     * exists. Returns the entry's own addPermission result, which in java.security.acl is false
     * when the permission was already present.
     */
    static synchronized boolean addPermission(Realm realm, String aclName,
                                              String principalType, String principalName,
                                              boolean negative,
                                              String permStr)
                                                    throws AccessConfigException {
        Acl acl = getAcl(realm, aclName);
        Principal principal = getPrincipal(realm, principalType, principalName);

        debug("addPermission >> " + principalType + "," + principalName + "," + principal.getClass());

        AclEntry entry = findAclEntry(realm, acl, principal, negative);
        if (entry == null) {
            entry = createAclEntry(realm, principal);

            // A new entry is positive by default, so a negative request must flip it before the
            // permission is added.
            if (negative) {
                entry.setNegativePermissions();
            }
        }

        debug("Add " + (negative ? "-" : "+") + permStr + " to " + entry);

        boolean result = entry.addPermission(new PermissionImpl(permStr));

        debug("Result : " + (result ? "true" : "false"));
        debug("AclOwner : " + getAclOwner() );

        try {
            // replace the stored entry with the updated one
            acl.removeEntry(getAclOwner(), entry);
            acl.addEntry(getAclOwner(), entry);
        } catch (NotOwnerException e) {
            throw new AccessConfigException("Internal problem: ACL has the wrong owner");
        } catch (java.util.NoSuchElementException e) {
            debug("Exception log " + e + ":" + e.getClass().toString());
        } catch (java.lang.ClassCastException e) {
            throw new AccessConfigException("Cannot add Computers/Hosts to the ACLs within the Servlet Manager Realm.");
        }

        debug("Acl now " + acl);

        return result;
    }

    /**
     * Mirror of addPermission: returns false without touching the ACL when the principal has no
     * entry of that sign; otherwise it returns the entry's removePermission result. The entry is
     * kept even when it is left with no permissions.
     */
    static synchronized boolean removePermission(Realm realm, String aclName,
                                                 String principalType, String principalName,
                                                 boolean negative,
                                                 String permStr)
                                                    throws AccessConfigException {
        Acl acl = getAcl(realm, aclName);
        Principal principal = getPrincipal(realm, principalType, principalName);

        AclEntry entry = findAclEntry(realm, acl, principal, negative);
        if (entry == null) {
            return false;
        }

        debug("Remove " + (negative ? "-" : "+") + permStr + " from " + entry);

        boolean result = entry.removePermission(new PermissionImpl(permStr));

        try {
            // replace the stored entry with the updated one
            acl.removeEntry(getAclOwner(), entry);
            acl.addEntry(getAclOwner(), entry);
        } catch (NotOwnerException e) {
            throw new AccessConfigException("Internal problem: ACL has the wrong owner");
        } catch (java.util.NoSuchElementException e) {
            debug("Exception log " + e + ":" + e.getClass().toString());
        } catch (java.lang.ClassCastException e) {
            throw new AccessConfigException("Cannot remove Computers/Hosts to the ACLs within the Servlet Manager Realm.");
        }

        debug("Acl now " + acl);

        return result;
    }

    static Principal getAclOwner() {
        return aclOwner;
    }

    /**
     * Users and groups must exist in the realm, and lookup failures become AccessConfigExceptions
     * that name the realm. A host principal is built from the name alone, with no lookup. Any
     * other type string is rejected.
     */
    static Principal getPrincipal(Realm realm, String principalType, String principalName)
                                        throws AccessConfigException {
        Principal principal = null;
        try {
            if (principalType.equals(PRINCIPAL_GROUP)) {
                principal = realm.getGroup(principalName);
            } else if (principalType.equals(PRINCIPAL_USER)) {
                principal = realm.getUser(principalName);
            }
            else if (principalType.equals(PRINCIPAL_HOST)) {
                principal = new HostImpl(principalName);
            } else {
                throw new AccessConfigException("Unknown principal type: " + principalType);
            }
        } catch (BadRealmException e) {
            throw new AccessConfigException(e.getMessage());
        } catch (NoSuchUserException e) {
            throw new AccessConfigException("Cannot find user  " + principalName +
                                            " in realm " + realm.getName());
        } catch (NoSuchGroupException e) {
            throw new AccessConfigException("Cannot find group " + principalName +
                                            " in realm " + realm.getName());
        }

        return principal;
    }

    /**
     * Host principals need the host-aware entry class, and all other principals get the standard
     * one. The realm argument does not affect the choice.
     */
    static AclEntry createAclEntry(Realm realm, Principal principal) {
        AclEntry entry = null;

        if (principal instanceof HostImpl) {
            entry = new HostAclEntryImpl(principal);
        } else {
            entry = new AclEntryImpl(principal);
        }
        return entry;
    }

    /**
     * Scans every property in the acl group and collects the names of those whose value contains
     * "realm:acl". For example, with realm "r" and ACL "a", a property "/docs" whose value is
     * "r:a" yields "/docs\n". Returns null instead of an empty string when nothing matches, which
     * removeAcl treats as "not in use".
     */
    static String getProtectedResources(HttpService service, String realmName, String aclName) {
        StringBuffer buffer = new StringBuffer();
        String newline = "\n";

        boolean found = false;

        Hashtable resources = service.getConfiguration().getGroupProperties(ACL_PROPERTY_GROUP);
        for (Enumeration e = resources.keys(); e.hasMoreElements(); ) {
            String resource = (String) e.nextElement();
            String value = (String) resources.get(resource);
            if (value.indexOf(realmName + ":" + aclName) != -1) {
                buffer.append(resource).append(newline);
                found = true;
            }
        }

        if (found) {
            return buffer.toString();
        }

        return null;
    }

    /**
     * Besides fetching the ACL, this refreshes the shared aclOwner from the realm, so callers must
     * call it before any getAclOwner use.
     */
    private static Acl getAcl(Realm realm, String aclName)
                                throws AccessConfigException {
        Acl acl = null;
        try {
            acl = realm.getAcl(aclName);
            aclOwner = realm.getDefaultAclOwner();
        } catch (BadRealmException e) {
            throw new AccessConfigException(e.getMessage());
        } catch (NoSuchAclException e) {
            throw new AccessConfigException("Cannot find ACL " + aclName + " in realm " + realm.getName());
        }

        return acl;
    }

    /**
     * Returns the first entry whose principal equals the given one and whose sign matches, or
     * null. The found flag is needed because entry still holds the last element examined when the
     * loop ends without a match.
     */
    private static AclEntry findAclEntry(Realm realm, Acl acl,
                                         Principal principal,
                                         boolean negative)
                                            throws AccessConfigException {
        Enumeration entries = acl.entries();
        boolean found = false;
        AclEntry entry = null;
        while (entries.hasMoreElements()) {
            entry = (AclEntry) entries.nextElement();

            if (principal.equals(entry.getPrincipal()) &&
                    negative == entry.isNegative()) {
                found = true;
                break;
            }
        }

        if (found) {
            return entry;
        }

        return null;
    }

    private static final void debug (String msg) {
    }

}
