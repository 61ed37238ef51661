/*
 * Admin handlers for a certificate realm, where each user holds an X.509 certificate. Each public
 * method first gets the realm through AdminUtil.getRealm and returns at once if it is null, then
 * lists, adds or deletes users and reports through succeed or fail on the AdminServlet.
 * getAllCertificates builds its whole listing in a reused StringBuffer before writing anything.
 * getCertificate reads a certificate from a URL and creates a user for it. deleteCertificate
 * removes a user by name.
 */
package com.sun.server.http.admin;

import com.sun.server.http.AdminServlet;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.certificate.CertificateRealm;
import com.sun.server.realm.certificate.CertificateUser;
import com.sun.server.util.ExProperties;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;

import sun.security.x509.X509Cert;

public class CertificateAdmin {

    /**
     * Reused across calls to getAllCertificates, which clears it first.
     */
    private StringBuffer sb = new StringBuffer();
    /**
     * Writes every user of the realm followed by the principal of
     * that user's certificate, one per line.
     *
     * @param me an <code>AdminServlet</code> value
     * @param response a <code>ServletOutputStream</code> value
     * @param request an <code>ExProperties</code> value
     * @exception IOException if an error occurs
     */
    public void getAllCertificates(AdminServlet me,
                                   ServletOutputStream response, 
                                   ExProperties request)
        throws IOException, BadRealmException
    {
        Realm realm = AdminUtil.getRealm(me, response, request);
        if (realm == null)
            return;

        sb.setLength(0);
        // The empty first prefix avoids a leading newline; for users a and b with principals Pa
        // and Pb the output is "a\nPa\nb\nPb".
        String prefix = "";
	String principal = null;

	for (Enumeration e = realm.getUserNames(); e.hasMoreElements(); ) {
	    X509Cert x509 = null;
            
	    String user = (String)e.nextElement();
	    try {
		// A user that is not a CertificateUser, or one with no certificate, fails here and falls
		// to the generic catch below.
		CertificateUser certuser = (CertificateUser)realm.getUser(user);
		x509 = certuser.getCertificate();
		principal = x509.getPrincipal().toString();
	    }
	    catch (NoSuchUserException ex) {
		/* Inconsistencies in the user list */
		throw new BadRealmException("Inconsistencies in the user list");
	    }
            catch (Exception e1) {
                // With a null principal, StringBuffer.append writes the text "null" for that user.
                principal = null;
                e1.printStackTrace();
            }
	    // user name and certificate principal, each on its own line
	    sb.append(prefix).append(user);
	    prefix = "\n";
            sb.append(prefix).append(principal);
        }
        
        // The success status is written before the listing body.
        me.succeed(response);
        response.println(sb.toString());
    }
    
    public void getCertificate(AdminServlet me, 
                               ServletOutputStream response,
                               ExProperties request
                               )
        throws IOException, BadRealmException
    {
        // Only the URL is checked; user is passed unchanged to createUser.
        String certUrl = request.getProperty("url");
        String user = request.getProperty("user");

        if (certUrl == null) {
            me.fail(response, "Internal problem: Missing certificate URL or name");
            return;
        }

        Realm realm = AdminUtil.getRealm(me, response, request);
        if (realm == null)
            return;

        // A realm that is not a certificate realm throws instead of reporting through fail.
        if (!(realm instanceof CertificateRealm))
	    throw new BadRealmException("Realm \"" + realm.getName() + "\" does not support creating user accounts.");
	CertificateRealm certRealm = (CertificateRealm)realm;
	try {
            X509Cert cert = null;
            
            // The realm named "servletMgrRealm" uses CertificateRealm.extractRemoteCertificate;
            // every other realm uses the private URL decoder below.
            if (realm.getName().equals("servletMgrRealm"))
                cert = CertificateRealm.extractRemoteCertificate(certUrl);
            else
                cert = getCertificate(certUrl);
            
            // The private getCertificate turns every failure into null, so on that path malformed
            // URLs, missing files and connection errors all end up here.
            if (cert == null) {
                me.fail(response, "URL \"" + certUrl + 
                        "\" does not appear to be a certificate. " +
                        "Please check the URL.");
                return ;
            }

            // If createUser throws InUseException, its message is passed to fail in the last
            // catch.
            certRealm.createUser(user, cert);
            me.succeed(response);
        }
        catch (MalformedURLException ex) {
            me.fail(response, "Cannot recognize the syntax of URL " +
                   certUrl + ": " + ex.getMessage());
        }
        catch (FileNotFoundException ex) {
            me.fail(response, "URL " +
                   certUrl + " refers to a nonexistent file.");
        }
        catch (UnknownHostException ex) {
            me.fail(response, "URL " + certUrl + 
                            " refers to an unknown host: " +
                            ex.getMessage());
        }
        catch (ConnectException ex) {
            me.fail(response, "Cannot connect to URL " +
                            certUrl);
        }
        catch (IOException ex) {
            // The more specific IOException subclasses are caught above; this reports any other
            // one, including its text.
            me.fail(response, "Cannot process URL " +
                            certUrl + ": " + ex);
        }
        catch (InUseException ex) {
            me.fail(response, ex.getMessage());
	}
    }

    /**
     * Opens the URL and decodes one X509Cert from its stream, returning null after printing the
     * stack trace on any exception.
     */
    private X509Cert getCertificate(String certUrl){

	InputStream curl;
	DataInputStream in;
        X509Cert cert = null;

	try {
		URL url = new URL(certUrl);
		curl = url.openConnection().getInputStream();
		in = new DataInputStream(curl);
		cert = new X509Cert();
		cert.decode(in);		
	}
        catch(Exception e){
            cert = null;
            e.printStackTrace();
        }
        return cert;
    }
    
    public void deleteCertificate(AdminServlet me, 
                                  ServletOutputStream response,
                                  ExProperties request)
        throws IOException, BadRealmException
    {
        String userName = request.getProperty("user");
        if(userName == null) {
            me.fail(response, "Internal problem: No certificate name specified");
            return;
        }

        Realm realm = AdminUtil.getRealm(me, response, request);
        if (realm == null)
            return;
        
        try {
            // A missing user and an InUseException are both reported through fail, not thrown.
            realm.deleteUser(userName);
            me.succeed(response);
        }
        catch (NoSuchUserException ex) {
            me.fail(response, "User " + userName + " does not exist");
        }
        catch (InUseException ex) {
            me.fail(response, ex.getMessage());
	}
    }

} // CertificateAdmin
