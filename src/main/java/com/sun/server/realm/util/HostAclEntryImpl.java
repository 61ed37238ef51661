/*
 * Renders an ACL entry as one line of text: a sign for negative or positive, the principal's kind,
 * the principal, then its permissions joined by commas.
 */
package com.sun.server.realm.util;

import java.security.Principal;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;

import sun.security.acl.AclEntryImpl;

public class HostAclEntryImpl extends AclEntryImpl {

    public HostAclEntryImpl(Principal user) {
	super(user);
    }

    public String toString() {

	StringBuffer sb = new StringBuffer();
	boolean neg = isNegative();
	Principal user = getPrincipal();

	if (neg) {
	    sb.append("-");
	} else {
	    sb.append("+");
	}

	// Group is tested first, so a principal that is both a Group and a Host gets the Group label.
	if (user instanceof Group) {
	    sb.append("Group.");
	} else if (user instanceof Host) {
	    sb.append("Host.");
	} else {
	    sb.append("User.");
	}

	sb.append(user+"=");

	for (Enumeration perms = permissions(); perms.hasMoreElements(); ) {
	    Permission p = (Permission) perms.nextElement();
	    sb.append(p);
	    // A comma goes only between permissions, so two permissions print as "p1,p2" and none
	    // leaves the text ending at "=".
	    if (perms.hasMoreElements())
		sb.append(",");
	}

	return new String(sb);
    }
}
