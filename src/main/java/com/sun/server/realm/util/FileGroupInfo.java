package com.sun.server.realm.util;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.BadRealmIOException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.util.Cache;

import java.io.IOException;
import java.security.acl.Group;
import java.util.Enumeration;

public
class FileGroupInfo
{
    public FileGroupInfo (Realm parent)
    	{ realm = parent; }
    
    private Realm	realm;

    /**
     * Returns an enumeration listing the names of existing groups
     * in this realm.
     *
     * <p><em>NOTE:</em>  Subsequent changes to these groups (such as their
     * destruction or creation) may not be reflected in the returned
     * list.  Similarly, groups of the same name may have been destroyed
     * and recreated since they were returned by this method.
     *
     * @exception BadRealmException if the information in this realm
     * is corrupt.
     */
    public Enumeration getGroupNames()
    throws BadRealmException
    {
	return FileGroup.list (realm);
    }
    
    /**
     * Accesses a specified realm group.
     *
     * @param name the name of the group being accessed 
     * @exception NoSuchGroupException if the group does not exist.
     * @exception BadRealmException if the information in this realm
     * is corrupt.
     * @see #makeGroup
     */
    public Group getGroup(String name)
    throws BadRealmException, NoSuchGroupException {
	Group g;

    // The lookup and the construction share one lock, so each name maps to a single cached
    // FileGroup. A group that is missing or unreadable throws before caching.
    synchronized (groupCache) {
	g = (Group)groupCache.get(name);
	if (g == null) {
	    g = new FileGroup(name, realm);
	    groupCache.put(name, g);
	}
	return g;
    }
    }
    
    /**
     * Creates an empty group with the specified name in this realm.
     *
     * @param name the name of the group 
     * @exception InUseException if the group already exists, or a user
     * with that name exists.
     * @exception BadRealmException if the information in this realm
     * is corrupt.
     * @see #deleteGroup
     */
    public Group makeGroup(String name)
    throws BadRealmException, InUseException
    {
        Group ret;
        
    synchronized (groupCache) {
        // Users and groups share one namespace, because group files resolve member names by trying
        // users first. A clash with an existing user is refused here.
        try {
	    realm.getUser(name);
	    throw new InUseException("Cannot create group named \""+name+
	        "\" because there is a user with that name");
	}
	catch (NoSuchUserException e) {
            // no such user, continue creating a group with that name
	}

	// make throws InUseException if the group file already exists, leaving the cache untouched.
	ret = FileGroup.make(name, realm);
        groupCache.put(name, ret);
	return ret;
    }
    }

    /**
     * Removes a realm group.
     *
     * @param name the name of the group 
     * @exception InUseException if the group is currently used in a policy.
     * @exception NoSuchGroupException if the group does not exist.
     * @exception BadRealmException if the information in this realm
     * is corrupt.
     * @see #makeGroup
     */
    public boolean deleteGroup (String name)
    throws BadRealmException, NoSuchGroupException, InUseException {
	// getGroup loads the group, throwing if it is missing. It is then checked against the realm's
	// policies before anything is deleted. Only the file deletion and the cache removal run under
	// the lock.
	Group	g = getGroup(name);

	// check if group in ACL
	realm.verifyNotInPolicies(g);

	// remove the group
	if (!(g instanceof FileGroup))
	    throw new BadRealmException(
		"Internal problem: Cannot process groups of type " +
		g.getClass().getName());

	try {
	synchronized (groupCache) {
	    ((FileGroup)g).delete();
	    // The cache entry is dropped only after the file is gone. If delete throws, the cached
	    // group stays.
	    groupCache.remove(name);
	    return true;
	}
	} catch (IOException e) {
	    String	mesg;

	    mesg = "Cannot delete group " + name + ": " + e.getMessage();
	    Realm.logError(e, mesg);
	    throw new BadRealmIOException(e, mesg);
	}
    }
    
    private Cache	groupCache = new Cache(19);
}
