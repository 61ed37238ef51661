/*
 * Hands out the elements of a string array one at a time in order; nextElement returns null
 * instead of throwing once all elements are used.
 */
package com.sun.server.realm.certificate;

import java.util.Enumeration;

class CertificateEnumeration implements Enumeration {

    private String[] list;
    private int pos;

    CertificateEnumeration(String[] list) {
	this.list = list;
    }

    public boolean hasMoreElements() {
	if (pos >= list.length)
	    return false;
	else 
	    return true;
	
    }

    public Object nextElement() {
	if (pos == list.length)
	    return null;
	
	return list[pos++];
    }
}
