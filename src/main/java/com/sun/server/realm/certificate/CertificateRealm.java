package com.sun.server.realm.certificate;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;

import sun.security.pkcs.PKCS7;
import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;
import sun.tools.jar.JarVerifierStream;

/**
 * Support for keeping user with certificates
 */
public final class CertificateRealm extends Realm
{
    /**
     * This is an always-empty enumeration, because this realm has no groups.
     */
    class GroupEnum implements Enumeration
    {
        public boolean hasMoreElements() {
            return false;
        }
        
        public Object nextElement() {
            return null;
        }
    }

    /**
     * Name of the directory, inside the realm directory, that holds
     * the certificates
     */
    private String depository = "certificates";
    private boolean initted = false;
    /**
     * The ACL files live in the realm directory, so aclInfo is only usable once init has set that
     * directory up.
     */
    private CertificateAclInfo aclInfo = new CertificateAclInfo(
        (Realm)this);

    /**
     * The class used to decode stored certificates
     */
    private Class certClass;

    /**
     * Returns the administrative ACL of this realm.
     */
    public Acl getAcl()
	throws BadRealmException {

	return aclInfo.getAcl();
    }

    /**
     * Returns an enumeration of names of ACLs configured in this realm.
     */
    public Enumeration getAclNames()
        throws BadRealmException {

        return aclInfo.getAclNames();
    }

    /**
     * Returns an ACL instance for an existing ACL in this realm.
     *
     * @param name name of ACL
     * 
     */
    public Acl getAcl(String name)
	throws NoSuchAclException, BadRealmException {

        return aclInfo.getAcl(name);
    }

    /** 
     * Create an ACL with the given name.
     * 
     * @param name name of the ACL
     * @param owner initial owner, can change this later
     * @return a new Acl instance
     */
    public Acl addAcl(String name, Principal owner)
        throws BadRealmException  {

        return aclInfo.makeAcl(name, owner);
    }

    /**
     * Removes the ACL described by "name".
     *
     * @param name name of the ACL
     */
    public void removeAcl(String name)
        throws NoSuchAclException, BadRealmException {

        aclInfo.deleteAcl(name);
    }

    /**
     * Initializes the realm and loads the certificate class named by
     * the "certclassname" property.
     */
    public synchronized void init(Properties props)
        throws BadRealmException, NoSuchRealmException
    {
        if (initted) {
            throw new IllegalArgumentException("already initialized");
        }
        // The flag is set before super.init and the class lookup, so a failed init cannot be
        // retried on the same instance.
        initted = true;
        super.init(props);
        String certclassname = props.getProperty("certclassname");
        try {
            // A missing property gives a null name. Class.forName then throws
            // NullPointerException, not BadRealmException.
            certClass = Class.forName(certclassname);
        } catch (ClassNotFoundException e) {
            throw new BadRealmException("bad certclassname: " + certclassname);
        }
    }

    /**
     * Returns an enumeration of names of users known to this realm.
     */
    public Enumeration getUserNames() {
        File f = new File(getRealmDir(), depository);
        // The directory names are used as user names. If the directory is missing, list returns
        // null and the enumeration fails on first use.
        return new CertificateEnumeration(f.list());
    }

    /**
     * Returns a User instance for the user with the given name in this realm.
     *
     * @param userName name of user to return
     *
     * @return a User instance for the user with the given name
     *
     * @exception NoSuchUserException thrown if no User instance exists for
     * user with the given name
     */
    public User getUser(String userName) 
        throws NoSuchUserException
    {
        File f = getUserFile(userName);
        // A null file means the name resolved outside the depository. It is reported the same way
        // as a user that does not exist.
        if (f == null || !f.exists())
            throw new NoSuchUserException("no such user: " + userName);

        X509Cert cert = null;
        FileInputStream fin;
        try {
            fin = new FileInputStream(f);
            // Each lookup creates a new certClass instance. That class must have a public no-arg
            // constructor and be an X509Cert.
            cert = (X509Cert)certClass.newInstance();
            cert.decode(fin);
            fin.close();
        } catch (Exception e) {
            throw new NoSuchUserException("Error while getting user \""
                + userName + "\"");
        }
        return new CertificateUser((Realm)this, userName, cert);
    }

    /**
     * Returns a User instance for the user with the given certificate
     * in this realm.
     *
     * @param cert certificate of user to return
     *
     * @return a User instance for the user with the given certificate
     *
     * @exception NoSuchUserException thrown if no User instance exists for
     * user with the given certificate
     */
    public User getUser(X509Cert cert)
        throws NoSuchUserException 
    {
        // this is not particularly efficient but not expected to be
        // a very common case
        
        for (Enumeration e = getUserNames(); e.hasMoreElements(); ) {
            // This is a linear scan that reads and decodes every certificate file on each call. An
            // unreadable file aborts the whole scan with NoSuchUserException.
            CertificateUser user = (CertificateUser)getUser(
                (String)e.nextElement());
            if (user.getCertificate().equals(cert)) {
                return user;
            }
        }
        // if we never returned a user, then no user matches given certificate
        throw new NoSuchUserException("User doesn't exist");
    }

    /**
     * Returns a User instance for the user whose certificate has the
     * given subject name in this realm.
     *
     * @param x500 subject name of user to return
     *
     * @return a User instance for the user with the given subject name
     *
     * @exception NoSuchUserException thrown if no User instance exists for
     * certificate.getSubjectName() with the given name
     */
    public User getUser(X500Name x500)
        throws NoSuchUserException 
    {
        // this is not particularly efficient but not expected to be
        // a very common case
        
        for (Enumeration e = getUserNames(); e.hasMoreElements(); ) {
            CertificateUser user = (CertificateUser)getUser(
                (String)e.nextElement());
            // The first user whose certificate subject matches is returned. If several
            // certificates share a subject, the result depends on directory listing order.
            if (user.getCertificate().getSubjectName().equals(x500)) {
                return user;
            }
        }
        // if we never returned a user, then no user matches given certificate
        throw new NoSuchUserException("User doesn't exist");
    }

    /**
     * Add a user to certificate files provided that user or cert doesn't
     * already exist
     */
    public void createUser(String userName, X509Cert cert)
        throws InUseException
    {
        // yes, this does two loops through the certificates.  Reuse of
        // methods is not only good for bloat but for debugging

        // if the user already exists, THROW IT OUT
        try {
            // we're looking for an object, this is a validation check
            getUser(userName);
            // This is thrown inside the try, but it is not a NoSuchUserException, so it passes
            // through the catch to the caller.
            throw new InUseException("There is already a user named \""
                + userName + "\"");
        } catch (NoSuchUserException e) {
            // we're looking for this exception
        }
        
        // if this certificate already exists, THROW IT OUT
        try {
            getUser(cert);
            throw new InUseException("There is already a user with"
                                     + " the same certificate");
        } catch (NoSuchUserException e2) {
            // keep going
        }
        
        // else, put this puppy on file
        File f = getUserFile(userName);
        if (f == null) {
            throw new IllegalArgumentException(
                "Cannot create new user \"" + userName + "\"");
        }
        try {
            FileOutputStream fos = new FileOutputStream(f);
            cert.encode(fos);
            fos.close();
        } catch (Exception e4) {
            throw new IllegalArgumentException(
                "Cannot create new user \"" + userName + "\"");
        }
    }

    public void deleteUser(String name)
        throws NoSuchUserException, BadRealmException, InUseException
    {
        User user = getUser(name);
        // A user still named by any policy cannot be deleted.
        verifyNotInPolicies(user);
        File f = getUserFile(name);
        if (f == null) {
            throw new NoSuchUserException("no such user: " + name);
        }
        if (!f.delete()) {
            // Problem with file
            throw new InUseException("Cannot delete certificate file");
        }
    }

    /**
     * Returns the certificate file of the named user, or null if the
     * name does not denote a file inside the depository.
     */
    private File getUserFile(String userName) {
        File dir = new File(getRealmDir(), depository);
        // Because userName is appended as a path, names such as "../x" resolve outside the
        // depository and are rejected by the canonical-path check below.
        File f = new File(getRealmDir(), depository + File.separator +
                          userName);
        try {
            // The trailing separator stops a sibling directory whose name starts with the
            // depository name (e.g. "certificatesX") from matching. It also rejects the depository
            // directory itself.
            String base = dir.getCanonicalPath() + File.separator;
            if (f.getCanonicalPath().startsWith(base)) {
                return f;
            }
        } catch (IOException e) {
            // the name cannot be resolved to a file
        }
        return null;
    }

    /**
     * To be used on creation of ACL.
     *
     * @return default owner
     */
    public Principal getDefaultAclOwner()
        throws BadRealmException {

        try {
            // The default owner is always the user named "admin". Without that certificate file,
            // no ACL can be loaded or created.
            return getUser("admin");
        } catch (NoSuchUserException e) {
            String message = "Can't find 'admin' user in realm "
                + getName();
            Realm.logError(message);
            throw new BadRealmException(message);
        }
    }

    public static X509Cert extractRemoteCertificate(String remote) throws
        IOException {
        URL f = new URL(remote);
        JarVerifierStream jis = new JarVerifierStream(f.openStream());
        ZipEntry je = null;
        byte[] buffer = new byte[1024];
        
        // Each entry must be read to its end before the signature blocks from getBlocks are
        // available.
        while((je = jis.getNextEntry()) != null) {
            while(jis.read(buffer, 0, buffer.length) != -1)
                ; // read the entry to its end
            jis.closeEntry();
        }
        
        Enumeration signers = jis.getBlocks();
        jis.close();

        if (signers.hasMoreElements()) {
            PKCS7 signer = (PKCS7) signers.nextElement();
            // Only the first certificate of the first signer is returned. This assumes the signer
            // carries at least one certificate.
            X509Cert certs[] = { new X509Cert(signer.getCertificates()[0]) };
            
            // the first certificate of the first signer is taken
            return certs[0];
        } else
            return(null);
    }
    
    /**
     * Returns an enumeration of names of groups in this realm.
     */
    public Enumeration getGroupNames()
        throws BadRealmException
    {
        return new GroupEnum();
    }
    
    /**
     * Groups are not supported in the certificate realm.
     *
     * @param name name of group to return
     *
     * @exception NoSuchGroupException always thrown
     */
    public Group getGroup(String name)
        throws BadRealmException, NoSuchGroupException
    {
        throw new NoSuchGroupException(name);
    }
    
    /**
     * Groups cannot be created in the certificate realm.
     *
     * @param name name of group to add
     *
     * @exception IllegalArgumentException always thrown
     */
    public Group addGroup(String name)
        throws BadRealmException, InUseException
    {
        throw new
            IllegalArgumentException("Creating groups in certificateRealm is not supported");
    }
    
    /**
     * Groups are not supported in the certificate realm.
     *
     * @param name name of group to remove
     *
     * @exception NoSuchGroupException always thrown
     */
    public boolean removeGroup(String name)
        throws BadRealmException, NoSuchGroupException, InUseException
    {
        throw new NoSuchGroupException(name);
    }
}
