package com.sun.server.realm.certificate;

import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

import java.util.Enumeration;

import sun.security.acl.PrincipalImpl;
import sun.security.x509.X509Cert;

/**
 * Provides an implementation of a User that uses a certificate
 * for its identity
 */
public final class CertificateUser
    extends PrincipalImpl
    implements User
{
    /**
     * The realm to which the user belongs.
     */
    private Realm realm;
    
    /**
     * Constructs a user in this realm with the given name.
     *
     * @param name name of the user
     */
    CertificateUser(Realm realm, String name, X509Cert cert)
        throws NoSuchUserException 
    {
        // The name is the user's file name. Identity checks in equals use the certificate instead.
        super(name);
        this.realm = realm;
        this.cert = cert;
    }

    /**
     * Returns the realm of the user.
     */
    public Realm getRealm()
    {
        return realm;
    }

    /**
     * Returns the certificate
     */
    public X509Cert getCertificate() {
        return cert;
    }

    public Object getAttribute(String key) {
        if ("certificate".equals(key)) {
            return cert;
        } else {
            return null;
        }
    }

    public Enumeration getAttributeNames() {
        // This returns null rather than an empty enumeration, even though "certificate" is
        // accepted by getAttribute.
        return null;
    }

    private X509Cert cert;

    /**
     * Returns whether two certificates match.  Delegates matching down
     * to X509Cert
     */
    public boolean equals(Object obj) {
        // Two users are equal when their certificates are equal, whatever their names. hashCode is
        // overridden below to match this.
        if (obj instanceof CertificateUser) {
            CertificateUser cu = (CertificateUser)obj;
            return cert.equals(cu.getCertificate());
        } else
            return false;
    }

    /**
     * Returns a hash code consistent with equals, based on the certificate
     */
    public int hashCode() {
        return cert.hashCode();
    }

    /**
     * True if the user defined by the principal can be used for login authentication
     */
    public boolean isAuthenticationEnabled() {
        return true;
    }
}
