/*
 * Stand-in for sun.security.acl.GroupImpl, removed from the JDK in 14.
 */
package sun.security.acl;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A named group of principals. Members may be groups; membership is
 * looked for through them, each group visited once.
 */
public class GroupImpl implements Group {

    private String group;
    private Vector members = new Vector();

    public GroupImpl(String group) {
	this.group = group;
    }

    /**
     * A member named as this group is added here; the JDK's GroupImpl threw
     * IllegalArgumentException instead.
     */
    public boolean addMember(Principal user) {
	if (members.contains(user))
	    return false;
	members.addElement(user);
	return true;
    }

    public boolean removeMember(Principal user) {
	return members.removeElement(user);
    }

    public boolean isMember(Principal member) {
	return isMember(member, new Vector());
    }

    // visited holds the groups already searched, so a cycle of groups ends
    private boolean isMember(Principal member, Vector visited) {
	visited.addElement(this);
	for (Enumeration e = members.elements(); e.hasMoreElements(); ) {
	    Principal p = (Principal) e.nextElement();

	    if (p.equals(member))
		return true;
	    if (p instanceof GroupImpl && !visited.contains(p)
		&& ((GroupImpl) p).isMember(member, visited))
		return true;
	}
	return false;
    }

    public Enumeration members() {
	return members.elements();
    }

    public boolean equals(Object another) {
	if (!(another instanceof Group))
	    return false;
	return group.equals(((Group) another).getName());
    }

    public int hashCode() {
	return group.hashCode();
    }

    public String getName() {
	return group;
    }

    public String toString() {
	return group;
    }
}
