/*
 * Stand-in for java.security.acl.Group, removed from the JDK in 14.
 * Patched into java.base (see pom.xml).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A principal standing for a set of principals, which may be groups
 * themselves.
 */
public interface Group extends Principal {

    /**
     * Adds a member. Returns false if it was a member already.
     */
    public boolean addMember(Principal user);

    /**
     * Removes a member. Returns false if it was not a member.
     */
    public boolean removeMember(Principal user);

    /**
     * True if the principal is a member of this group or of a group
     * that is a member.
     */
    public boolean isMember(Principal member);

    /**
     * The direct members of this group.
     */
    public Enumeration members();
}
