/*
 * Stand-in for com.sun.security.cert.internal.x509.X509V1CertImpl, which
 * JDK 17 no longer has: the class javax.security.cert.X509Certificate.getInstance
 * loads by name. Patched into java.base (see pom.xml).
 */
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

import sun.security.x509.X500Name;

/**
 * A javax.security.cert.X509Certificate over a certificate parsed by the
 * java.security.cert X.509 factory. The issuer and subject names are
 * sun.security.x509.X500Name.
 */
public class X509V1CertImpl extends X509Certificate {

    private java.security.cert.X509Certificate cert;

    /**
     * @param encoded the DER encoding of the certificate
     */
    public X509V1CertImpl(byte[] encoded) throws CertificateException {
	this(new ByteArrayInputStream(encoded));
    }

    /**
     * Reads one certificate from the stream.
     */
    public X509V1CertImpl(InputStream in) throws CertificateException {
	try {
	    java.security.cert.CertificateFactory cf =
		java.security.cert.CertificateFactory.getInstance("X.509");

	    cert = (java.security.cert.X509Certificate)
		cf.generateCertificate(in);
	} catch (java.security.cert.CertificateException e) {
	    throw new CertificateException(e.getMessage());
	}
    }

    public byte[] getEncoded() throws CertificateEncodingException {
	try {
	    return cert.getEncoded();
	} catch (java.security.cert.CertificateEncodingException e) {
	    throw new CertificateEncodingException(e.getMessage());
	}
    }

    public void verify(PublicKey key)
	throws CertificateException, NoSuchAlgorithmException,
	InvalidKeyException, NoSuchProviderException, SignatureException {
	try {
	    cert.verify(key);
	} catch (java.security.cert.CertificateException e) {
	    throw new CertificateException(e.getMessage());
	}
    }

    public void verify(PublicKey key, String sigProvider)
	throws CertificateException, NoSuchAlgorithmException,
	InvalidKeyException, NoSuchProviderException, SignatureException {
	try {
	    cert.verify(key, sigProvider);
	} catch (java.security.cert.CertificateException e) {
	    throw new CertificateException(e.getMessage());
	}
    }

    public String toString() {
	return cert.toString();
    }

    public PublicKey getPublicKey() {
	return cert.getPublicKey();
    }

    public void checkValidity()
	throws CertificateExpiredException, CertificateNotYetValidException {
	checkValidity(new Date());
    }

    public void checkValidity(Date date)
	throws CertificateExpiredException, CertificateNotYetValidException {
	try {
	    cert.checkValidity(date);
	} catch (java.security.cert.CertificateExpiredException e) {
	    throw new CertificateExpiredException(e.getMessage());
	} catch (java.security.cert.CertificateNotYetValidException e) {
	    throw new CertificateNotYetValidException(e.getMessage());
	}
    }

    /**
     * The version as encoded: 0 for a version 1 certificate, 2 for
     * version 3.
     */
    public int getVersion() {
	return cert.getVersion() - 1;
    }

    public BigInteger getSerialNumber() {
	return cert.getSerialNumber();
    }

    public Principal getIssuerDN() {
	return X500Name.asX500Name(cert.getIssuerX500Principal());
    }

    public Principal getSubjectDN() {
	return X500Name.asX500Name(cert.getSubjectX500Principal());
    }

    public Date getNotBefore() {
	return cert.getNotBefore();
    }

    public Date getNotAfter() {
	return cert.getNotAfter();
    }

    public String getSigAlgName() {
	return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
	return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
	return cert.getSigAlgParams();
    }
}
