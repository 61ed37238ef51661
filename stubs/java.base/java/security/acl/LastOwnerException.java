/*
 * Stand-in for java.security.acl.LastOwnerException, removed from the JDK in 14.
 * Patched into java.base (see pom.xml).
 */
package java.security.acl;

/**
 * Thrown when the last owner of an ACL would be removed.
 */
public class LastOwnerException extends Exception {

    public LastOwnerException() {
    }
}
