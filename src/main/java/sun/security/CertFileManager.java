package sun.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.security.cert.X509Certificate;

import sun.security.x509.X500Name;

/**
 * This class is the front end into the file source.
 *
 */
public class CertFileManager {

    /**
     * The format is static and shared by every manager. The first constructor's authContext and
     * index stay in use for all later instances unless setFileFormat replaces the format.
     */
    private static CACertificateStore fileformat;
    private File file;

    /**
     * Create the file browser
     */
    public CertFileManager(File file, AuthContext authContext, Object authIndex)
    {
	this.file = file;
	/*
	 * use the default store format unless one has already been set.
	 */
	if (fileformat == null)
	    fileformat = new CACertificateStoreImpl(authContext, authIndex);
    }

    /**
     * Set the format used by the file manager. This value should be set
     * before being used
     */
    public static void setFileFormat(CACertificateStore format) {
        fileformat = format;
    }// setFileFormat(format)

    /**
     * Returns the first certificate whose issuer matches, in store order. A null issuer or no
     * match gives null.
     */
    public X509Certificate getCertificate(X500Name issuer_dn)
	throws IOException {

	if (issuer_dn == null)
	    return null;

	X509Certificate certs[] = getAllCertificates();
	for (int i = 0; i < certs.length; i++) {
	    if (issuer_dn.equals((X500Name)certs[i].getIssuerDN())) {
		return certs[i];
	    }
	}//for (int i = 0; i < certs.length; i++) 
	return null;                          
    }// getCertificate(X500Name issuer_dn)

    public X509Certificate[] getAllCertificates() {
        return fileformat.getCertificates();
    }// getAllCertificates()

    /**
     * set the certificate in the store
     */
    public void setCertificate(X509Certificate cert, String alias,
			       String[] notes) throws IOException {
	// Every change is saved at once by rewriting the whole file.
	fileformat.setCertificate(cert, alias, notes);
	save();
    }// void setCertificate(X509Certificate cert, String alias, String[] notes)

    /**
     * remove the certificate from the store
     */
    public void removeCertificate(String alias) throws IOException {
	fileformat.removeCertificate(alias);
	save();
    }// void removeCertificate(String alias)

    //
    // WRAPPER -- perform IO
    //
    public void save() throws IOException {
	// Opening the stream truncates the file before any entry is written.
	FileOutputStream fos = new FileOutputStream(file);
	fileformat.save(fos);
    }//save() 

    public void load() throws IOException {
	// All entries are replaced, and the file is rejected if its passphrase-seeded digest does not
	// match.
	FileInputStream fis = new FileInputStream(file);
	fileformat.load(fis);
    }//load()

    public void refresh() throws IOException {
	load();
    }//refresh() 
}
