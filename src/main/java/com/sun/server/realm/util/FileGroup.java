package com.sun.server.realm.util;

import com.sun.server.realm.BadGroupException;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.BadRealmIOException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import sun.security.acl.GroupImpl;

/**
 * <p>This class stores a realm group in a file.  Members are named by
 * strings, one per line, and must be users or groups of the realm.
 */
final
class FileGroup extends GroupImpl
{
    /**
     * Returns the file in which a group is stored.
     *
     * @param name the name of the group, which is also the same as
     *	the base name of the file where the information is stored.
     * @param realmDir the directory of the realm that references it.
     */
    private static File getFile (String name, File realmDir)
    {
	// The group file is the name plus ".grp" inside the realm directory, for example
	// "/r/staff.grp" with "/" as the separator.
	StringBuffer    b = new StringBuffer ();

	b.append(realmDir.getPath());
	b.append(File.separatorChar);
	b.append(name);
	b.append(extension);
	return new File(b.toString());
    }

    /**
     * Creates an empty group with the specified name in a realm.
     *
     * @param name the name of this group. 
     * @param realm the realm that will contain it.
     * @exception InUseException if the name is not unique in the realm.
     * @exception BadRealmException if the group file is corrupt.
     * @see #delete
     */
    static FileGroup make(String name, Realm realm)
    throws BadRealmException, InUseException
    {
	if (!isFileName(name))
	    throw new BadRealmException("invalid group name: " + name);
	File	f = getFile(name, realm.getRealmDir());

	if (f.exists ())
	    throw new InUseException("group exists: " + name);
	try {
	    // An empty file is written, and the constructor then reads it back as a group with no
	    // members.
	    FileOutputStream	fOut = new FileOutputStream(f);
	    fOut.close();
	    return new FileGroup(name, realm);

    	} catch (BadRealmException e) {
	    throw e;
	} catch (Exception e) {
 	    String	msg;
 
 	    msg = "error creating group"
		+ ", realm = " + realm
		+ ", group = " + name;
	    Realm.logError(e, msg);
 	    if (e instanceof IOException)
 	        throw new BadRealmIOException((IOException)e, msg);
 	    else
		throw new BadRealmException(msg);
	}
    }

    // true if the name denotes a file directly inside the realm directory
    private static boolean isFileName(String name)
    {
	// A null name passes this check. Otherwise only a bare file name passes, so "a/b" and "../b"
	// are rejected.
	return name == null || new File(name).getName().equals(name);
    }

    /**
     * Lists the names of existing groups in this realm.
     *
     * <p><em>NOTE:</em>  Subsequent changes to these groups (such as their
     * destruction or creation) will not be reflected in the returned
     * list.  Similarly, groups of the same name may have been destroyed
     * and recreated since they were returned by this method.
     *
     * @param realm the realm whose groups are being listed
     * @see #delete
     */
    static Enumeration list(Realm realm) throws BadRealmException {
	File	realmDir = realm.getRealmDir();
	Vector	retval = new Vector(10, 10);
	String	ret [] = realmDir.list();

	// The group name is the text before the first ".grp", so "staff.grp" lists as "staff".
	for (int i = 0; i < ret.length; i++)
	    if (ret[i].endsWith(extension))
		retval.addElement(ret[i]
		    .substring(0, ret[i].indexOf(extension)));

	return retval.elements();
    }

    /**
     * Accesses a specified realm group.
     *
     * @param name the name of the group being accessed 
     * @param realm the realm containing the group.
     * @exception NoSuchGroupException if the group does not exist.
     * @exception BadRealmException if the group file is corrupt or is
     *		of an unexpected type.
     * @see #delete
     */
    FileGroup(String name, Realm realm)
    throws NoSuchGroupException, BadRealmException
    {
	// The name is checked only after super(name), because super must come first in a constructor.
	super(name);
	this.realm = realm;
	if (!isFileName(name))
	    throw new NoSuchGroupException(
		  "realm = " + realm
		+ ", group = " + name);
	f = getFile(name, realm.getRealmDir());
	if (!f.exists())
	    throw new NoSuchGroupException(
		  "realm = " + realm
		+ ", group = " + name);
	DataInputStream in = null;

	try {
	    in = new DataInputStream(new FileInputStream(f));
	    // The file holds one member per line, trimmed. Users are tried before groups, so a name
	    // that is both resolves to the user. A name that is neither aborts construction with
	    // BadGroupException.
	    for (;;) {
		String member = in.readLine();

		if (member == null)
		    break;
		// add this member to the group.
		member = member.trim();

		// is the member a user?
		try {
		    super.addMember(realm.getUser(member));
		} catch (NoSuchUserException e) {
		    // may be a group, try to get that
		    try {
			super.addMember(realm.getGroup(member));
		    } catch (Exception fe) {
			String msg;
			msg = "no such group member: "
			    + " realm = " + realm
			    + ", group = " + name
			    + ", member = " + member;
			Realm.logError(e, msg);
			throw new BadGroupException(msg);
		    }
		}
	    }
	} catch (IOException e) {
	    String msg;
	    msg = "reading group"
		+ ", , " + "realm = " + realm
		+ ", group = " + name;
	    Realm.logError(e, msg);
	    throw new BadRealmIOException(e, msg);
	} finally {
	    // Close errors are ignored here, so they cannot hide an exception from the reading loop.
	    if (in != null) {
		try { in.close(); } catch (IOException e) {}
	    }
	}
    }

    public Realm getRealm()
    {
	return realm;
    }
	
    /**
     * Removes a realm group by deleting its file.
     *
     * @exception IOException if removing the file failed.
     * @see #make
     */
    void delete() throws IOException
    {
	if (!f.exists())
	    throw new IOException("Group already deleted: " + this);
	// Missing and undeletable files are reported as separate IOException messages.
	if (!f.delete())
	    throw new IOException("Cannot delete group file " + f);
    }

    public boolean addMember(Principal p)
    {
        boolean ret;
    
        if (ret = super.addMember(p)) {
            /*
             * write the new member name
             */
            try {
                sync();
            } catch (IOException e) {
                Realm.logError(e, "FileGroup addMember failed for " + p);
                return false;
            }
        }
        
        return ret;
    }

    public boolean removeMember(Principal p)
    {
        boolean ret;
    
        if (ret = super.removeMember(p)) {
            /*
             * rewrite the member list
             */
            try {
                sync();
            } catch (IOException e) {
                Realm.logError(e, "FileGroup removeMember failed for " + p);
                return false;
            }
        }
        
        return ret;
    }

    /**
     * The whole member list is rewritten in place, one toString() per line, matching what the
     * constructor reads. A deleted group's file is never recreated by a later member change.
     */
    private synchronized void sync() throws IOException {
        if (!f.exists())
            throw new IOException("group was deleted: " + this);
        
        FileOutputStream out = new FileOutputStream(f);
        PrintStream s = new PrintStream(out);
        
        for (Enumeration members = super.members(); members.hasMoreElements();)
            s.println(members.nextElement().toString());
        
        s.close();
        if (s.checkError())
            throw new IOException("error writing group file " + f);
    }

    

    private File	f;
    private Realm	realm;

    private static String extension = ".grp";
}
