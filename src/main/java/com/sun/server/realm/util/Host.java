package com.sun.server.realm.util;

import java.security.Principal;

/**
 * <p>A host principal, as used in host ACL entries.
 */
public interface Host extends Principal {

    /**
     * Returns the domain name of this host.
     *
     * @return the domain name.
     */
    String getDomainName();

    /**
     * Compares two Hosts for equality.
     *
     * @param obj Host to compare with this Host for equality.
     * @return true if the Host is the same as this Host, 
     *           false otherwise.
     */
    boolean equals(Host obj);
    
    /**
     * Tells whether the given Host is in the same domain as this Host.
     *
     * @param obj Host to compare "this Host" to.
     * @return true if both are in the same domain, false otherwise.
     */
    boolean isSameDomain(Host obj);

}
