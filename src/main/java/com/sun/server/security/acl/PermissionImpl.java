package com.sun.server.security.acl;

/**
 * A permission named by a string, such as an HTTP method name.  It equals
 * any permission with the same name.
 */
public class PermissionImpl extends sun.security.acl.PermissionImpl {
    /**
     * Equality and the name come from the superclass, and nothing is added here.
     */
    public PermissionImpl(String permission) {
	super(permission);
    }
}
