/*
 * Stand-in for sun.security.acl.AclImpl, removed from the JDK in 14.
 */
package sun.security.acl;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An access control list kept in memory: its name, its owners and its
 * entries in the order they were added. A principal has at most one
 * positive and one negative entry. Members of an owner group are owners.
 *
 * <p>The permissions of a principal are worked out as follows. Its own
 * positive and negative entries cancel each other where they name the same
 * permission, and so do the positive and negative entries of all the groups
 * it belongs to. Then its own entries win over its groups' entries: an
 * individual negative permission takes away a group positive one, and an
 * individual positive permission is granted whatever its groups deny.
 */
public class AclImpl implements Acl {

    private String aclName;
    private Vector owners = new Vector();
    private Vector entryList = new Vector();

    /**
     * @param owner the first owner of the ACL
     * @param name the name of the ACL
     */
    public AclImpl(Principal owner, String name) {
	owners.addElement(owner);
	aclName = name;
    }

    public boolean addOwner(Principal caller, Principal owner)
	throws NotOwnerException {
	if (!isOwner(caller))
	    throw new NotOwnerException();
	if (owners.contains(owner))
	    return false;
	owners.addElement(owner);
	return true;
    }

    public boolean deleteOwner(Principal caller, Principal owner)
	throws NotOwnerException, LastOwnerException {
	if (!isOwner(caller))
	    throw new NotOwnerException();
	if (!owners.contains(owner))
	    return false;
	if (owners.size() == 1)
	    throw new LastOwnerException();
	owners.removeElement(owner);
	return true;
    }

    public boolean isOwner(Principal owner) {
	for (Enumeration e = owners.elements(); e.hasMoreElements(); ) {
	    Principal p = (Principal) e.nextElement();

	    if (p.equals(owner))
		return true;
	    if (p instanceof Group && ((Group) p).isMember(owner))
		return true;
	}
	return false;
    }

    public void setName(Principal caller, String name)
	throws NotOwnerException {
	if (!isOwner(caller))
	    throw new NotOwnerException();
	aclName = name;
    }

    public String getName() {
	return aclName;
    }

    public synchronized boolean addEntry(Principal caller, AclEntry entry)
	throws NotOwnerException {
	if (!isOwner(caller))
	    throw new NotOwnerException();
	if (findEntry(entry) != null)
	    return false;
	entryList.addElement(entry);
	return true;
    }

    /**
     * Removes the entry of the same principal and sign as the given one,
     * which need not be the same object.
     */
    public synchronized boolean removeEntry(Principal caller, AclEntry entry)
	throws NotOwnerException {
	if (!isOwner(caller))
	    throw new NotOwnerException();
	AclEntry found = findEntry(entry);

	if (found == null)
	    return false;
	entryList.removeElement(found);
	return true;
    }

    // the entry with the same principal and sign, or null
    private AclEntry findEntry(AclEntry entry) {
	for (Enumeration e = entryList.elements(); e.hasMoreElements(); ) {
	    AclEntry a = (AclEntry) e.nextElement();

	    if (a.isNegative() == entry.isNegative()
		&& a.getPrincipal().equals(entry.getPrincipal()))
		return a;
	}
	return null;
    }

    /**
     * A copy of the entries, so the ACL may be changed while the
     * enumeration is in use.
     */
    public synchronized Enumeration entries() {
	// Entries come back in the order they were added; the JDK class keeps user and group, positive
	// and negative entries in separate hashtables, so its order differs.
	return ((Vector) entryList.clone()).elements();
    }

    public synchronized Enumeration getPermissions(Principal user) {
	Vector userPositive = new Vector();
	Vector userNegative = new Vector();
	Vector groupPositive = new Vector();
	Vector groupNegative = new Vector();

	for (Enumeration e = entryList.elements(); e.hasMoreElements(); ) {
	    AclEntry a = (AclEntry) e.nextElement();
	    Principal p = a.getPrincipal();

	    if (p.equals(user))
		addAll(a.isNegative() ? userNegative : userPositive, a);
	    else if (p instanceof Group && ((Group) p).isMember(user))
		addAll(a.isNegative() ? groupNegative : groupPositive, a);
	}
	cancel(userPositive, userNegative);
	cancel(groupPositive, groupNegative);

	// individual entries win over group entries
	for (Enumeration e = groupPositive.elements(); e.hasMoreElements(); ) {
	    Object perm = e.nextElement();

	    if (!userNegative.contains(perm) && !userPositive.contains(perm))
		userPositive.addElement(perm);
	}
	return userPositive.elements();
    }

    // adds the permissions of an entry to a set
    private static void addAll(Vector set, AclEntry entry) {
	for (Enumeration e = entry.permissions(); e.hasMoreElements(); ) {
	    Object perm = e.nextElement();

	    if (!set.contains(perm))
		set.addElement(perm);
	}
    }

    // removes from both sets the permissions they have in common
    private static void cancel(Vector positive, Vector negative) {
	Vector common = new Vector();

	for (Enumeration e = positive.elements(); e.hasMoreElements(); ) {
	    Object perm = e.nextElement();

	    if (negative.contains(perm))
		common.addElement(perm);
	}
	for (Enumeration e = common.elements(); e.hasMoreElements(); ) {
	    Object perm = e.nextElement();

	    positive.removeElement(perm);
	    negative.removeElement(perm);
	}
    }

    public boolean checkPermission(Principal principal, Permission permission) {
	for (Enumeration e = getPermissions(principal); e.hasMoreElements(); ) {
	    if (permission.equals(e.nextElement()))
		return true;
	}
	return false;
    }

    /**
     * The entries, one per line.
     */
    public synchronized String toString() {
	StringBuffer sb = new StringBuffer();

	for (Enumeration e = entryList.elements(); e.hasMoreElements(); ) {
	    sb.append(e.nextElement());
	    if (e.hasMoreElements())
		sb.append("\n");
	}
	return sb.toString();
    }
}
