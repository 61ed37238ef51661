/*
 * Stand-in for sun.security.acl.PrincipalImpl, removed from the JDK in 14.
 */
package sun.security.acl;

import java.security.Principal;

/**
 * A principal known by its name. Two principals are equal when they are
 * of the same class and have the same name, so a host and a user of the
 * same name never match.
 */
public class PrincipalImpl implements Principal {

    private String user;

    public PrincipalImpl(String user) {
	this.user = user;
    }

    public boolean equals(Object another) {
	// Needs the same class; the JDK's accepted any PrincipalImpl subclass.
	if (another == null || another.getClass() != getClass())
	    return false;
	return user.equals(((PrincipalImpl) another).getName());
    }

    public int hashCode() {
	return user.hashCode();
    }

    public String getName() {
	return user;
    }

    public String toString() {
	return user;
    }
}
