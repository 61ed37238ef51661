/*
 * Enforces access control for HTTP requests by mapping each request to a Guard that pairs a realm,
 * an authenticator and an ACL. Protections come from the "acl" property group, whose entries map a
 * resource (a path under the document root or a "Servlet." name) to "scheme:realm:acl".
 * updateProperties and addConfig turn entries into Guards held in resourceManager, and addConfig
 * and deleteConfig write the group back through saveAclConfig. checkAccess resolves a request to a
 * file path or servlet name and looks up its Guard. checkResourceAccess then skips authentication
 * for host-only ACLs and open methods, and otherwise authenticates and authorizes by method, host
 * and user.
 */
package com.sun.server.http.security;

import com.sun.server.ServletManager;
import com.sun.server.http.AccessConfigException;
import com.sun.server.http.HttpService;
import com.sun.server.http.HttpServiceParameters;
import com.sun.server.http.pagecompile.FilterHttpServletRequest;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.Guard;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.ResourceManager;
import com.sun.server.realm.util.FileAcl;
import com.sun.server.realm.util.HostAclEntryImpl;
import com.sun.server.realm.util.HostImpl;
import com.sun.server.security.acl.PermissionImpl;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;

/**
 * HTTP security. This class processes acl files
 */

public class HttpSecurity  {

    private HttpService service;
    private String serviceRoot;
    /**
     * Live "acl" group. Keys are protected resources and values are "scheme:realm:acl" strings;
     * getAclConfig reads them, and addConfig and deleteConfig edit them.
     */
    private ExProperties configProperties;
    private HttpServiceParameters params;
    /**
     * PermissionImpl objects keyed by HTTP method name, filled lazily by checkHostAuthz and
     * checkAuthz so each method reuses one Permission.
     */
    private Hashtable permissionCache;
    /**
     * Servlet properties, used by getServletProtection to map an alias to its
     * "servlet.<alias>.code" class name.
     */
    private Properties servletProps;
    /**
     * Holds the Guard for each protected resource key. Within this class only
     * addAccessConfiguration adds to it and only deleteConfig removes from it.
     */
    private ResourceManager resourceManager;


    /* the security properties are stored in a group called 'acl' */
    private static final String ACL_PROPERTY_GROUP = "acl";

    /**
     * Only gathers references. No protections are registered until updateProperties or addConfig
     * runs, so checkAccess finds no Guards before then.
     */
    public HttpSecurity(HttpService service) throws IOException {

	ServletManager servletManager = service.getServletManager();
	HttpServiceParameters httpparams = (HttpServiceParameters)service.getParameters();

	this.service = service;
	resourceManager = new ResourceManager();
	this.params = httpparams;
	permissionCache = new Hashtable();
	serviceRoot = httpparams.getServiceRoot();

	configProperties = service.getConfiguration().getGroupProperties(ACL_PROPERTY_GROUP);

	servletProps = servletManager.getServletProperties();

    }

    /**
     * Checks whether a request for the servlet <name> is allowed.
     */
    public boolean checkAccess(String name, HttpServletRequest req,
			       HttpServletResponse res)
	throws IOException {

	// With ACLs off every request passes except PUT and DELETE, which get 403 unless the servlet
	// is "error".
	if (params.getEnableAcls() == false) {

	    /* if acls are not enabled, PUT and DELETE should still be
	     * disabled except for the Error servlet
	     */
	    if (req.getMethod().equals("PUT") ||
		req.getMethod().equals("DELETE")) {
		if (!name.equals("error")) {
		    res.sendError(res.SC_FORBIDDEN);
		    return false;
		} else {
		    return true;
		}

	    }
	    /* acls disabled */
	    return true;
	}

	Guard p = null;

	// File-serving servlets are looked up by the canonical path of the requested file, other
	// servlets by their "Servlet." name.
	if (name.equals("file") ||
	    name.equals("ssinclude")  ||
	    name.equals("sessionFile") ||
	    name.equals("pageCompile")) {

	    /* file-serving servlets are protected by the
	     * resolved path of the requested resource
	     */
	    String resource = resolveName(req);
	    // Without a translated path there is nothing to look up, so the request is refused with
	    // 403 rather than let through.
	    if (resource == null) {
		res.sendError(res.SC_FORBIDDEN);
		return false;
	    } else {
		p = resourceManager.getProtection(resource);
	    }

	} else {
	    // For the invoker the target servlet is the first path segment: path info "/foo/bar"
	    // becomes "foo/bar", the slash at index 3 cuts it to "foo", and "Servlet.foo" is looked
	    // up.
	    if (name.equals("invoker") &&
		req.getPathInfo() != null) {
		name = req.getPathInfo().substring(1);
		int slash = name.indexOf('/');
		if (slash >= 0) {
		    name = name.substring(0, slash);
		}
	    }
	    p = getServletProtection(name);
	}

	// An unprotected resource gets the same PUT/DELETE rule as disabled ACLs. For the invoker, the
	// "error" test uses the extracted servlet name.
	if (p == null) {
	    /* if the resource is not protected, PUT and DELETE are
	     * still disabled
	     */
	    if (req.getMethod().equals("PUT") ||
		req.getMethod().equals("DELETE")) {
		if (!name.equals("error")) {
		    res.sendError(res.SC_FORBIDDEN);
		    return false;
		} else {
		    return true;
		}

	    }
	    return true;
	}

	/* there are protection guards defined for this
	 * request. Authenticate/Authorize it.
	 */
	if (!checkResourceAccess(req, res, p)) {
	    // On refusal checkResourceAccess normally has already written the 401 or 403 response, so
	    // only a log entry is added here.
	    log(1,
		new StringBuffer("Authorization denied for ").append(p.getRealm()
								      ).append(" "
										   ).append(req.getRemoteUser()).toString());
	    return false;
	} else {
	    log("access check passed");
	    return true;
	}
    }

    /**
     * Updates the access control configuration.
     */
    public void updateProperties(ExProperties newConfig) throws IOException {
	// The properties are replaced in place before reparsing, so getAclConfig and later saves see
	// the new set even if parsing fails. A FileNotFoundException is only reported. Any other
	// failure, including the NoSuchElementException that parseConfiguration rethrows, becomes an
	// IOException.
	configProperties.replace(newConfig);
	try {
	    parseConfiguration();
	} catch (FileNotFoundException e) {
	    ErrorMessages.error(e.getMessage());
	    log(e.getMessage());
	} catch (Exception e) {
	    ErrorMessages.error("ACL configuration error", e);
	    throw new IOException("ACL configuration error: " + e.toString());
	}
    }

    /**
     * Returns the access control information stored for the given realm.
     */
    public synchronized String getAclConfig(String realm) {
	// Builds a properties-style listing for one realm, in key enumeration order. With
	// a->"Basic:users:x", b->"Digest:users:y" and realm "users" the result is
	// "resources=a,b\na.scheme=Basic\na.acl=x\nb.scheme=Digest\nb.acl=y". With no match, or a null
	// realm, it is just "resources=".
	StringBuffer results = new StringBuffer();
	Enumeration keys = configProperties.keys();
	StringBuffer resourceList = new StringBuffer();
	resourceList.append("resources=");
	String comma = "";
	String newline = "";

	while (keys.hasMoreElements()) {

	    String file = (String)keys.nextElement();
	    String line = (String)configProperties.get(file);

	    // Every value needs at least three colon-separated fields. With fewer, nextElement throws
	    // NoSuchElementException out of this method.
	    StringTokenizer st = new StringTokenizer(line, ":");
	    String scheme = (String)st.nextElement();
	    String r = (String)st.nextElement();
	    String acl = (String)st.nextElement();

	    /* if this acl does not correspond to the realm requested, skip it */
	    if ((realm == null) || (realm.equals(r) == false)) {
		continue;
	    }
	    resourceList.append(comma).append(file);
	    comma = ",";

	    results.append(newline);
	    results.append(file).append(".scheme=").append(scheme);
	    newline = "\n";

	    results.append(newline);
	    results.append(file).append(".acl=").append(acl);
	}
	resourceList.append(newline).append(results);
	return resourceList.toString();
    }

    /**
     * Adds access control information for a resource and saves it.
     */
    public synchronized void addConfig(String resource, String scheme, Realm r,
			  String acl) throws IOException, BadRealmException,
			       AccessConfigException, NoSuchSchemeException,
			       NoSuchRealmException, NoSuchAclException {

	 // Validation and Guard registration run first, so an invalid scheme, realm or ACL, or a
	 // missing file, throws before anything is stored or saved.
	 addAccessConfiguration(resource, scheme, r, acl);

	 // The property key is the resource as given minus one trailing separator, so "docs/" is
	 // stored as "docs" on a '/' system. The Guard is keyed by the canonical form from
	 // checkIfExists instead.
	 if ((resource.endsWith(File.separator)) &&
	     (!resource.equals(File.separator))) {
	     resource = resource.substring(0, resource.length()-1);
	 }

	 // The realm is written in its string form, which parseConfiguration later passes to
	 // Realm.get.
	 configProperties.put(resource,
		      new StringBuffer(String.valueOf(scheme)
						 ).append(":"
							  ).append(r).append(":"
									     ).append(acl).toString());
	 saveAclConfig();
    }

    /**
     * Deletes access control information for a resource and saves the
     * configuration.
     */
    public synchronized void deleteConfig(String resource) throws AccessConfigException {
	// The key is removed from the properties first, then checkIfExists converts it to the
	// canonical key the Guard was registered under. Any failure, such as a file that no longer
	// exists, surfaces as AccessConfigException.
	try {
	    configProperties.remove(resource);
	    resource = checkIfExists(resource);
	    resourceManager.unprotect(resource);
	    saveAclConfig();
	} catch (Exception e) {
	    throw new AccessConfigException(e.getMessage());
	}
    }

    /**
     * Grants access if the ACL allows the permission for the client's host name or, failing that,
     * its numeric address. The method is used as sent, without the HEAD-to-GET mapping of
     * checkAuthz.
     */
    private boolean checkHostAuthz(HttpServletRequest req, Acl acl) {

	String method;
	Permission perm;

	method = req.getMethod();
	if (permissionCache.containsKey(method)) {
	    perm = (Permission)permissionCache.get(method);
	} else {
	    perm = new PermissionImpl(method);
	    permissionCache.put(method, perm);
	}

	if (acl.checkPermission(new HostImpl(req.getRemoteHost()), perm)) {
	    return true;
	}
	if (acl.checkPermission(new HostImpl(req.getRemoteAddr()), perm)) {
	    return true;
	}

	return false;
    }

    private boolean checkAuthz(Principal user, HttpServletRequest req, Acl acl) {

	String method;
	Permission perm;

	method = req.getMethod();
	/* HEAD and GET are treated identically */
	if (method.equals("HEAD")) {
	    method = "GET";
	}

	if (permissionCache.containsKey(method)) {
	    perm = (Permission)permissionCache.get(method);
	} else {
	    perm = new PermissionImpl(method);
	    permissionCache.put(method, perm);
	}

	/*
	 * if there are host based entries in the acl, first test the
	 * requester's host.
	 */
	boolean hostacl = false;
	// Any HostAclEntryImpl entry makes the host a required condition: the client's name or address
	// must pass before the user is checked, so both host and user must be allowed.
	Enumeration e = acl.entries();
	while (e.hasMoreElements()) {
	    AclEntry ae = (AclEntry)e.nextElement();
	    if (ae instanceof HostAclEntryImpl) {
		hostacl = true;
		break;
	    }

	}
	if (hostacl) {
	    if ( (!acl.checkPermission(new HostImpl(req.getRemoteHost()), perm)) &&
		 (!acl.checkPermission(new HostImpl(req.getRemoteAddr()), perm))) {
		return false;
	    }
	}
	/* check if the user has permission to access this resource */
	return acl.checkPermission(user, perm);
    }

    /**
     * Returns true when access is granted. Otherwise it answers 403 for ACLs made only of host
     * entries, since credentials could not help, and 401 for the rest to prompt authentication. An
     * exception, including one from sendError, yields false with no response written here.
     */
    private boolean checkResourceAccess(HttpServletRequest req,
					HttpServletResponse res,
					Guard guard) {
	Acl acl;
	try {
	    Realm realm = guard.getRealm();
	    acl = guard.getAcl();

	    if (checkAccessConfiguration(req, res, guard) == true) {
		return true;

	    } else {
		/* host-only acls are refused outright, others ask for credentials */
		if (acl instanceof FileAcl) {
		    if (((FileAcl)acl).hasOnlyHostEntries()) {
			res.sendError(res.SC_FORBIDDEN);
			return false;
		    }
		}
		res.sendError(res.SC_UNAUTHORIZED);
		return false;
	    }
	} catch (Exception exc) {
	    return false;
	}
    }

    /**
     * Order matters: host-only ACLs and methods open to all users are decided without calling the
     * authenticator, so clients are not asked for credentials they don't need. Otherwise the
     * authenticator must yield a Principal, whose name is stored on the request with the scheme
     * before user authorization.
     */
    private boolean checkAccessConfiguration(HttpServletRequest req,
					     HttpServletResponse res,
					     Guard guard) {

	Acl acl = null;

	try {
	    Realm realm = guard.getRealm();
	    acl = guard.getAcl();

	    if (acl instanceof FileAcl){
		FileAcl filacl = (FileAcl)acl;
		/* if this acl has only host entries, there
		 * is no need to authenticate
		 */
		if (filacl.hasOnlyHostEntries()) {
		    return checkHostAuthz(req, acl);
		}

		/* if the acl grants the request method to all users,
		 * it can be allowed without authentication (HEAD as GET).
		 */
		String method = req.getMethod().equals("HEAD") ? "GET" : req.getMethod();
		if (filacl.checkPermissionsForAllUsers(method, true) == true) {
		    return true;
		}
	    }

	    // An AuthenticationException from the authenticator lands in the catch below and becomes
	    // false. The authenticator may already have written its own error response.
	    HttpAuthenticator authenticator = (HttpAuthenticator)guard.getAuthenticator();
	    Principal userprincipal = authenticator.getAuthenticatedPrincipal(req, res);

	    /* authentication successful. Set some important values */
	    if (req instanceof FilterHttpServletRequest) {
		// Requests are expected to be FilterHttpServletRequest or HttpRequest. Any other type
		// fails the cast and, through the catch, denies access.
		FilterHttpServletRequest filReq;
		filReq = (FilterHttpServletRequest)req;
		filReq.setAuthType(authenticator.getScheme());
		filReq.setRemoteUser(userprincipal.getName());
	    } else {
		((HttpRequest)req).setAuthType(authenticator.getScheme());
		((HttpRequest)req).setRemoteUser(userprincipal.getName());

	    }
	    log(1, "authenticated user " + req.getRemoteUser());

	    if (checkAuthz(userprincipal, req, guard.getAcl()) == true) {
		return true;
	    } else {
		return false;
	    }

	} catch (Exception e) {
	    // Every failure, including failed authentication, is logged at level 1 and treated as a
	    // refusal.
	    log(1, e.getMessage());
	    return false;
	}
    }


    /**
     * Builds and registers the Guard for one entry. The resource must exist, the scheme must name
     * a known authenticator, and the realm must know the ACL name; null arguments are a syntax
     * error.
     */
    private void addAccessConfiguration(String pr, String scheme, Realm r, String a) throws IOException,
	BadRealmException, AccessConfigException, NoSuchSchemeException, NoSuchRealmException,
	NoSuchAclException {

	if ((scheme == null) || (r == null) || (a == null)) {
	    throw new AccessConfigException("AclConfig: syntax error");
	}
	Guard protection;

	String protectedresource = checkIfExists(pr);

	log("Protecting " + protectedresource);
	/* instantiate the authenticator */
	HttpAuthenticator authenticator = getAuthentication(r, scheme);
	Acl prAcl = r.getAcl(a);
	if (prAcl == null) {
	    throw new AccessConfigException(a + " syntax error");
	}

	/* initialize the guard for this resource */
	protection = new Guard(r, authenticator, prAcl);
	resourceManager.protect(protectedresource, protection);
    }

    /**
     * Names starting with "Servlet." are kept as given; others are canonicalized against the
     * document root and must exist on disk. One trailing "/" is then removed, so "Servlet.x/"
     * becomes "Servlet.x".
     */
    private String checkIfExists(String pr) throws FileNotFoundException {
	if (!pr.startsWith("Servlet.")) {
	    String protectedresource = pr.toString();
	    pr = getCanonicalName(params.getDocRoot(), pr);
	    if (pr == null) {
		throw new FileNotFoundException("Cannot find protected file " +
						protectedresource);
	    }
	    if (!new File(pr).exists()) {
		throw new FileNotFoundException("Protected file " +
						pr + " does not exist");
	    }
	}

	if (pr.endsWith("/") && !pr.equals("/")) {
	    pr = pr.substring(0, pr.length()-1);
	}
	return pr;
    }

    /**
     * Registers a Guard for each entry of the acl group. A value with fewer than three fields is
     * logged and rethrown, stopping the loop, while entries already registered stay. A missing
     * protected file goes to the error log and is skipped; other exceptions propagate.
     */
    private void parseConfiguration()
	throws AccessConfigException, IOException, BadRealmException,
	NoSuchRealmException, NoSuchGroupException, NoSuchUserException,
	AccessConfigException, NoSuchSchemeException, NoSuchAclException {

	Enumeration names = configProperties.propertyNames();

	while (names.hasMoreElements()) {
	    String pr = (String)names.nextElement();
	    String aclInfo = (String)configProperties.get(pr);

	    String scheme = null;
	    String acl = null;

	    try {
		/* pr = protected resource, acl_info = <scheme>:<realm>:<acl> */
		StringTokenizer st = new StringTokenizer(aclInfo, ":");

		scheme = st.nextToken();
		Realm r = Realm.get(st.nextToken());
		acl = st.nextToken();
		addAccessConfiguration(pr, scheme, r, acl);

	    } catch (NoSuchElementException ne) {
		ErrorMessages.error("ACL Configuration syntax error", ne);
		throw ne;
	    } catch (FileNotFoundException fne) {
		errorlog(1, "Protected resource not found: " + fne);
	    }
	}
    }

    /**
     * Writes the whole acl group back to the service configuration. addConfig and deleteConfig
     * call it while already holding this object's lock.
     */
    synchronized void saveAclConfig() throws AccessConfigException {
	try {
	    service.getConfiguration().setGroupProperties(ACL_PROPERTY_GROUP,
							  configProperties);
	} catch (Exception e) {
	    throw new AccessConfigException(e.getMessage());
	}
    }


    /**
     * Checks the alias first, then the class name from "servlet.<name>.code". If that property is
     * absent, the lookup key becomes "Servlet.null".
     */
    private Guard getServletProtection(String name) {

        Guard prot;

	/* first look for a servlet alias in the realms */
	prot = resourceManager.getProtection("Servlet." + name);

	/* if its not there, map the alias to a class name and
	 * look
	 */
	if (prot == null) {
	    String servletName = servletProps.getProperty("servlet." + name + ".code");
            prot = resourceManager.getProtection("Servlet." + servletName);
	}
	return prot;
    }

    /**
     * Returns the canonical path of the requested file, or null when there is no translated path,
     * and its form matches the keys built by checkIfExists. A path ending in a separator gets the
     * welcome file appended, so "/docs/" becomes "/docs/index.html" when the welcome name is
     * "index.html". If canonicalization fails, the path is kept as built.
     */
    private String resolveName(HttpServletRequest req) {
	String name;

	name = req.getPathTranslated();
	if (name == null) {
	    return name;
	}
	if (name.endsWith(File.separator)) {
	    name += params.getWelcome();
	}

	File file = new File(name);
	try {
	    name = file.getCanonicalPath();
	} catch (IOException e) {}

	return name;
    }
 
    /**
     * Absolute paths are used as they are. Relative ones are resolved under realRoot with '/'
     * turned into the platform separator, so "a/b.html" under "/srv/docs" gives
     * "/srv/docs/a/b.html". Null signals a canonicalization failure.
     */
    private static String getCanonicalName(String realRoot, String pathInfo) {

        File f = new File(pathInfo);
        if (!f.isAbsolute()) {
            f = new File(realRoot,
			 pathInfo.replace('/', File.separatorChar));
        }
        try {
            return f.getCanonicalPath();
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Scheme names match case-insensitively, so "basic" selects BasicAuthentication. Anything
     * other than Basic, Digest or SSL throws NoSuchSchemeException.
     */
    private HttpAuthenticator getAuthentication(Realm r, String a) throws NoSuchSchemeException {
	if (a == null) {
	    throw new NoSuchSchemeException("Unsupported scheme: " + a);
	}

	HttpAuthenticator authentication;

	if (a.equalsIgnoreCase("Basic")) {

	    authentication = new BasicAuthentication(r);

        } else if (a.equalsIgnoreCase("Digest")) {

            authentication = new DigestAuthentication(r);

	} else if (a.equalsIgnoreCase("SSL")) {

	    authentication = getSSLAuthentication(r);

	} else {

	    throw new NoSuchSchemeException("Unsupported scheme: " + a);
	}
	return authentication;
    }

    private HttpAuthenticator getSSLAuthentication(Realm r) {
	return new SSLAuthentication(r);
    }

    /**
     * Routine messages go out at level 3; denials and authentication results use level 1.
     */
    private void log(String msg) {
        log(3, msg);
    }


    /**
     * Nothing is written when the service has no event log.
     */
    private void log(int level, String msg) {
	if (service.getEventLog() != null) {
	    service.getEventLog().write(level, msg);
	}
    }

    private void errorlog(int level, String msg) {

	if (service.getErrorLog() != null) {
	    service.getErrorLog().write(level, msg);
	}
    }
}
