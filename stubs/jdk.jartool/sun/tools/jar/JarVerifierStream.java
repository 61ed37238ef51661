/*
 * Stand-in for sun.tools.jar.JarVerifierStream, which JDK 17 no longer has.
 * Patched into jdk.jartool (see pom.xml).
 */
package sun.tools.jar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;

/**
 * Reads a jar archive and verifies its signatures as it goes. The
 * signature files (META-INF/*.SF) and signature blocks (META-INF/*.RSA,
 * *.DSA, *.EC) are kept as they are read; an entry counts as verified once
 * it has been read to its end and its digest matched a signed one.
 * Signature files come first in a signed archive, so both are known by
 * the time the classes are read.
 */
public class JarVerifierStream extends JarInputStream {

    // upper-case name of each signature file or block read so far -> its bytes
    private Hashtable signatureFiles;
    // name of each verified entry -> its java.security.CodeSigner[]
    private Hashtable verified;
    // the entry being read, until its end has been seen
    private JarEntry current;
    // the bytes of the current entry when it is a signature file or block
    private ByteArrayOutputStream saved;

    public JarVerifierStream(InputStream in) throws IOException {
	super(in, true);
	signatureFiles = new Hashtable();
	verified = new Hashtable();
    }

    public ZipEntry getNextEntry() throws IOException {
	// reading on to the next entry ends the current one through read()
	current = (JarEntry) super.getNextEntry();
	saved = null;
	if (current != null && isSignatureFile(current.getName()))
	    saved = new ByteArrayOutputStream();
	return current;
    }

    private static boolean isSignatureFile(String name) {
	String n = name.toUpperCase();

	return n.startsWith("META-INF/")
	    && (n.endsWith(".SF") || n.endsWith(".RSA")
		|| n.endsWith(".DSA") || n.endsWith(".EC"));
    }

    /**
     * Also called while the manifest is read in the super constructor,
     * before the fields are set; current is null then.
     */
    public int read(byte b[], int off, int len) throws IOException {
	int n = super.read(b, off, len);

	if (n > 0 && saved != null)
	    saved.write(b, off, n);
	if (n == -1 && current != null) {
	    String name = current.getName();

	    if (saved != null)
		signatureFiles.put(name.toUpperCase(), saved.toByteArray());
	    if (current.getCodeSigners() != null)
		verified.put(name, current.getCodeSigners());
	    current = null;
	    saved = null;
	}
	return n;
    }

    /**
     * The signature blocks read so far whose signature over their
     * signature file verifies, as PKCS7 objects whose content is that
     * signature file.
     */
    public Enumeration getBlocks() throws IOException {
	Vector blocks = new Vector();

	for (Enumeration e = signatureFiles.keys(); e.hasMoreElements(); ) {
	    String name = (String) e.nextElement();

	    if (name.endsWith(".SF"))
		continue;
	    byte[] sf = (byte[]) signatureFiles.get(
		name.substring(0, name.lastIndexOf('.')) + ".SF");

	    if (sf == null)
		continue;
	    PKCS7 block = new PKCS7((byte[]) signatureFiles.get(name));

	    try {
		if (block.verify(sf) == null)
		    continue;
	    } catch (GeneralSecurityException ex) {
		continue;
	    }
	    blocks.addElement(new PKCS7(block.getDigestAlgorithmIds(),
		new ContentInfo(sf), block.getCertificates(),
		block.getSignerInfos()));
	}
	return blocks.elements();
    }

    /**
     * The entries read so far that are verified, keyed by name (e.g.
     * "pkg/Foo.class"); each value is the entry's CodeSigner array.
     */
    public Hashtable getVerifiedSignatures() {
	return verified;
    }
}
