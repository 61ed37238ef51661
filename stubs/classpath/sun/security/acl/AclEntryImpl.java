/*
 * Stand-in for sun.security.acl.AclEntryImpl, removed from the JDK in 14.
 */
package sun.security.acl;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An ACL entry: one principal and the permissions granted to it, or
 * denied when the entry is negative. Its string form is one line of an
 * ACL file, e.g. "+User.bob=GET,POST" or "-Group.staff=PUT".
 */
public class AclEntryImpl implements AclEntry {

    private Principal user;
    private Vector permissionSet = new Vector();
    private boolean negative = false;

    public AclEntryImpl(Principal user) {
	this.user = user;
    }

    public Principal getPrincipal() {
	return user;
    }

    public void setNegativePermissions() {
	negative = true;
    }

    public boolean isNegative() {
	return negative;
    }

    public boolean addPermission(Permission permission) {
	if (permissionSet.contains(permission))
	    return false;
	permissionSet.addElement(permission);
	return true;
    }

    public boolean removePermission(Permission permission) {
	return permissionSet.removeElement(permission);
    }

    public Enumeration permissions() {
	return permissionSet.elements();
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();

	sb.append(negative ? "-" : "+");
	sb.append(user instanceof Group ? "Group." : "User.");
	sb.append(user).append("=");
	for (Enumeration e = permissionSet.elements(); e.hasMoreElements(); ) {
	    sb.append(e.nextElement());
	    if (e.hasMoreElements())
		sb.append(",");
	}
	return sb.toString();
    }
}
