package sun.security;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * This is an implementation of the CACertificateStore interface. The format
 * for this is like so:
 *
 *    32-bit Integer: Magic number (-889271554)
 *    32-bit Integer: Version (1)
 *    32-bit Integer: Entry Count: #
 * # Entries:
 *    UTF-String: alias
 *    Certificate: self-describing cert
 *    32-bit Integer: annotation count
 *    # Annotation Strings: "<string><lf>"
 * Digest of everything from magic number through last entry
 *
 */
public class CACertificateStoreImpl implements CACertificateStore {
    private static final int version = 1; // version number
    /**
     * The magic number is written first and checked on load together with the version. Any other
     * value rejects the stream.
     */
    private static final int magic   = -889271554;
    private AuthContext authContext;
    /**
     * This key is looked up in authContext to obtain the passphrase that seeds the file digest.
     */
    private Object authIndex;

    /**
     * A structure representing the contents of an entry in the store
     */
    class CertificateInfo {
        private Vector annotations = new Vector();
        private X509Certificate cert;
        private String alias;

    /**
     * Initialize the CertificateInfo Structure
     */
        public CertificateInfo(X509Certificate cert, String alias,
                               String[] notes) {
            this.cert = cert;
            // A missing alias is refused.

            if (alias == null || alias.equals("")) {
                throw new IllegalArgumentException("No alias specified");
            }
            this.alias = alias;

            // Copy the string array passed in as a parameter into the vector.

            if (notes != null) {
                int i = 0;
                while(i < notes.length) {
                    annotations.addElement(notes[i++]);
                }// while (i < notes.length)
            }// if (notes != null)
        }// public CertificateInfo(X509Certificate cert, String alias, ...

        public X509Certificate getCertificate() {
            return cert;
        }// public X509Certificate getCertificate()

    /**
     * Returns alias for which this CA certificate was vended
     *
     * @return alias for this CA certificate
     */
        public String getAlias() {
            return alias;
        }// public String getAlias() 

    /**
     * Returns the annotations.
     * If there are no annotations in this Vector, null is returned.
     *
     * @return the annotations
     */
        public String[] getAnnotations() {
            // Each call builds a new array. It returns null instead of an empty array, and save
            // then writes a count of 0.
            synchronized(annotations){
                int i = 0;
                int count = annotations.size();
                if (count != 0) {
                    String[] notes = new String[count];
                    // count runs down while i runs up. For example, 3 notes fill notes[0],
                    // notes[1] and notes[2].
                    while(count-- > 0) {
                        notes[i] = (String)annotations.elementAt(i++);
                    }
                    return notes;
                }// if (count != 0)
                return null;
            } // synchronized(annotations) 
        }// public String[] getAnnotations() 

        public void addAnnotation(String note) {
            synchronized(annotations){
                // Null notes are dropped here, though the constructor copies its array as given.
                if (note != null) {
                    annotations.addElement(note);
                } // if (note != null)
            } // synchronized(annotations)
        }// public void addAnnotation(String notes) 
    }

    private Hashtable entries = new Hashtable();

    //
    // Public storage interface
    //
    public CACertificateStoreImpl(AuthContext authContext, Object authIndex) {
	this.authContext = authContext;
	this.authIndex = authIndex;
    }

    /**
     * Certificates come in Hashtable key order, not insertion order.
     */
    public X509Certificate[] getCertificates() {
        synchronized (entries) {
            X509Certificate[] certificates =
                new X509Certificate[entries.size()];
            int i = 0;
            for (Enumeration e = entries.keys(); e.hasMoreElements() ; ) {
                String alias = (String)e.nextElement();
                CertificateInfo info = (CertificateInfo)entries.get(alias);
                certificates[i++] = info.getCertificate();
            }// for (Enumeration e = entries.keys(); e.hasMoreElements() ; )
            return certificates;
        }
	// synchronized (entries)
    }// public getCertificates()

    /**
     * The lock is held only while the enumeration is created, not while the caller walks it.
     */
    public Enumeration getAliases() {
        synchronized (entries) {
            return entries.keys();
        }
	// synchronized (entries)
    }// public Enumeration getAliases() 

    public X509Certificate getCertificate(String alias) {
	synchronized (entries) {
	    CertificateInfo info = (CertificateInfo)entries.get(alias);
	    return (info == null) ? null : info.getCertificate();
	}
    }// getCertificate(alias) 

    public String[] getAnnotations(String alias) {
	synchronized (entries) {
	    CertificateInfo info = (CertificateInfo)entries.get(alias);
	    return (info == null) ? null : info.getAnnotations();
	}
    }// public String[] getAnnotations(String alias) 

    /**
     * An existing alias is replaced, annotations included. A null or empty alias throws
     * IllegalArgumentException from CertificateInfo.
     */
    public void setCertificate(X509Certificate cert, String alias,
                               String[] notes) {
        synchronized (entries) {
            CertificateInfo info = new CertificateInfo(cert, alias, notes);
            entries.put(alias, info);
        }// synchronized (entries)
	
    }// public void setCertificate(cert, alias, notes) 

    public void removeCertificate(String alias) {
        synchronized (entries) {
            entries.remove(alias);
        }// synchronized (entries)
    }// public void removeCertificate(String alias)

    public int size() {
	return entries.size();
    }// public int size()

    /**
     * The file layout is: header, then the entries, then a digest of every byte before it, seeded
     * with the passphrase.
     */
    public void save(OutputStream out) throws IOException {
        synchronized (entries) {
            try {
                // Get the digest
                MessageDigest md = getPreKeyedHash();
                // Write database out
                int size = entries.size();
                // Every byte written below also feeds md, so the trailing digest covers the header
                // and all entries.
                DataOutputStream dos = new DataOutputStream(
                                                            new DigestOutputStream(out, md));
                String alias;
                CertificateInfo ci;
                dos.writeInt(magic);
                dos.writeInt(version);
                dos.writeInt(size);       

                // Save entries
                for (Enumeration e = entries.keys(); e.hasMoreElements() ;) {
                    alias = (String)e.nextElement();
                    ci = (CertificateInfo)entries.get(alias);

                    // Write alias
                    dos.writeUTF(ci.getAlias());

                    // Write certificate
                    try {
                        byte[] encCert = ci.getCertificate().getEncoded();
                        // The encoded certificate has no length prefix. Load relies on the
                        // certificate parser to find where it ends.
                        dos.write(encCert);
                    } catch (CertificateException ce) {
                        throw new IOException(ce.getMessage());
                    }// try-catch 

                    // Write annotations (any string will be read in line by
                    // line and there may be multiple strings!)
                    String[] notes = ci.getAnnotations();
                    if (notes == null) {
                        // <null annotation/>
                        dos.writeInt(0);
                        continue;
                    }// if (notes == null) 

                    dos.writeInt(notes.length);
                    for (int i = 0; i < notes.length; i++) {
                        // Each note is written as one line and read back with readLine, so a note
                        // containing a line break comes back as separate notes.
                        dos.writeBytes(notes[i]);
                        dos.writeBytes("\n");
                    }// for (int i = 0; i < notes.length; i++)
                }// for (Enumeration e = entries.keys(); e.hasMoreElements() ;)

                // WRite digest
                dos.write(md.digest());
                // The stream passed in by the caller is flushed but not closed.
                dos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                throw(e);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
        }// synchronized (entries)

    }// public void save(OutputStream out)

    public void load(InputStream in) throws IOException {
        synchronized (entries) {
            try {
                //Get the digest
                MessageDigest digest = getPreKeyedHash();
                DataInputStream dis = new DataInputStream(
                                                          new DigestInputStream (in, digest));
                // Read in from database
                int magic   = dis.readInt();
                int version = dis.readInt();
                int size    = dis.readInt();
            
                // Local variables shadow the constants, which is why the class-qualified names are
                // used here.
                if (magic != CACertificateStoreImpl.magic
                    || version != CACertificateStoreImpl.version) {
                    throw(new IOException("Invalid file format"));
                }// if magic or version != mine 

                // The store is emptied first, and loaded entries are added only after the digest
                // matches. Any failure leaves the store empty, not partly loaded.
                entries.clear();
                Hashtable loaded = new Hashtable();
                for (int i = 0; i < size; i++) {

                    // Read Alias
                    String alias = dis.readUTF();

                    // Read certificate
                    X509Certificate cert = X509Certificate.getInstance(dis);
                
                    // Create the CertificateInfo structure
                    CertificateInfo ci =
                        new CertificateInfo(cert, alias, null);
                    // If the file holds the same alias twice, the later entry wins.
                    loaded.put(alias, ci);

                    // Read annotations
                    int annotation_count = dis.readInt();
                    for (int j = 0; j < annotation_count; j++) {
                        ci.addAnnotation(dis.readLine());
                    }
                }// for (int i = 0; i < size; i++)

                // The digest is finalized before the stored digest is read, so the trailer itself
                // is not hashed.
                byte[] hash = digest.digest();
                byte[] digested = new byte[hash.length];
                dis.read(digested);
                for (int i = 0; i < hash.length; i++) {
                    // The passphrase seeds the digest, so a wrong passphrase and altered data fail
                    // here the same way.
                    if (hash[i] != digested[i]) {
                        throw(new IOException("KeyStore was tampered with or "
                                              +
                                              "passphrase was incorrect"));
                    }// if (hash[i] != digested[i]) 
                }// for (int i = 0; i < hash.length; i++)         
                entries.putAll(loaded);
            } catch (IOException e1) {
                e1.printStackTrace();
                entries.clear();
                throw(e1);
            } catch (Exception e2) {
                e2.printStackTrace();
                entries.clear();
                throw(new IOException(e2.getMessage()));
            }
        }// synchronized (entries)

    }// public void load(InputStream in)

    private MessageDigest getPreKeyedHash()
    throws NoSuchAlgorithmException {
        // save and load must seed the digest identically. Changing the passphrase, the fixed
        // string or their order makes every existing file fail the check.
        MessageDigest md = MessageDigest.getInstance("SHA");
        // If no passphrase is available, pass is null and getBytes throws. Both save and load
        // report that as an IOException.
        String pass = (String)authContext.get(authIndex);
        byte[] digSeed = pass.getBytes();
        md.update(digSeed);
        digSeed = "Save a Crag!".getBytes();
        md.update(digSeed);
        return md;
    }// private MessageDigest getPreKeyedHash()
}
