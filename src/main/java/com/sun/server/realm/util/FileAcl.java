package com.sun.server.realm.util;

import com.sun.server.realm.BadAclException;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.util.REException;
import com.sun.server.util.RegexpPool;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.security.acl.AclEntryImpl;
import sun.security.acl.AclImpl;
import sun.security.acl.PermissionImpl;

/**
 * <p>This class implements an Access Control List.  Reading and writing to
 * these lists uses the file system.
 * In this implementation, the ACL itself is a Java property list file.
 * The file format is simple:
 * <pre>
 *   &lt;entries> ::= &lt;entry&gt; <b>\n</b> &lt;entries> | &lt;empty&gt;
 *   
 *   &lt;entry&gt; ::= &lt;principal&lt; <b>=</b> &lt;value&gt;
 *   
 *   &lt;principal&gt; ::= <b>User.</b>&lt;name&gt;
 *   &lt;principal&gt; ::= <b>-User.</b>&lt;name&gt;
 *   &lt;principal&gt; ::= <b>Group.</b>&lt;name&gt;
 *   &lt;principal&gt; ::= <b>-Group.</b>&lt;name&gt;
 *   &lt;principal&gt; ::= <b>Host.</b>&lt;name&gt;
 *   &lt;principal&gt; ::= <b>-Host.</b>&lt;name&gt;
 *   
 *   &lt;value&gt; ::= &lt;perms&lt; <b>,</b> &lt;value&gt; | &lt;empty&gt;
 *   
 *   &lt;name&gt; ::= any legal user or group name
 *   &lt;name&gt; ::= any legal host or domain name
 *   &lt;perms&gt; ::= any name understood by the server
 * </pre>
 * Permissions don't necessarily correspond directly to HTTP methods.
 *
 * @see Realm
 */
public class FileAcl extends AclImpl
{
    /**
     * Find the file in which an ACL is stored.
     *
     * @param name the name of the Acl, which is also the name of
     *	the file where the Acl is stored.
     * @param realmDir the directory of the realm that references it.
     */
    public static File getFile(
	String name, File realmDir)
    {
	// Builds the realm directory, a separator, the name and ".acl". With "/" as the separator,
	// realm directory "/r" and name "docs" give "/r/docs.acl".
	StringBuffer b = new StringBuffer();

	b.append(realmDir.getPath());
	b.append(File.separatorChar);
	b.append(name);
	b.append(extension);
	return new File(b.toString());
    }

	/**
	 * Class constructor.
	 *
	 * @param p  the principal for whom this list is created
	 * @param name  string to identifies this list
	 */
    protected FileAcl(Principal p, String name) {
        super(p, name);
	allowedHosts = new Vector();
	deniedHosts = new Vector();
    }

	/**
	 * Class constructor.
 	 *
	 * @param p the principal for whom this list is created
	 * @param name string to identify this list
	 * @param f the file to which the ACL entry has to be written
	 */
    protected FileAcl(Principal p, String name, File f) {
        super(p, name);
	aclFile = f;
	allowedHosts = new Vector();
	deniedHosts = new Vector();
    }

    /**
     * Load an ACL with the specified name.
     *
     * @param name the name of the Acl, which is also the name of
     *	the file where the Acl is stored.
     * @param realm the realm to which this file belongs
     * @param owner the owner of this acl file
     * @exception IOException on I/O errors
     * @exception BadRealmException if the file content is not valid
     */
    static FileAcl load(String name, Realm realm, Principal owner)
    throws IOException, BadRealmException {
	if (!isFileName(name))
	    throw new IOException("invalid ACL name: " + name);
	File aclFile = getFile(name, realm.getRealmDir());
	DataInputStream in =
	    new DataInputStream(new FileInputStream(aclFile));
	int entries = 0;
	int hostEntries = 0;

	// Parse the ACL.  This is a standard property list format.
	// If we find any errors combining the entries together, we've
	// got a broken ACL; fault it with a realm exception.
	FileAcl acl = new FileAcl(owner, name, aclFile);
	acl.realm = realm;

	Properties props = new Properties();

	// Properties keeps one value per key, so a repeated principal line keeps only its last value.
	// propertyNames() does not follow file order, so entries are added in hash order.
	props.load(in);
	in.close();

	Enumeration p = props.propertyNames();

	while (p.hasMoreElements()) {
	    AclEntry entry = null;
	    String key = null;
	    String value = null;
	    String thing = null;
	    int	dotPos;
	    
	    key = (String) p.nextElement();
	    value = (String) props.get(key);
	    value = value.trim();

	    // Parse each entry.
	    if ((dotPos = key.indexOf('.')) == -1 || value == null) {
		throw new BadAclException(
			"illegal ACL syntax:  "
			+ key + "=" + value);
	    }
	    
	    // Splits at the first dot: "User.bob" gives "User" and "bob", and "-Host.a.b.com" gives
	    // "-Host" and "a.b.com".
	    thing = key.substring (0, dotPos);
	    key = key.substring (dotPos + 1);

	    try {
		entry = getAclEntry(thing, key, realm);
	    } catch (Exception e) {
	        String m = "bad entry in ACL:  " + thing + "." +	key;
		Realm.logError (e, m);
		throw new BadAclException(m);
	    }
	    entries++;
	    // Only the "+Host" and "-Host" spellings are counted here. A file made only of bare
	    // "Host." lines therefore does not set onlyHostEntries.
	    if (thing.equals("+Host") || thing.equals("-Host"))
	        hostEntries++;

	    // Tokens are not trimmed, so "GET, POST" yields "GET" and " POST". An empty value yields
	    // an entry with no permissions.
	    StringTokenizer pvs = new StringTokenizer(value, ",");

	    while (pvs.hasMoreTokens ()) {
		key = pvs.nextToken();
		entry.addPermission(new PermissionImpl(key));
	    }

	    // add the entry to the ACL
	    try {
		// addFileAclEntry is used instead of addEntry, so loading neither rewrites the file once
		// per entry nor runs checkForAllUsers.
		acl.addFileAclEntry(owner, entry);
	    } catch (NotOwnerException ex) {
		// should not happen, since the owner we pass in is the owner
 		Realm.logError(ex, "not owner; internal error");
 		throw new BadAclException("not owner; internal error");
	    }
	}

	// if the only entries in the ACL are of the Host sort
	// then set onlyHostEntries.
	if (entries > 0 && entries == hostEntries)
	    acl.hasOnlyHostEntries(true);
	
	return acl;
    }

    /**
     * startsWith(x, 1) skips the first character whatever it is, so "+User", "-User" and "User"
     * all match. Only a leading '-' makes the entry negative.
     */
    private static AclEntry getAclEntry(String thing, String key, Realm realm)
    throws BadRealmException, NoSuchUserException, NoSuchGroupException {
	AclEntry entry = null;
	boolean isNegative = false;

	if (thing.startsWith("-"))
	    isNegative = true;
	
	// make and use a group.
	if (thing.startsWith("Group", 1) || thing.startsWith("Group")) {
	    try {
		entry = new AclEntryImpl(realm.getGroup(key));
	    } catch (BadRealmException e) {
		throw e;
	    } catch (NoSuchGroupException e) {
		throw e;
	    }
	}
	else if (thing.startsWith("User", 1) || thing.startsWith("User")) {
	    // all users specified?
	    if (key.equals("*")) {
		AllUsers user = new AllUsers(realm, "*");
		entry = new AclEntryImpl(user);
	    } else {
		try {
		    entry = new AclEntryImpl(realm.getUser(key));
		} catch (NoSuchUserException e) {
		    throw e;
		} catch (BadRealmException e) {
		    throw e;
		}
	    }
	}
	else if (thing.startsWith("Host", 1) || thing.startsWith("Host")) {
	    HostAclEntryImpl hostEntry;
	    String hostName = key;

	    // The host name is stored as written and is used later as a pattern in matchHost.
	    hostEntry =	new HostAclEntryImpl (new HostImpl(hostName));
	    entry = hostEntry;
	}
	else {
	    throw new BadAclException(
		 "Invalid ACL syntax: " + thing + "." + key);
	}
	
	if (isNegative)
	    entry.setNegativePermissions();

	return entry;
    }

    /**
     * Creates an empty Acl of the specified name, granting GET and POST
     * to all users.
     *
     * @param name the name of the Acl
     * @param realm the realm to own this Acl
     * @param owner the initial owner of the ACL.
     * @exception IOException on I/O errors, or if the ACL already exists
     */
    static FileAcl build(String name, Realm realm, Principal owner)
    throws IOException {
	String[] defaultPermissions = {"GET", "POST"};
	if (!isFileName(name))
	    throw new IOException("invalid ACL name: " + name);
	File aclFile = getFile(name, realm.getRealmDir());

	if (aclFile.exists())
	    throw new IOException("ACL \"" + name + "\" already exists");
	// Creating the empty file first claims the name, so a second build for the same name fails at
	// the exists check.
	FileOutputStream out = new FileOutputStream (aclFile);

	out.close();

	FileAcl acl = new FileAcl(owner, name, aclFile);
	acl.realm = realm;
	// This goes through addEntry, which writes the file once already; the sync below writes it
	// again.
	acl.addPermissionsForAllUsers(defaultPermissions, true);
	acl.sync();
	return acl;
    }

    // true if the name denotes a file directly inside the realm directory
    private static boolean isFileName(String name) {
	// A null name passes this check. Otherwise only a bare file name passes: "docs" does, while
	// "../docs" and "a/docs" fail because getName() returns just "docs".
	return name == null || new File(name).getName().equals(name);
    }

    public static Enumeration list(File realmDir) throws IOException {
	if (realmDir == null)
	    return null;
	Vector retval = new Vector (10, 10);
	String[] ret = realmDir.list();

	// The entry name is the text before the first ".acl", so "docs.acl" lists as "docs".
	for (int i = 0; i < ret.length; i++)
	    if (ret [i].endsWith (extension))
		retval.addElement(ret[i]
		    .substring(0, ret[i].indexOf(extension)));

	return retval.elements();
    }

    /**
     * Each removeEntry rewrites the file. Entries refused with NotOwnerException stay in memory,
     * but the file is deleted regardless.
     */
    public synchronized void delete(Principal user) throws IOException {
	Enumeration e = super.entries();

	// remove all the entries
	while (e.hasMoreElements() ) {
	    AclEntry entry = (AclEntry) e.nextElement ();

	    try {
		removeEntry(user, entry);
	    } catch (NotOwnerException ex2) {
		// ignore; we are forcefully removing entries
	    }
	}

	// delete the file
	if (aclFile.exists ())
	    aclFile.delete();
    }
	
    /**
     * The entries are written to the ACL path plus "tmp", for example "docs.acltmp", and then
     * moved over the old file. Between the delete and the rename, no file exists at the ACL path.
     * load() reads this file as properties, so each entry's toString() must stay in key=value
     * form.
     */
    protected synchronized void sync() throws IOException {
	String temp = aclFile.toString() + "tmp";
	FileOutputStream out = new FileOutputStream(temp);
	PrintStream s = new PrintStream(out);
	Enumeration entries = super.entries();
	int count = 0;

	while (entries.hasMoreElements() ) {
	    s.println(entries.nextElement().toString());
	    count++;
	}
	s.close();
	if (s.checkError())
	    throw new IOException("cannot write " + temp);
	// as load does, so that entries changed at run time are judged as after a reload
	onlyHostEntries = count > 0 && count == allowedHosts.size() + deniedHosts.size();
	File t = new File(temp);
	if (!aclFile.delete() && aclFile.exists())
	    throw new IOException("cannot replace " + aclFile);
	if (!t.renameTo(aclFile))
	    throw new IOException("cannot rename " + temp + " to " + aclFile);
    }
    
    // returns the first matching entry
    private AclEntry matchHost(String name, Enumeration e) {
	try {
	    while (e.hasMoreElements()) {
		AclEntry entry;
		RegexpPool pool = new RegexpPool();
		/**
		 * first check the hostname against the entry 
		 */
		entry = (AclEntry )e.nextElement();
		String str = entry.getPrincipal().getName();
		pool.add(str.toLowerCase(), str);
		str = (String )pool.match(name.toLowerCase());
		if (str != null)
		    return entry;
	    }
	}
	catch (REException re) {
	    // the host pattern in the entry is not a valid expression
	    Realm.logError(re, "hostname in the acl is invalid!");
	    return null;
	}
	return null;
    }
    
    /**
     * If the permission is listed, a negative entry denies it and a positive entry grants it. If
     * it is not listed, the result is isNegative: a deny entry for "PUT" still allows "GET", while
     * an allow entry for "PUT" refuses "GET".
     */
    private boolean matchPermission (Permission permission,
	AclEntry entry) {
	Enumeration perms = entry.permissions();
	boolean isNegative = entry.isNegative();

	while (perms.hasMoreElements()) {
	    if ( permission.equals(perms.nextElement())) {
		// that ends the search.
		if (isNegative)
		    return false;
		else
		    return true;
	    }
	}
    
	return isNegative;
    }

    /**
     * Denied hosts are checked first, and a match there decides the result. An empty allowed list
     * lets every other host through. Otherwise the host must match an allowed entry.
     */
    private boolean checkHost (Host host,
	Permission permission) {
	// look in the denied hosts list.

	Enumeration denied = deniedHosts.elements();
	AclEntry result;
    
	if ((result = matchHost(host.getName(), denied)) != null)
	    return matchPermission (permission, result);

	if (allowedHosts.size() == 0)
	    return true;
	
	// look in the allowed hosts list.
	Enumeration allowed = allowedHosts.elements();
	if ((result = matchHost(host.getName(), allowed)) != null)
	    return matchPermission (permission, result);
	
	// host is not in allowed list
	return false;
    }

    /**
     * Host entries are kept both in these vectors, which only checkHost reads, and in the
     * superclass list, which sync writes.
     */
    protected boolean addFileAclEntry(Principal caller, AclEntry entry) 
    throws NotOwnerException {
	if (!super.isOwner (caller))
	    throw new NotOwnerException();

	// add entry to the host vectors
	if (entry instanceof HostAclEntryImpl) {
	    if (entry.isNegative()) 
		deniedHosts.addElement (entry);
	    else
		allowedHosts.addElement (entry);
	}

	return super.addEntry(caller, entry);
    }

    protected boolean removeFileAclEntry(Principal caller, AclEntry entry) 
    throws NotOwnerException {
	if (!super.isOwner (caller))
	    throw new NotOwnerException();

	// remove entry from the host vectors
	if (entry instanceof HostAclEntryImpl) {
	    if (entry.isNegative()) 
		deniedHosts.removeElement (entry);
	    else
		allowedHosts.removeElement (entry);
	}

	return super.removeEntry(caller, entry);
    }
    
    public boolean hasOnlyHostEntries() {
	return onlyHostEntries;
    }

    public void hasOnlyHostEntries(boolean value) {
	onlyHostEntries = value;
    }

    /**
     * The principal is a freshly built all-users principal. Any exception, including a failed
     * entry build, yields false.
     */
    public boolean checkPermissionsForAllUsers(String permStr, boolean positive) {
	try {
	    AclEntry entry = getAclEntryForAllUsers(positive);
	    PermissionImpl perm = new PermissionImpl(permStr);
	    
	    if (!super.checkPermission(entry.getPrincipal(), perm))
		return false;
	}
	catch (Exception e) {
	    return  false;
	}

	return true;
    }
    
    private AclEntry getAclEntryForAllUsers(boolean positive) 
    throws NoSuchGroupException, BadRealmException, NoSuchUserException {
	/**
	 * build the entry
	 */
	AclEntry entry = null;
	if (positive)
	    entry = getAclEntry ("+User", "*", realm);
	else
	    entry = getAclEntry ("-User", "*", realm);

	return entry;
    }
    

    /**
     * Host principals bypass the superclass and are judged only by the host lists.
     */
    public boolean checkPermission(Principal p,
		 java.security.acl.Permission perm) {
	if (p instanceof Host) {
	    return checkHost ((Host) p, perm);
	}
	else {
	    // call the superclass method
	    return super.checkPermission(p, perm);
	}
    }

    /**
     * Sets the name of this ACL.
     *
     * @param caller the principal invoking this method.
     * @param name the name to be given to this ACL.
     * @exception SecurityException if the ACL already has a name.
     * @exception NotOwnerException if the caller principal is not an owner
     * 	of this ACL.
     */
    public void setName(Principal caller, String name)
    throws NotOwnerException {
	// The name can be set only once, while it is still null.
	if (super.getName() != null)
	    throw new SecurityException("ACL name may not be changed");
	super.setName(caller, name);
    }
    
    // Overrides AclImpl.addEntry() to also write the change to the file.
    public synchronized boolean addEntry(Principal caller, AclEntry entry)
	throws NotOwnerException {
	boolean	updated;

	// This runs before the add and may remove the "+User.*" entry; that removal writes the file.
	checkForAllUsers(caller, entry);

	// If the file cannot be written, the in-memory change is undone and false is returned.
	if ((updated = addFileAclEntry(caller, entry)) == true) {
	    try {
		sync(); // the file
	    } catch (IOException e) {
		Realm.logError(e, "Cannot add entry " + entry);
		removeFileAclEntry(caller, entry);
		return false;
	    }
	}

	return updated;
    }

    // Overrides AclImpl.removeEntry() to also write the change to the file.
    public synchronized boolean removeEntry(Principal caller, AclEntry entry)
	throws NotOwnerException {
	boolean	updated;

	// On a write failure the entry is put back in memory and false is returned.
	if ((updated = removeFileAclEntry(caller, entry)) == true) {
	    try {
		sync(); // the file
	    } catch (IOException e) {
		Realm.logError(e, "Cannot remove entry " + entry);
		addFileAclEntry(caller, entry);
		return false;
	    }
	}

	return updated;
    }
    
    /**
     * Looks at the permissions after '=' in the entry's text. If any permission other than PUT or
     * DELETE is present and all users currently have GET, this asks to remove the positive
     * all-users entry. Adding "User.bob=GET" triggers it; adding "User.bob=PUT" does not.
     */
    private synchronized void checkForAllUsers(Principal caller, AclEntry entry)
    throws NotOwnerException {
	String ss = entry.toString();

	// Check whether entry has the All users entry
	int start = ss.indexOf('=');

	if (start == -1)  // Should not happen
	    return;

	String permString = ss.substring(start+1).trim();
	StringTokenizer strTnz = new StringTokenizer(permString, ",");
	boolean checkForAll = false;
	
	while (strTnz.hasMoreTokens()) {
	    String perm = strTnz.nextToken();
	    // Only those ACL entries which contains some permissions other than 
	    // PUT and DELETE needs to be checked for all users entry getting added.
	    //
	    if ((perm.equals("PUT") || perm.equals("DELETE"))) {
		continue;
	    }
	    checkForAll = true;
	}
	if (checkForAll == false) {
	    return;
	}

	// Check whether +User.* entry is present
	AclEntry allEntry = null;
	try {
	    allEntry = getAclEntryForAllUsers(true);
	} catch (Exception e) {
	    return;
	}

	if (checkPermissionsForAllUsers("GET", true)) {
	    removeEntry(caller, allEntry);
	} 
    }

    
    /**
     * Adds through addEntry, so the file is written and checkForAllUsers runs with the realm's
     * default ACL owner as the caller. Any exception is printed and yields false.
     */
    public boolean addPermissionsForAllUsers(String [] permission, boolean positive) {
	try {
	    /**
	     * Build the entry
	     */
	    AclEntry allEntry = getAclEntryForAllUsers(positive);
	    
	    for ( int i = 0; i < permission.length; i++)
		if (!allEntry.addPermission(new PermissionImpl(permission[i])))
		    return false;
	    
	    // add this entry to the acl
	    this.addEntry(realm.getDefaultAclOwner(), allEntry);
	}
	catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
	return true;
    }
    
    protected File aclFile;
    protected Realm realm;

    private	Vector	allowedHosts;
    private	Vector	deniedHosts;
    private boolean onlyHostEntries = false;

    private static String extension = ".acl";
};
