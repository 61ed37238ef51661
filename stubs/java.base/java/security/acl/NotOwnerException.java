/*
 * Stand-in for java.security.acl.NotOwnerException, removed from the JDK in 14.
 * Patched into java.base (see pom.xml).
 */
package java.security.acl;

/**
 * Thrown when an ACL or its owners are changed by a principal that is not an owner.
 */
public class NotOwnerException extends Exception {

    public NotOwnerException() {
    }
}
