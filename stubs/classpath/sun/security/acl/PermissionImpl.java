/*
 * Stand-in for sun.security.acl.PermissionImpl, removed from the JDK in 14.
 */
package sun.security.acl;

import java.security.acl.Permission;

/**
 * A permission known by its name. It equals any Permission whose string
 * form is the same name, whatever its class.
 */
public class PermissionImpl implements Permission {

    private String permission;

    public PermissionImpl(String permission) {
	this.permission = permission;
    }

    public boolean equals(Object another) {
	if (!(another instanceof Permission))
	    return false;
	return permission.equals(another.toString());
    }

    public int hashCode() {
	return permission.hashCode();
    }

    public String toString() {
	return permission;
    }
}
