/*
 * Loads realm implementations from property files in one parent directory, taken from the
 * java.server.realm.home property or else "realms". Each file names a class in "classname". get
 * instantiates that class reflectively, runs init with the file's properties, then setName
 * registers the realm in a shared cache so later calls reuse it. Subclasses supply ACL, user and
 * group storage. The base class builds default admin policies and a check that a principal is
 * unused from those abstract operations. The loadedRealms cache object also serves as the lock for
 * loading and naming.
 */
package com.sun.server.realm;

import com.sun.server.log.Log;
import com.sun.server.log.TraceLog;
import com.sun.server.security.ServletSecurity;
import com.sun.server.util.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Abstract class for realms used for authentication and authorization.
 *
 */
public abstract class Realm {

    /** base directory for realm files */
    private static String realmParentDir;

    /** Name of this realm. */
    private String myName;

    /** Directory of files for this realm. */
    private File realmDir;

    // cache of loaded realms
    private static Cache loadedRealms;

    /** default group name */
    private static final String adminGroupName = "adminGroup";

    /** default ACL name */
    private static final String adminAclName = "adminAcl";

    /*
     * -- static methods ----------------
     */

    static {
        String realmHome =
            System.getProperty("java.server.realm.home");
        if (realmHome == null) {
            realmParentDir = "realms";
        } else {
            realmParentDir = realmHome;
        }
        // The same Cache object is the monitor that get and setName lock on.
        loadedRealms = new Cache(3);
    }

    /**
     * When a security manager is installed, it must be a ServletSecurity, or the cast throws
     * ClassCastException.
     */
    private static void checkRealmAccess() {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            ((ServletSecurity) security).checkRealmAccess();
        }
    }

    private static Realm instantiate(File realmFile)
                              throws NoSuchRealmException, BadRealmException,FileNotFoundException {
        Realm ret;
        Properties props;
        String className;

        try {
            if (!realmFile.exists() || !realmFile.isFile()) {
                throw new FileNotFoundException(realmFile.toString());
            } else {
                FileInputStream is = new FileInputStream(realmFile);

                props = new Properties();
                props.load(is);
                className = props.getProperty("classname");
                // newInstance needs a public no-argument constructor; init runs before the realm
                // has a name.
                ret = (Realm) Class.forName(className).newInstance();
                ret.init(props);
                return ret;
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (NoSuchRealmException e) {
            throw e;
        } catch (BadRealmException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            String msg = e.getMessage();
            if (e != null) {
                // toString keeps the exception class name in the message, e.g.
                // "java.lang.ClassNotFoundException: X" instead of just "X".
                msg = e.toString();
            }
            throw new NoSuchRealmException(msg);
        }
    }

    /**
     * Get the realm object with the given name, loading it if needed.
     *
     */
    public static Realm get(String name) throws NoSuchRealmException, BadRealmException {
        checkRealmAccess();

        // Lookup and load happen under one lock, so two callers asking for the same unloaded name
        // cannot both instantiate it.
        synchronized (loadedRealms) {
            Realm realm = (Realm) loadedRealms.get(name);
            if (realm == null) {
                File realmFile = null;
                try {
                    // E.g. parent "realms" and name "basic" give realms/basic on a system whose
                    // separator is '/'.
                    realmFile = new File(realmParentDir +
                                        File.separatorChar + name);
                    realm = instantiate(realmFile);
                } catch (FileNotFoundException e) {
                    throw new NoSuchRealmException("Realm \'" + name +
                        "\' can't be instantiated, file \'" + realmFile
                            + "\' does not exist");
                }

                // setName locks loadedRealms again, which Java allows because monitors are
                // reentrant; if init already named the realm, this call changes nothing.
                realm.setName(name);
                return realm;
            } else {
                return realm;
            }
        }
    }

    public static Enumeration getRealmNames() {
        checkRealmAccess();

        // Every regular file in the parent directory counts as a realm name; subdirectories are
        // skipped.
        String[] realmNames = 
            (new File(realmParentDir)).list();
        Vector goodNames = new Vector();
        for (int i = 0; i < realmNames.length; i++) {
            StringBuffer sb =
                new StringBuffer(realmParentDir.length() + 1 + realmNames[i].length());
            sb.append(realmParentDir);
            sb.append(File.separatorChar);
            sb.append(realmNames[i]);
            if (((new File(sb.toString())).isFile())) {
                goodNames.addElement(realmNames[i]);
            }
        }
        return goodNames.elements();
    }

    /*
     * -- non-static methods ----------------
     */
    /*
     * Realm-specific functionality
     */
    public abstract Acl getAcl() throws BadRealmException;
    /**
     * verifyNotInPolicies and setDefaultPolicies are built only from these abstract operations, so
     * their behaviour follows each subclass's storage.
     */
    public abstract Enumeration getAclNames() throws BadRealmException;
    public abstract Acl getAcl(String name) throws NoSuchAclException, BadRealmException;
    public abstract Acl addAcl(String name, Principal principal) throws BadRealmException;
    public abstract void removeAcl(String name) throws NoSuchAclException, BadRealmException;
    public abstract Enumeration getUserNames() throws BadRealmException;
    public abstract User getUser(String name) throws NoSuchUserException, BadRealmException;
    public abstract void deleteUser(String name) throws NoSuchUserException, BadRealmException, InUseException;
    public abstract Principal getDefaultAclOwner() throws BadRealmException;
    public abstract Enumeration getGroupNames() throws BadRealmException;
    public abstract Group getGroup(String name) throws BadRealmException, NoSuchGroupException;
    public abstract Group addGroup(String name) throws BadRealmException, InUseException;
    public abstract boolean removeGroup(String name) throws BadRealmException, NoSuchGroupException, InUseException;

    /**
     * The friendly name of this realm.
     *
     */
    public final String getName() {
        return myName;
    }

    /**
     * Set the name of this realm.
     *
     */
    protected final void setName(String name) {
        // The first name wins; later calls return silently.
        if (myName != null) {
            return;
        }
        synchronized (loadedRealms) {
            // make sure no one's already using the name
            if (loadedRealms.get(name) != null) {
                // Thrown before myName is assigned, so the realm stays unnamed and uncached.
                throw new IllegalArgumentException("Realm name already used:  "
                                                   + name);
            }

            myName = name;

            loadedRealms.put(name, this);
        }
    }

    /**
     * Produce a printable representation of an object.
     *
     */
    public String toString() {
        return myName;
    }

    protected Realm() {
    }

    /**
     * Perform initialization for this realm.
     *
     */
    protected void init(Properties props)
            throws BadRealmException, NoSuchRealmException {
        String dirPath = props.getProperty("directory");
        File d = new File(dirPath);
        // A missing path also fails isDirectory, so it is reported as NoSuchRealmException too.
        if (!d.isDirectory()) {
            throw new NoSuchRealmException(
                        d + " is not a directory");
        }
        setRealmDir(d);
    }

    /**
     * Set the directory containing the files comprising this realm.
     *
     */
    protected void setRealmDir(File dir) {
        // The directory may be set only once, so a subclass calling this after super.init gets
        // IllegalArgumentException.
        if (realmDir != null) {
            throw new IllegalArgumentException("realm dir already set");
        }
        realmDir = dir;
    }

    /**
     * Create the default admin group and the ACL owned by it.
     *
     */
    protected void setDefaultPolicies() throws BadRealmException {
        try {
            // The group is a Principal, so it can own the ACL created next.
            Group adminGroup = addGroup(adminGroupName);
            addAcl(adminAclName, adminGroup);
        } catch (InUseException iu) {
            // error in creating ACL?
            throw new BadRealmException(iu.toString());
        }
    }

    public File getRealmDir() {
        return realmDir;
    }

    /**
    * Verify principal not in any policies before attempting removal
    *
    * @exception InUseException If principal is referenced in an ACL or group.
    */
    public void verifyNotInPolicies(Principal principal) throws
            BadRealmException, InUseException {
        String groupName;
        String aclName;
        Group group;
        Acl acl;
        // Groups are scanned first, then ACLs; the first reference found throws, and a principal
        // found in neither returns normally.
        Enumeration groupNames = getGroupNames();
        while (groupNames.hasMoreElements()) {
            groupName = (String) (groupNames.nextElement());
            try {
                group = getGroup(groupName);
                if (group.isMember(principal)) {
                    throw new InUseException(
                        "Principal \"" + principal + "\" is in group \"" + group + "\"");
                }
            } catch (InUseException ee) {
                throw ee;
            } catch (BadRealmException ee) {
                throw ee;
            } catch (Exception e) {
                String msg = "group membership test failed:  realm = "
                    + this + ", group = " + groupName
                    + ", principal = " + principal;
                Realm.logError(e, msg);
                throw new BadRealmException(msg);
            }
        }

        Enumeration aclNames = getAclNames();
        while (aclNames.hasMoreElements()) {
            aclName = (String) (aclNames.nextElement());
            try {
                acl = getAcl(aclName);
            } catch (NoSuchAclException e) {
                // should not occur
                String msg = "Cannot find ACL " + aclName + " in realm = " + this;
                Realm.logError(e, msg);
                throw new BadRealmException(msg);
            }
            // Ownership is checked first; only for a non-owner are the entries searched, comparing
            // principals with equals.
            if (acl.isOwner(principal)) {
                throw new InUseException(
                    "Principal \"" + principal + "\" owns ACL \"" + aclName
                        + "\"");
            } else { // verify if principal has permissions (i.e., in AclEntry)
                for (Enumeration aclEntries = acl.entries();
                        aclEntries.hasMoreElements();) {
                    if (((AclEntry) (aclEntries.nextElement())).getPrincipal().equals(
                            principal)) {
                        throw new InUseException(
                            "Principal \"" + principal
                                + "\" is granted a permission in ACL \""
                                + aclName + "\"");
                    }
                }
            }
        }
    }

    /**
     * Log an error to the error log.
     *
     */
    public static void logError(Exception e, String msg) {
        TraceLog l = Log.getErrorLog();
        // Holding the log's lock keeps the message and the exception trace together for other
        // writers that lock the same log.
        synchronized (l) {
            l.write(2, "*** Realm Exception:  " + msg);
            l.write(2, e);
        }
    }

    /**
     * Log an error to the error log.
     *
     */
    public static void logError(String msg) {
        TraceLog l = Log.getErrorLog();
        l.write(2, "*** Realm Error:  " + msg);
    }
}
