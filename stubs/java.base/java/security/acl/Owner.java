/*
 * Stand-in for java.security.acl.Owner, removed from the JDK in 14.
 * Patched into java.base (see pom.xml).
 */
package java.security.acl;

import java.security.Principal;

/**
 * The owners of an object such as an ACL. Only an owner may change the
 * list of owners.
 */
public interface Owner {

    /**
     * Adds an owner. Returns false if it was an owner already.
     *
     * @exception NotOwnerException if the caller is not an owner.
     */
    public boolean addOwner(Principal caller, Principal owner)
	throws NotOwnerException;

    /**
     * Removes an owner. Returns false if it was not an owner.
     *
     * @exception NotOwnerException if the caller is not an owner.
     * @exception LastOwnerException if it is the last owner.
     */
    public boolean deleteOwner(Principal caller, Principal owner)
	throws NotOwnerException, LastOwnerException;

    /**
     * True if the principal is an owner.
     */
    public boolean isOwner(Principal owner);
}
