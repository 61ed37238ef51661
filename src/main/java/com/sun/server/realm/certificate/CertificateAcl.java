/*
 * Loads and saves an access control list kept as a binary file in the realm directory, where each
 * record holds three length-prefixed fields: a "+User" or "-User" prefix, a DER-encoded X.500
 * subject name and a comma-separated permission string. loadAcl reads records until end of file,
 * turns each name into a realm user through getAclEntry, and adds the resulting entries under the
 * default owner. sync rewrites every entry through addUser into a temporary file and renames it
 * over the backing file. buildAcl creates an empty file first and refuses a name whose file
 * already exists.
 */
package com.sun.server.realm.certificate;

import com.sun.server.realm.BadAclException;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.sun.server.realm.util.FileAcl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.StringTokenizer;

import sun.security.acl.AclEntryImpl;
import sun.security.acl.PermissionImpl;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;

/**
 * Implements an Acl that is an extension of AclImpl. Backed by local disk file.
 */
final class CertificateAcl extends FileAcl
{
    // Constructor private to enforce use of static creation methods.
    private CertificateAcl(Principal owner, String fileName) {
        super(owner, fileName);
    }

    /**
     * Keeps the file resolved by the static factory so that later sync calls write to that same
     * path.
     */
    private CertificateAcl(Principal owner, String fileName, File file) {
        super(owner, fileName);
        aclFile = file;
    }

    /**
     * If an Acl described by a file exists, loads it up.
     */
    static CertificateAcl loadAcl(String fileName, Realm realm,
                            Principal defaultOwner)
        throws IOException, BadRealmException {

	File file = FileAcl.getFile(fileName, realm.getRealmDir());
        DataInputStream is = new DataInputStream(
                                new FileInputStream(file));

        CertificateAcl acl = null;
        acl = new CertificateAcl(defaultOwner, fileName, file);
        acl.realm = realm;

        int entryCount = 0;
        int hostEntryCount = 0;
	CertificateEntry netEntry = null;
	// readInt throws EOFException when fewer than four bytes remain, so the loop ends at end of
	// file; prefix and permissions are trimmed before use.
	while (true) {
            String attributeString = null;
            X500Name name = null;
            String permissions = null;
            try {
                netEntry = acl.readEntry(is);
                attributeString = netEntry.getAttributeString().trim();
                name = netEntry.getPrincipal();
                permissions = netEntry.getPermissions().trim();
            } catch (EOFException e) {
                // end of the ACL file
                break;
            }

            AclEntry entry = null;
            try {
                // Any failure while resolving an entry aborts the whole load with BadAclException,
                // so no partly built ACL is returned.
                entry = getAclEntry(attributeString, name, realm);
            } catch (Exception e) {
                String message = "bad entry in ACL:  " + attributeString
                    + "." + name;
                Realm.logError(e, message);
                throw new BadAclException(message);
            }

            entryCount++;
            if (attributeString.equals("+Host")
                || attributeString.equals("-Host")) {
                hostEntryCount++;
            }

	    // Commas separate the permissions: "read,write" becomes two PermissionImpl objects, and an
	    // empty string adds none, matching what sync writes for an entry without permissions.
	    StringTokenizer perms = new StringTokenizer(permissions, ",");
	    while (perms.hasMoreTokens()) {
		String nextPermission = perms.nextToken();
		Permission newPermission = new PermissionImpl(nextPermission);
		entry.addPermission(newPermission);
	    }

            try {
                // The entry is added as defaultOwner, the owner passed to the constructor, so the
                // owner check is expected to pass.
                acl.addFileAclEntry(defaultOwner, entry);
            } catch (NotOwnerException e) {
                // won't happen, internal error during ACL load
                Realm.logError(e, "not owner; internal error");
                throw new BadAclException("not owner; internal error");
            }

            if (netEntry == null) {
                break;
            }
        }

        if (entryCount > 0 && entryCount == hostEntryCount) {
            acl.hasOnlyHostEntries(true);
        }
        return acl;
    }

    /**
     * Returns an AclEntry object.
     * Assumes user prefix exists.
     */
    private static AclEntry getAclEntry(
        String attributeString, X500Name name, Realm realm)
	throws BadRealmException, NoSuchUserException, NoSuchGroupException {

        AclEntry entry = null;
        boolean negative = false;
        User user = null;
        // The realm must be a CertificateRealm; any other type fails this cast.
        CertificateRealm CertificateRealm = (CertificateRealm)realm;
	if (attributeString.startsWith("-")) {
            negative = true;
        }
        // Offset 1 accepts any one leading sign character followed by "User", such as "+User" or
        // "-User", and the second test accepts an unsigned "User"; every other prefix, such as
        // "+Host", throws BadAclException.
        if (attributeString.startsWith("User", 1)
            || attributeString.startsWith("User")) {
            // Scans every stored certificate for a matching subject name and throws
            // NoSuchUserException if none matches.
            user = CertificateRealm.getUser(name);
        } else {
            throw new BadAclException("Invalid ACL syntax: "
                               + attributeString + "." + name);
        }
	entry = new AclEntryImpl(user);
        if (negative) {
            entry.setNegativePermissions();
        }
        return entry;
    }

    /**
     * Creates a new ACL backed by a new, empty file; fails if the
     * file already exists.
     */
    static CertificateAcl buildAcl(String fileName, Realm realm,
                            Principal owner)
        throws IOException {

	File file = FileAcl.getFile(fileName, realm.getRealmDir());
	if (file.exists()) {
            throw new IOException("ACL \"" + fileName
                               + "\" already exists");
	}
        // creates the empty file
        new FileOutputStream(file);
        CertificateAcl acl = new CertificateAcl(owner, fileName, file);
        acl.realm = realm;
        // Writes the still empty ACL through the same temporary-file-and-rename path that later
        // updates use.
        acl.sync();
        return acl;
    }

    /**
     * Synchronizes current in-memory state to disk backing.
     */
    protected synchronized void sync()
        throws IOException {

        // The suffix is added to the full path, so "/realm/adminAcl" becomes "/realm/adminAcltmp"
        // in the same directory as the target of the rename.
        String tempName = aclFile.toString() + "tmp";
        OutputStream os = new FileOutputStream(tempName);
        PrintStream ps = new PrintStream(os);
        Enumeration entries = super.entries();
        while (entries.hasMoreElements()) {
            AclEntry entry = (AclEntry)entries.nextElement();
            Enumeration permEnum = entry.permissions();
	    String permissions = "";
	    boolean first = true;
	    // An entry with no permissions is written with an empty permission string.
	    while (permEnum.hasMoreElements()) {
		Permission nextPermission =
		    (Permission)permEnum.nextElement();
		String nextPermString = nextPermission.toString();
                if (!first) {
                    permissions += ",";
                } else {
                    first = false;
                }
		permissions += nextPermString;
	    }
            // Every entry principal must be a CertificateUser; only the subject name is stored, so
            // on reload the entry binds to the first user whose certificate subject matches.
            CertificateUser user = (CertificateUser)entry.getPrincipal();
            X509Cert cert = user.getCertificate();
	    X500Name name = cert.getSubjectName();
            addUser(os, name, permissions, entry.isNegative());
        }
        // addUser writes straight to os, and closing the PrintStream also closes os before the
        // rename.
        ps.close();

        File tempFile = new File(tempName);
	// The old file is deleted before the rename, so for a moment no ACL file exists. The delete
	// result is not checked; a failed rename throws IOException.
	aclFile.delete();
	if (!tempFile.renameTo(aclFile)) {
	    throw new IOException("could not rename " + tempName + " to " + aclFile);
	}
    }

    /**
     * Utility class to containerize X500Name,
     * prefix string, and permissions.
     */
    class CertificateEntry
    {
        private X500Name name;
        private String attrString;
        private String permissions;

        public CertificateEntry(
            X500Name name, String attrString, String permissions) {

            this.name = name;
            this.attrString = attrString;
            this.permissions = permissions;
        }

        public X500Name getPrincipal() {
            return name;
        }

        public String getAttributeString() {
            return attrString;
        }

        public String getPermissions() {
            return permissions;
        }
    }

    /**
     * Provide a routine to read an entry from an input stream.
     */
    public CertificateEntry readEntry(DataInputStream is)
        throws IOException {

	// Each field is a four-byte big-endian length followed by that many bytes; the text fields are
	// decoded with the platform default charset.
	int	ssize = is.readInt();
	byte[]	sbytes = new byte[ssize];
	is.read(sbytes);
	String sprefix = new String(sbytes);

	int	esize = is.readInt();
	byte[]	ebytes = new byte[esize];
	is.read(ebytes);
        DerInputStream in = new DerInputStream(ebytes);
        // Parses the DER bytes that emitX500Name wrote.
        X500Name entityName = new X500Name(in);

	int	psize = is.readInt();
	byte[]	pbytes = new byte[psize];
	is.read(pbytes);
	String spermission = new String(pbytes);

	return new CertificateEntry(entityName, sprefix,
				spermission);
    }

    /**
     * Provide a routine to write an entry to an output stream.
     */
    public void addUser(OutputStream os, X500Name name,
                        String spermission, boolean isNegative)
	throws IOException
    {
	DataOutputStream dstream = new DataOutputStream(os);

	String prefix = null;
        if (isNegative) {
            // Only these two prefixes are ever written, so getAclEntry treats each saved record as
            // a user entry.
            prefix = new String("-User");
        } else {
            prefix = new String("+User");
        }

	// writeBytes writes one byte per char, so the char count written first equals the number of
	// bytes readEntry reads back; "+User" is written as 5 followed by five bytes.
	dstream.writeInt(prefix.length());
	dstream.writeBytes(prefix);

        emitX500Name(name, dstream);

	dstream.writeInt(spermission.length());
	dstream.writeBytes(spermission);
    }

    /**
     * Serializes an X500Name to an output stream.
     */
    private void emitX500Name(X500Name name, DataOutputStream dos)
        throws IOException {
        // Encodes into a buffer first so the exact DER length is known before it is written ahead
        // of the bytes.
        DerOutputStream out = new DerOutputStream();
        name.emit(out);
        byte[] bytes = out.toByteArray();
        dos.writeInt(bytes.length);
        // raw DER bytes, so the length written above stays exact
        dos.write(bytes);
    }
}
