/*
 * Acts as the server's security manager, gating operations only when the calling code comes from a
 * ServletClassLoader that is remote or sandboxed. inServlet decides whether a check applies at
 * all. Most gated operations then call findCertificate, which walks the call stack to the first
 * Servlet implementation and looks up the certificate that checkLoad recorded for it. That
 * certificate and a permission constant go to ServletAclInfo.checkAccess. Some operations are
 * refused to servlets outright. The inherited inCheck flag is set around work that can itself
 * trigger security checks, such as path canonicalisation, name lookups or property reads, so those
 * nested calls return at once.
 */
package com.sun.server.security;

import java.io.File;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.util.Hashtable;

import sun.security.x509.X509Cert;

public
class ServletSecurity extends StackSecurityManager {

    private ServletAclInfo aclInfo;
    /**
     * Maps a servlet class name to the certificate given to checkLoad; only non-null certificates
     * are stored, so an unsigned servlet has no entry and findCertificate yields null for it.
     */
    private Hashtable certTable = new Hashtable();
    private long classLoaderTime = 0;
    /**
     * Resolved once when the class initialises; classForName turns a missing Servlet class into a
     * NoClassDefFoundError.
     */
    private static Class SERVLET_CLASS =
	(ServletSecurity.servletClassCache != null) ? ServletSecurity.servletClassCache
				    : (ServletSecurity.servletClassCache = classForName("javax.servlet.Servlet"));
    static Class servletClassCache;

    public ServletSecurity () {
	aclInfo = new ServletAclInfo(true);
    }

    /**
     * Servlet checks apply only when the nearest class loader reported by currentClassLoader is a
     * ServletClassLoader that is remote, or local with sandboxing on; a null or any other loader
     * counts as trusted.
     */
    boolean inServlet () {
	ClassLoader loader = currentClassLoader();
	if (loader == null) {
	    return(false);
	} else if (loader instanceof ServletClassLoader) {
	    ServletClassLoader scl = (ServletClassLoader)loader;
	    // For example, local=true with sandboxServlets=false is trusted, while local=false is
	    // always checked.
	    if (scl.local && !scl.sandboxServlets)
		return(false);
	    else 
		return(true);
	} else
	    return(false);
    }

    public Object getSecurityContext () {
	return(findCertificate());
    }

    public synchronized void checkCreateClassLoader () {
	if (inServlet())
	    throw new ServletSecurityException("classloader");
    }

    public synchronized void checkAccess (Thread t) {
	checkAccess(t.getThreadGroup());
    }

    /**
     * A servlet may only touch groups that its own thread's group is a parent of, unless the RMI
     * thread class is on the stack.
     */
    public synchronized void checkAccess (ThreadGroup g) {
	if (!inServlet())
	    return;
	if (!Thread.currentThread().getThreadGroup().parentOf(g) &&
	    !inClass("sun.rmi.transport.RMIThread"))
	    throw new ServletSecurityException("threadgroup", g.toString());
    }

    public synchronized void checkExit (int status) {
	if (inServlet())
	    throw new ServletSecurityException("exit", String.valueOf(status));
    }

    public synchronized void checkExec (String cmd) {
	if (inServlet()) {
	    X509Cert cert = findCertificate();
	    if (!aclInfo.checkAccess(cert, ServletAclInfo.P_EXEC))
		throw new ServletSecurityException("exec", cmd);
	}
    }

    public synchronized void checkLink (String lib) {
	if (!inServlet())
	    return;

	// The ACL is consulted only when classLoaderDepth returns 2 or 3; any other depth lets the
	// link through.
	int loaderDepth = classLoaderDepth();

	switch (loaderDepth) {
	  case 2:
	  case 3:
	    X509Cert cert = findCertificate();
	    if (!aclInfo.checkAccess(cert, ServletAclInfo.P_LINK))
		throw new ServletSecurityException("link", lib);
	    break;
	  default:
	}
    }

    public synchronized void checkRead (FileDescriptor fd) {
	// Reads through servlet input streams, Runtime or socket streams pass; an invalid descriptor
	// goes to the ACL check even for non-servlet callers.
	if (inServlet() &&
	    !(inClass("javax.servlet.ServletInputStream") ||
	      inClass("java.lang.Runtime") ||
	      inClass("java.net.SocketInputStream")) ||
	    !fd.valid())
	    checkRead();
    }

    public synchronized void checkRead (String file) {
	if (!inServlet())
	    return;

	// The realm's read of a file ending in "unsigned" is allowed only when that realm class is 2
	// or 3 frames deep.
	int depth = classDepth("com.sun.server.realm.certificate.CertificateRealm");
	if (depth > 1 && depth < 4 && file.endsWith("unsigned")) {
	    // allow checks on unsigned class files to pass
	    return;
	}

	ClassLoader loader = currentClassLoader();
	if (loader instanceof ServletClassLoader) {
	    ServletClassLoader scl = (ServletClassLoader)loader;
	    // Passing the loader's base URL lets the URL overload allow reads beneath the servlet's
	    // own directory.
	    checkRead(file, scl.base);
	} else 
	    checkRead();
    }

    /**
     * The plain path check runs first, then the context, which must be a URL or the cast fails, is
     * checked as a base location.
     */
    public synchronized void checkRead (String file, Object context) {
	if (!inServlet())
	    return;
	checkRead(file);

	if (context != null)
	    checkRead(file, (java.net.URL) context);
    }

    public synchronized void checkRead (String file, java.net.URL url) {
	// The guard is needed because canonicalising paths in isBelow can re-enter checkRead.
	if (inCheck) return;

	if (!inServlet())
	    return;

	inCheck = true;
	try {
	    // files below the servlet's own base directory may always be read
	    if (!(url.getProtocol().equals("file") &&
		isBelow(file, url.getFile().replace('/',
						    File.separatorChar)))) {

		// Anything outside the base, or any base that is not a file URL, needs the P_FILEREAD ACL
		// permission.
		checkRead();
	    }
	} catch (Exception ex) {
	    // Any failure, including an I/O error while canonicalising, becomes a file.read refusal.
	    throw new ServletSecurityException("file.read", file);
	} finally {
	    inCheck = false;
	}
    }

    /**
     * Compares canonical forms so ".." and links cannot escape the base. The separator is appended
     * so that base /srv/app does not accept /srv/application, which fails startsWith("/srv/app/").
     */
    private static boolean isBelow(String file, String base) throws java.io.IOException {
	String path = new File(file).getCanonicalPath();
	String dir = new File(base).getCanonicalPath();
	if (path.equals(dir))
	    return true;
	if (!dir.endsWith(File.separator))
	    dir = dir + File.separator;
	return path.startsWith(dir);
    }

    /**
     * Takes no inServlet test itself; callers decide whether it applies. A null certificate is
     * passed to the ACL as is.
     */
    private synchronized void checkRead () {
	X509Cert cert = findCertificate();
	if (!aclInfo.checkAccess(cert, ServletAclInfo.P_FILEREAD))
	    throw new ServletSecurityException("file.read");
   }

    public synchronized void checkWrite (FileDescriptor fd) {
	// Same rule as the descriptor read check, for output streams and the write permission.
	if (inServlet() &&
	    !(inClass("javax.servlet.ServletOutputStream") ||
	      inClass("java.lang.Runtime") ||
	      inClass("java.net.SocketOutputStream")) ||
	    !fd.valid())
	    checkWrite();
    }

    /**
     * The path is not examined; every servlet write needs P_FILEWRITE.
     */
    public synchronized void checkWrite (String file) {
	checkWrite();
    }

    private synchronized void checkWrite() {
	if (inCheck) {
	    return;
	}

	if (!inServlet())
	    return;

	inCheck = true;
	try {
	    X509Cert cert = findCertificate();
	    if (!aclInfo.checkAccess(cert, ServletAclInfo.P_FILEWRITE))
		throw new Exception();
	} catch (Exception ex) {
	    throw new ServletSecurityException("file.write");
	} finally {
	    inCheck = false;
	}

    }

    /**
     * Deletion is treated as a write.
     */
    public synchronized void checkDelete (String file) {
	checkWrite(file);
    }

    /**
     * The port is ignored; the servlet's base host is compared with the target, and callers not
     * loaded by a ServletClassLoader are allowed.
     */
    public synchronized void checkConnect (String host, int port) {
	if (!inServlet())
	    return;

	ClassLoader loader = currentClassLoader();
	if (loader instanceof ServletClassLoader) {
	    ServletClassLoader scl = (ServletClassLoader)loader;
	    checkConnect(scl.base.getHost(), host);
	}
    }

    public synchronized void checkConnect (String host, int port, Object context) {
	if (!inServlet())
	    return;

	// The context URL's host is then also accepted as an origin in a second check.
	checkConnect(host, port);

	if (context != null)
	    checkConnect(((java.net.URL) context).getHost(), host);
    }

    /**
     * host1 is the origin and host2 the target. A null origin is allowed, and equal names skip
     * name resolution.
     */
    public synchronized void checkConnect (String host1, String host2) {
	if (inCheck)
	    return;

	if (!inServlet())
	    return;

	if (host1 == null)
	    return;

	if (host1.equals(host2))
	    return;

	inCheck = true;
	try {
	    // connecting back to the servlet's own host is always allowed
	    if (!InetAddress.getByName(host1).equals(InetAddress.getByName(host2))) {
		X509Cert cert = findCertificate();
		if (!aclInfo.checkAccess(cert, ServletAclInfo.P_SOCKETCONNECT))
		    throw new Exception();
            }
	} catch (Exception ex) {
	    throw new ServletSecurityException("socket.connect", host1 + "->" + host2);
	} finally {
	    inCheck = false;
	}
    }

    public synchronized void checkListen (int port) {
	if (inCheck)
	    return;

	if (!inServlet())
	    return;

	inCheck = true;
	try {
	    X509Cert cert = findCertificate();
	    if (!aclInfo.checkAccess(cert, ServletAclInfo.P_SOCKETLISTEN))
		throw new Exception();
	} catch (Exception ex) {
	    throw new ServletSecurityException("socket.listen", String.valueOf(port));
	} finally {
	    inCheck = false;
	}
    }

    /**
     * Accepting uses the same listen permission as checkListen.
     */
    public synchronized void checkAccept (String host, int port) {
	if (inCheck)
	    return;

	if (!inServlet())
	    return;

	inCheck = true;
	try {
	    X509Cert cert = findCertificate();
	    if (!aclInfo.checkAccess(cert, ServletAclInfo.P_SOCKETLISTEN))
		throw new Exception();
	} catch (Exception ex) {
	    throw new ServletSecurityException("socket.accept", host + ":" + port);
	} finally {
	    inCheck = false;
	}
    }

    public synchronized void checkMulticast (InetAddress maddr) {
	if (inServlet())
	    throw new ServletSecurityException("multicast");
    }

    public synchronized void checkMulticast (InetAddress maddr, byte ttl) {
	if (inServlet())
	    throw new ServletSecurityException("multicast");
    }

    public synchronized void checkPropertiesAccess() {
	// The check applies only when classLoaderDepth is exactly 3; at any other depth property
	// access is allowed before inServlet is even consulted.
	if(classLoaderDepth() != 3)
	    return;

        if (inCheck)
            return;

	if (!inServlet()) 
	    return;

        inCheck = true;
        try {
            X509Cert cert = findCertificate();
            if (!aclInfo.checkAccess(cert, ServletAclInfo.P_PROPACCESS))
                throw new Exception();
        } catch (Exception ex) {
            throw new ServletSecurityException("properties access");
        } finally {
            inCheck = false;
        }
    }

    /**
     * The key is ignored, so single-property access follows the same depth and ACL rule as
     * all-property access.
     */
    public synchronized void checkPropertyAccess (String key) {
	// If it's a servlet check this
	if (!inServlet()) {
	    return;
	}

	checkPropertiesAccess();
    }

    /**
     * Non-servlet callers are always allowed a top-level window.
     */
    public synchronized boolean checkTopLevelWindow (Object window) {
	if (inServlet())
	    throw new ServletSecurityException("top leve window");
	return true;
    }

    public synchronized void checkPrintJobAccess () {
	if (inServlet())
	    throw new ServletSecurityException("print job access");
    }

    public synchronized void checkSystemClipboardAccess () {
	if (inServlet())
	    throw new ServletSecurityException("system clipboard access");
    }

    public synchronized void checkAwtEventQueueAccess () {
	if (inServlet())
	    throw new ServletSecurityException("awt event queue");
    }

   //Servlets are refused packages whose top-level name is restricted
   //by a package.restrict.access.<name> system property.
    public synchronized void checkPackageAccess (String pkg) {
	// The guard matters because Boolean.getBoolean reads a system property, which can re-enter
	// security checks. For "com.example.util" only "com" is tested, against
	// package.restrict.access.com.
	if (inCheck) return;
	inCheck = true;
	int ndx = pkg.indexOf('.');
	if(ndx > 0) {
	    pkg = pkg.substring(0, ndx);
	}
	if(inServlet() && Boolean.getBoolean(new StringBuffer().append("package.restrict.access.").append(pkg).toString())) {
	    // The flag is cleared before throwing so later checks are not skipped.
	    inCheck = false;
	    throw new ServletSecurityException(new StringBuffer().append("checkPackageAccess:").append(pkg).toString());
	}
	inCheck = false;
    }

    //This is called to define a class in the specified package.
    public synchronized void checkPackageDefinition (String pkg) {
	if(inServlet()) {
	    // Servlets may not define classes in the java or sun package trees.
	    if(pkg.startsWith("java.") || pkg.startsWith("sun.")) {
		throw new ServletSecurityException(new StringBuffer().append("checkPackageDefinition:").append(pkg).toString());
	    }
	}
    }

    public synchronized void checkSetFactory () {
	if(inServlet()) {
	    throw new ServletSecurityException("checkSetFactory");
	}
    }

    /**
     * Every security target is allowed.
     */
    public synchronized void checkSecurityAccess (String target) {
    }

    public synchronized void checkMemberAccess (Class clazz, int which) {
	if(inServlet()) {
	    throw new ServletSecurityException("checkMemberAccess");
	}
    }

    public synchronized ThreadGroup getThreadGroup() {
	// Servlets are refused a thread group unless Runtime is on the stack.
	if (inServlet() &&
	    !(inClass("java.lang.Runtime"))) {
		    throw new ServletSecurityException("getThreadGroup");
	} else {
	    return super.getThreadGroup();
	}	
    }

// NON-SECURITY MANAGER METHODS

    public void checkRealmAccess() {
	if(inServlet()) {
	    throw new ServletSecurityException("checkRealmAccess");
	}
    }

    // Check access to servlets
    public void checkServletAccess() {
	if(inServlet()) {
	    throw new ServletSecurityException("checkServletAccess");
	}
    }

    // Load a servlet?
    public synchronized void checkLoad(String servletName, X509Cert cert) {
	// Check if the servlet is already loaded
	if(certTable.containsKey(servletName))
	    throw new ServletSecurityException(new StringBuffer().append("checkLoad: servlet ").append(servletName).append(" already loaded").toString());

	// Check if it passes the ACL
	if(!aclInfo.checkAccess(cert, ServletAclInfo.P_LOAD))
	    throw new ServletSecurityException(new StringBuffer().append("checkLoad: servlet ").append(servletName).append(" is not authorized to load").toString());

	// Because only signed servlets are recorded, the duplicate-name test above can only reject
	// names that were loaded with a certificate.
	if(cert != null)
	    certTable.put(servletName, cert);
    }

    /**
     * Each overload delegates unchanged to the matching ServletClassLoader factory.
     */
    public ServletClassLoader getClassLoader(java.net.URL url) {
	return ServletClassLoader.getClassLoader(url);
    }

    public ServletClassLoader getClassLoader(String urlString, String protocol) {
	return ServletClassLoader.getClassLoader(urlString, protocol);
    }

    public ServletClassLoader getClassLoader(String urlString, String protocol, boolean local) {
	return ServletClassLoader.getClassLoader(urlString, protocol, local);
    }

    public ServletClassLoader getClassLoader(String urlString, String protocol, boolean local, boolean sandboxServlets) {
	return ServletClassLoader.getClassLoader(urlString, protocol, local, sandboxServlets);
    }

    private X509Cert findCertificate() {
	// getClassContext lists the classes on the stack innermost first, so the servlet closest to
	// the current call supplies the certificate.
	Class classes[] = getClassContext();
	Class servletClass = null;

	int i = 0;
	while(i < classes.length && servletClass == null) {
	    if(SERVLET_CLASS.isAssignableFrom(classes[i])) 
		servletClass = classes[i];
	    i++;
	}

	// Null when no servlet is on the stack or no certificate was recorded; the ACL then decides
	// for unsigned code.
	if(servletClass == null) {
	    return null;
	}

	String servletName = servletClass.getName();

	// Entries are keyed by name, so same-named servlet classes from different loaders share one
	// certificate.
	X509Cert cert = (X509Cert) certTable.get(servletName);
	
	return cert;
    }

    private static void report(String msg) {
    }

    static Class classForName(String name) {
	    try {
		return Class.forName(name);
	    } catch (ClassNotFoundException ex) {
		throw new NoClassDefFoundError(ex.getMessage());
	    }
    }

}
