package com.sun.server.security;

import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.sun.server.realm.certificate.CertificateRealm;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.security.acl.PermissionImpl;
import sun.security.x509.X509Cert;

public class ServletAclInfo {

    public static final Permission P_LOAD = new PermissionImpl("LOAD");
    public static final Permission P_FILEREAD = new PermissionImpl("FILEREAD");
    public static final Permission P_FILEWRITE = new PermissionImpl("FILEWRITE");
    public static final Permission P_SOCKETCONNECT = new PermissionImpl("SOCKETCONNECT");
    public static final Permission P_SOCKETLISTEN = new PermissionImpl("SOCKETLISTEN");
    public static final Permission P_EXEC = new PermissionImpl("EXEC");
    public static final Permission P_LINK = new PermissionImpl("LINK");
    public static final Permission P_PROPACCESS = new PermissionImpl("PROPACCESS");

    // flag to determine if ACL checks should be performed
    private boolean enable;

    /**
     * Maps each name to the shared constant instance. PermName and PermDescr are parallel by
     * index, so a new permission has to be added to all three.
     */
    public static final Hashtable Perm = new Hashtable();

    static {
	Perm.put("LOAD",P_LOAD);
	Perm.put("FILEREAD",P_FILEREAD);
	Perm.put("FILEWRITE",P_FILEWRITE);
	Perm.put("SOCKETCONNECT",P_SOCKETCONNECT);
	Perm.put("SOCKETLISTEN",P_SOCKETLISTEN);
	Perm.put("EXEC",P_EXEC);
	Perm.put("LINK",P_LINK);
	Perm.put("PROPACCESS",P_PROPACCESS);
    }

    // these names should match with the
    // arrays below
    public static final String[] PermName =
	{"LOAD","FILEREAD","FILEWRITE","SOCKETCONNECT","SOCKETLISTEN","EXEC",
	  "LINK","PROPACCESS"};

    public static final String[] PermDescr =
	{"Load servlet","Read files","Write files", "Open remote socket", "Listen to socket",
	 "Execute programs", "Link libraries", "Access system properties"};
    
    private static final String REALMNAME = "servletMgrRealm";
    private static final String ACLNAME = "servletAcl";
    private static final String OWNER = "admin";
    private static final String ACL_PROPERTY_GROUP = "acl";
    
    /**
     * Cache realm
     */
    private CertificateRealm realm;

    /**
     * Cache servlet ACL
     */
    private Acl servletAcl;

    /**
     * Cache the owner when this object
     * is created so that it does not have
     * to be re-computed for each ACL check.
     */
    private Principal owner;



    public ServletAclInfo(boolean enable) {
	this.enable = enable;
	try {
	    // Any failure here is swallowed, which leaves realm and owner null.
	    realm = (CertificateRealm) Realm.get(REALMNAME);
	    owner =  realm.getUser(OWNER);
	} catch (Exception _e) {
	    // ignore this exception, no access granted
	}
    }

    /**
     * Takes effect for the next check; the realm and owner are not reloaded.
     */
    void updateEnable(boolean enable) {
	this.enable = enable;
    }

    /**
     * Check access using a certificate
     * @param cert the client's certificate
     * @param perm the requested permission
     */
    public boolean checkAccess(X509Cert cert, Permission perm) {
	// While checks are disabled, every request is granted.
	if (enable == false) {
	    return true;
	}

	if (cert==null) {
	    // A missing certificate is checked as the realm user named "unsigned".
	    return checkAccess("unsigned", perm);
	}

	User user=null;

	try {
	    user = realm.getUser(cert);
	} catch(NoSuchUserException _e) {
	    return false;
	}

	// A certificate that maps to no user is denied.
	if(user==null) {
	    debug("User null");
	    return false;
	}

	return checkAccess(user,perm);
    }

    /**
     * Check access using a servlet directory.
     * @param servletDir the servlet directory
     * @param perm the requested permission
     */
    public boolean checkAccess(String servletDir, Permission perm) {
	if (enable == false) {
	    return true;
	}

	debug("Checking access of "+servletDir+" for "+perm.toString());

	User user=null;

	try {
	    user = realm.getUser(servletDir);
	} catch(NoSuchUserException _e) {
	    return false;
	}

	return checkAccess(user, perm);
    }

    private boolean checkAccess(User user, Permission perm) {
	debug("Checking access of "+user+" for "+perm.toString());

	try {
	    // The ACL is fetched from the realm on every check instead of reusing the cached field.
	    // Any exception is printed and the check is denied.
	    servletAcl = realm.getAcl(ACLNAME);
	    return servletAcl.checkPermission(user,perm);
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	    return false;
	}
    }

    /**
     * List the servlet ACL entries, one per line of the ACL's
     * string form, or null if the ACL could not be read.
     */
    public Enumeration listAcls() {
	try {
	    servletAcl = realm.getAcl(ACLNAME);

	    String str = servletAcl.toString();
	    // Each line of the ACL's string form becomes one entry. StringTokenizer skips empty lines.
	    StringTokenizer st = new StringTokenizer(str,"\n");
	    Vector ents = new Vector();

	    while (st.hasMoreTokens()) {
		ents.addElement(st.nextToken());
	    }

	    return ents.elements();
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}

	// Reached only when reading or listing the ACL failed.
	return null;
    }

    public static String[] getPermissionDescriptions() {
	String[] res = new String[PermDescr.length];
	// Returns a copy, so a caller that changes it leaves PermDescr as it was.
	System.arraycopy(PermDescr, 0, res, 0, res.length);
	return res;
    }

    public static String[] getPermissionNames() {
	String[] res = new String[PermName.length];
	System.arraycopy(PermName, 0, res, 0, res.length);
	return res;
    }

    // debug tracing; output is disabled
    private void debug(String msg) {
    }
}
