/*
 * Stand-in for java.security.acl.Acl, removed from the JDK in 14.
 * Patched into java.base (see pom.xml).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * An access control list: a named list of entries, each granting or
 * denying permissions to one principal. Only an owner may change it.
 */
public interface Acl extends Owner {

    /**
     * Names the ACL.
     *
     * @exception NotOwnerException if the caller is not an owner.
     */
    public void setName(Principal caller, String name)
	throws NotOwnerException;

    public String getName();

    /**
     * Adds an entry. Returns false if an entry of the same sign for the
     * same principal is present already.
     *
     * @exception NotOwnerException if the caller is not an owner.
     */
    public boolean addEntry(Principal caller, AclEntry entry)
	throws NotOwnerException;

    /**
     * Removes an entry. Returns false if it was not in the ACL.
     *
     * @exception NotOwnerException if the caller is not an owner.
     */
    public boolean removeEntry(Principal caller, AclEntry entry)
	throws NotOwnerException;

    /**
     * The permissions the ACL grants to a principal, individual entries
     * and those of the groups it belongs to taken together.
     */
    public Enumeration getPermissions(Principal user);

    /**
     * The entries of the ACL.
     */
    public Enumeration entries();

    /**
     * True if the ACL grants the permission to the principal.
     */
    public boolean checkPermission(Principal principal, Permission permission);

    public String toString();
}
