package com.sun.server.realm.util;

import sun.security.acl.PrincipalImpl;

public class HostImpl extends PrincipalImpl implements Host {

    private String domainName;

    /**
     * Creates a host principal and derives its domain name
     * from the given fully qualified host name.
     */
    public HostImpl(String domainHostName) {
	super(domainHostName);

	// get the domain name for the host
	int idx = domainHostName.lastIndexOf('.');
	if (idx == -1) {
	    domainName = null;
	    return;
	}

	// look for the next index in case the host is
	// of the form a.b.c.domain
	int idx2 = domainHostName.lastIndexOf('.', idx - 1);
	if (idx2 == -1) {
	    domainName = null;
	    return;
	}

	// Keeps the last two labels, so "a.b.example.com" gives "example.com". Names with fewer than
	// two dots, like "example.com" or "localhost", get a null domain.
	domainName = domainHostName.substring(idx2+1);
    }

    public String getDomainName() {
	return domainName;
    }

    /**
     * Test for equality between the specified Host object
     * and the name of this object.
     * <p>If the given Host's name is the
     *    same as this Host's, this function returns true.
     *    Otherwise, it returns false.
     *
     * @param another Host object to compare this Host with.
     * @returns true if the Hosts are equal.
     */
    public boolean equals(Host another) {
	// This overloads rather than overrides equals(Object), so it is chosen only when the
	// argument's static type is Host.
	String anotherString = another.getName();
	return getName().equals(anotherString);
    }

    /**
     * Is the other host in the same domain as this one.
     */
    public boolean isSameDomain(Host other) {
	// Two hosts that both lack a domain count as being in the same domain.
	if (domainName == null) {
	    if (other.getDomainName() == null)
		return true;
	    else
		return false;
	}

	return (domainName.equals(other.getDomainName()));
    }
}
