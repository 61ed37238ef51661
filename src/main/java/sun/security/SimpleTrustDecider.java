package sun.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.cert.X509Certificate;

import sun.security.x509.X500Name;

/**
 * This is a basic implementation of a TrustDecider.
 *
 *
 * <P><HR>
 * This class is only intended to encourage the use of "wizard"
 * style configuration tools.  <EM>Real trust decisions can't
 * be quite this simple, so this should be replaced by a smarter
 * entity as soon as possible.</EM>  Note that the only thing
 * smart involved in this class is that it selects a default
 * certificate chain for use in SSL connections and similar
 * operations.
 *
 * <P><HR>
 * Make smarter decisions in calls to <BR>
 *	   <DL>
 *	       <DT>	isTrustedFor(org.whatever.X509Certificate) in some way
 *	       <DT>	and
 *	       <DT>	getAcceptedCAs() calls, somehow
 *	   </DL>
 */
public final class
SimpleTrustDecider implements TrustDecider, AliasChooser
{
    /**
     * Entries are stored as values under their certificate as key, so table lookups go by the
     * certificate.
     */
    private class Entry {

	Entry (X509Certificate c) {
	    certificate = c;
	}

	Entry (X509Certificate c, String usage) {
	    certificate = c;
	}

	public int hashCode() {
	    return certificate.hashCode();
	}

	public boolean equals(Object obj) {
	    return certificate.equals(obj);
	}

	X509Certificate certificate;
    }

    private long		timestamp;
    private File		filename;
    private Hashtable		certs;
    private CertFileManager 	manager;
    /**
     * This stays true unless a trust file is loaded successfully.
     */
    private boolean		useDefaults = true;


    //
    // Trusted signers are either CAs or individual X.509
    // certificates.  Use those X.509 certs to verify certs
    // passed in to isTrustedFor(), starting with the cert
    // who's issuer matches the name of a CA we trust, then
    // verifying that signer, going down the chain.
    //

    /**
     * Constructs a TrustDecider that saves trust decisions to disk
     * in the indicated file.
     *
     * @param file The disk file that trust decisions live on.
     * @exception IOException Access to the file is not permitted,
     * or some other unexpected file problem occurs.
     */
    public
    SimpleTrustDecider (File file)
	throws IOException
    {
	AuthContext ctx;
	Object	    tag;

	filename = file;
	// AuthContext.setDefault must already have run, or the manager gets whatever default is
	// current.
	ctx	= AuthContext.getDefault();
	tag	= AuthContext.getPassphraseIndex();

	this.manager = new CertFileManager(filename, ctx, tag);

	try {
	    load();
	    // Only a successful load switches off defaults. A missing file leaves the built-in roots
	    // in memory only, and nothing is written.
	    useDefaults = false;
	} catch (FileNotFoundException e) {
	    useDefaults(true);
	}
    }

    /**
     * Constructs a TrustDecider using pedantic decisions.
     * Only hierarchies under Verisign root CAs are trusted in
     * servers, and no other roots are trusted in certificate
     * chains provided by servers.
     */
    public
    SimpleTrustDecider() throws IOException {
	// No manager is created here. Because useMemoryOnly is true, it is never touched.
	useDefaults(true);
    }

    /**
     * Pedantic:  only the default trust values
     * are ever to be trusted.
     */
    private void
    useDefaults(boolean useMemoryOnly)
	throws IOException
    {
	// certs is still null on the first call.
	if (certs == null)
	    certs = new Hashtable();
	X509Certificate root []	= VeriSign.getCerts();

	//
	// declare each acceptable VeriSign signer
	//
	for (int i = 0; i < root.length; i++) {
	    certs.put(root[i], new Entry (root[i]));
	    // Roots go to the file only when not memory-only, using the issuer name as alias.
	    if (!useMemoryOnly)
		manager.setCertificate(root[i],
		    root[i].getIssuerDN().toString(), null);
	}

	if (!useMemoryOnly)
	    store();
    }


    private void
    load()
	throws IOException
    {
	long			newStamp;
	Hashtable		newTable;

	// The stamp is taken before reading. A write during the read leaves lastModified newer, so the
	// next refresh reloads.
	newStamp	= System.currentTimeMillis();
	newTable	= new Hashtable();


	// fails with FileNotFoundException if the file is missing
	new FileInputStream (this.filename).close();
	X509Certificate		all [];

	//
	// read in all certs
	//
	this.manager.load();

	all = this.manager.getAllCertificates();

	for (int i = 0; i < all.length; i++) {
	    newTable.put(all[i], new Entry (all[i]));
	}

	// The table is swapped in only after a full read. A failed load keeps the old table and
	// timestamp.
	timestamp	= newStamp;
	certs		= newTable;
    }

    /**
     * If this file has been modified and contents changed
     * (excluding what we do with it), try to refresh it.
     */
    private void
    refresh() throws IOException
    {
	// Built-in defaults are never reloaded from disk.
	if (useDefaults)
	    return;
	if (this.filename == null)
	    return;
	if (timestamp < this.filename.lastModified())
	    load();
    }

    /**
     * Store trusted certs in its local storage format.  If you tweak
     * a certificate entry and want to save it out, you must
     * try this method.
     */
    private void
    store() throws IOException
    {
	this.manager.save();
    }


    /**
     * Decide if this certificate chain is trusted for
     * the designated purpose at the time given.  This is
     * most commonly used during certificate path validation.
     *
     * <P>The purpose must be either "channel" (most often
     * used to support secure socket layer operations)
     * or "codesigning".  Any other purposes will always
     * cause this method to return false.
     *
     * @param chain The certificate chain to check
     * @param purpose The purpose (key usage) to check against
     * @param date Make the decision as if this current date
     *	were given.
     * @return true Iff the key is trusted.
     */
    public boolean
    isTrustedFor(X509Certificate[] chain, String purpose, Date date)
    {
	int			i;
	Entry                   e = null;

	// Any other purpose is rejected before the chain is inspected.
	if (!(purpose.equals("channel") || purpose.equals("codesigning")))
	    return false;

	//
	// Declarations could have changed; intentionally ignore
	// I/O errors here, except on initial startup.
	//
	try {
	    refresh();
	} catch (IOException e1) { /* I know I'm ignoring */ }

	// An empty chain skips the loop and ends with e null, so the result is false.
	for (i = 0; i < chain.length; i++) {
	    X500Name		name;
	    X509Certificate             entryCert;

	    /* current time period -> cert hasn't expired yet? */
	    try {
		// One certificate outside its validity period fails the whole chain.
		chain[i].checkValidity (date);
	    } catch (Exception e2) {
		return false;
	    }

	    //
	    // A certificate we already trust ends the search.
	    //
	    if ((e = (Entry) certs.get(chain[i])) != null) {
		return true;
	    }
	    
	    name = (X500Name)chain[i].getIssuerDN();

	    //
	    // If we're not yet at the end of the chain, the next
	    // certificate must be the issuer of this one; otherwise
	    // look for a trusted certificate of that issuer.
	    //
	    if (i + 1 != chain.length) {
		// The chain is ordered subject first. For [leaf, intermediate], the leaf's issuer name
		// must equal the intermediate's subject, and the leaf is verified with that key.
		entryCert = chain [i + 1];
		// XXX move X500Name from sun.security.x509 to java.security.x509
		// XXX to avoid this ugly hack!
		if (!name.equals ((X500Name)entryCert.getSubjectDN ()))
		    return false;

	    } else if ((e = lookup(name)) != null) {
		// Only the last certificate is checked against a trusted certificate found by issuer name.
		entryCert = e.certificate;
	    } else {
		return false;

	    }

	    try {
		if (entryCert == null)
		    return false;
		chain[i].verify(entryCert.getPublicKey());
	    } catch (Exception e2) {
		e2.printStackTrace ();
		return false;
	    }
	}

	//
	// Trusted only if the chain led to a certificate we trust.
	//
	if (e == null)
	    return false;
	return true;
    }

    /**
     * Adds a particular certificate to the "accepted" list
     * used to satisfy certificate chain verification, so
     * that in the future it may be used in certificate
     * chains that pass the isTrustedFor() tests.
     *
     * <P>Note that this will call store() if you're not using
     * the defaults.  That may require interactions with the
     * end user, depending on the format and on how that format
     * is written.
     *
     * @param cert The certificate whose issuer is considered trustable.
     *	Use this method to store certificates that are used
     *	to sign other certificates.
     * @param purpose Either "channel" or "codesigning".
     * @exception IOException if the certificate file can't be rewritten.
     */
    public void
    declareTrustFor(X509Certificate cert, String purpose)
	throws IOException
    {
	// This runs before the put so that a reload cannot replace the table and drop the new entry.
	refresh();
	certs.put(cert, new Entry (cert, purpose));
	if (!useDefaults) {
	    // The subject name is the alias in the file.
	    this.manager.setCertificate(cert, cert.getSubjectDN().toString(), null);
	    store();
	}
    }
	    

    /**
     * Trusts the given certificate in memory only, and only
     * while the built-in default trust values are in use.
     */
    void
    declareDefaultTrustFor(X509Certificate cert, String purpose)
    {
	if (useDefaults)
	    certs.put(cert, new Entry (cert, purpose));
    }



    private Entry
    lookup(X500Name name)
    {
	// Returns the first entry whose subject matches. With several matches, which one comes back
	// depends on table order.
	Enumeration  e = certs.elements();

	while (e.hasMoreElements()) {
	    Entry ce = (Entry) e.nextElement();
	    X509Certificate c = (X509Certificate) ce.certificate;
	    // XXX move X500Name from sun.security.x509 to java.security.x509
	    // XXX to avoid this ugly hack!
	    if(((X500Name)c.getSubjectDN()).equals(name)) {
		return ce;
	    }
	}
	return null;
    }


    /**
     * Returns an array of CAs trusted for the designated
     * purpose.  This is intended to be used when creating
     * a list of acceptable CAs; the contents could be printed
     * out in a diagnostic statement, but that doesn't often
     * have meaning for the user other than "it didn't work".
     *
     * @param purpose Either "codesigning" or "channel".
     * @return array of pre-trusted certificates
     */
    public X509Certificate []
    getAcceptedCAs(String purpose) {
	// The purpose is not consulted. Every trusted certificate is returned.
	Vector			list = new Vector();
	Enumeration		e = certs.elements();

	while (e.hasMoreElements()) {
	    Entry ce = (Entry) e.nextElement();
	    X509Certificate c = (X509Certificate) ce.certificate;
	    list.addElement(c);
	}

	X509Certificate[]	result = new X509Certificate [list.size()];
	for (int i = 0; i < result.length; i++)
	    result [i] = (X509Certificate) list.elementAt(i);
	return result;
    }

    public String chooseCertificateAlias(String usage, Hashtable index,
	X509Certificate certs [])
    {
	Date now = new Date();
	Enumeration e = index.keys();

	while (e.hasMoreElements()) {
	    String aliasName = (String) e.nextElement();
	    X509Certificate chain [] =
		(X509Certificate []) index.get(aliasName);

	    //
	    // drop aliases whose chains aren't trusted for this usage
	    //
	    if (!isTrustedFor(chain, usage, now)) {
		// Untrusted aliases are removed from the caller's table. If none remain, null is
		// returned.
		index.remove(aliasName);
	    }
	}

	if (index.isEmpty())
	    return null;

	// return the first remaining alias
	return (String) index.keys().nextElement();
    }

    /**
     * For debugging: return an enumeration of the X509Certificate
     * objects corresponding to the certificates that are currently
     * trusted.
     */
    public Enumeration getTrustedCertificates() {
	// The keys are the trusted certificates themselves.
	return certs.keys();
    }
}
