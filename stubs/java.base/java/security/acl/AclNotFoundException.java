/*
 * Stand-in for java.security.acl.AclNotFoundException, removed from the JDK in 14.
 * Patched into java.base (see pom.xml).
 */
package java.security.acl;

/**
 * Thrown when a named ACL does not exist.
 */
public class AclNotFoundException extends Exception {

    public AclNotFoundException() {
    }
}
