/*
 * Stand-in for java.security.acl.Permission, removed from the JDK in 14.
 * Patched into java.base (see pom.xml).
 */
package java.security.acl;

/**
 * A permission that an ACL entry grants or denies, e.g. the name of an
 * HTTP method.
 */
public interface Permission {

    /**
     * True if the given object stands for the same permission.
     */
    public boolean equals(Object another);

    /**
     * The permission as a string.
     */
    public String toString();
}
