/*
 * Stand-in for java.security.acl.AclEntry, removed from the JDK in 14.
 * Patched into java.base (see pom.xml).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * One entry of an ACL: a principal and the permissions granted to it, or
 * denied to it when the entry is negative.
 */
public interface AclEntry extends Cloneable {

    /**
     * Unlike the JDK's, declares no checkPermission or clone.
     */
    public Principal getPrincipal();

    /**
     * Makes the entry deny its permissions instead of granting them.
     */
    public void setNegativePermissions();

    public boolean isNegative();

    /**
     * Adds a permission. Returns false if it was present already.
     */
    public boolean addPermission(Permission permission);

    /**
     * Removes a permission. Returns false if it was not present.
     */
    public boolean removePermission(Permission permission);

    /**
     * The permissions of this entry.
     */
    public Enumeration permissions();

    public String toString();
}
