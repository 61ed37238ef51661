/*
 * A realm of one-time-password users kept in a file named "otp-users", with every read and write
 * done by an OtpUserFile. init opens that file and must run before any user method, since they all
 * use the users field. IOExceptions from the file are wrapped as BadRealmIOException with a
 * message naming the operation. update is package-private and is how OtpUser persists its changes.
 * Groups and ACLs are stubs that return empty, null or false.
 */
package com.sun.server.realm.otp;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.BadRealmIOException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.sun.server.security.otp.ServerGenerator;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Properties;

public class OtpRealm extends Realm {

    /**
     * Stays null until init runs.
     */
    private OtpUserFile	users;

    public void init (Properties props) throws BadRealmException {
	try {
	    // The relative name resolves against the working directory; OtpUserFile recovers a
	    // leftover otp-users.tmp if the file is missing, then opens it read-write.
	    File file = new File("otp-users");
	    users = new OtpUserFile (this, file);
	} catch (IOException e) {
	    throw new BadRealmIOException(e, "realm init failed");
	}
    }

    public Enumeration getUserNames ()
    throws BadRealmException
    {
	try {
	    // OtpUserFile reads the whole file from the start on each call and returns a snapshot of
	    // the names.
	    return users.getUserNames ();
	} catch (IOException e) {
	    throw new BadRealmIOException(e, "Can't enumerate users.");
	}
    }

    public User getUser (String name)
    throws NoSuchUserException, BadRealmException
    {
	try {
	    // A name seen before comes back as the cached OtpUser, so callers share one object and its
	    // challenge state.
	    return users.getUser (name);
	} catch (IOException e) {
	    throw new BadRealmIOException(e, "Can't look up users.");
	}
    }

    public void deleteUser (String name)
    {}

    public OtpUser addUser (String userName, ServerGenerator generator)
    throws InUseException, BadRealmException
    {
	try {
	    // Throws InUseException when the name exists; otherwise the record is appended at the end
	    // of the file and cached.
	    return users.addUser (userName, generator);
	} catch (IOException e) {
	    throw new BadRealmIOException(e, "Can't add user "+ userName);
	}
    }

    /**
     * With generatorOnly true, the generator bytes are overwritten in place; false copies every
     * record into otp-users.tmp and renames it over the file.
     */
    void update (OtpUser user, boolean generatorOnly)
    throws NoSuchUserException, BadRealmException
    {
	try {
	    users.update (user, generatorOnly);
	} catch (IOException e) {
	    throw new BadRealmIOException(e, "Can't update user "
		+ user.getName ());
	}
    }

    /**
     * Used by the OtpUser setters for descriptive fields.
     */
    void update (OtpUser user)
    throws NoSuchUserException, BadRealmException
    { update (user, false); }


    // groups not yet supported

    class GroupEnum implements Enumeration {

	/** always false */
	public boolean hasMoreElements () { return false; }

	/** always null */
	public Object nextElement () { return null; }
    }

    public Enumeration getGroupNames ()
    throws BadRealmException
    {
	return new GroupEnum();
    }

    public Group getGroup (String groupName)
    throws BadRealmException, NoSuchGroupException
    {
	throw new NoSuchGroupException(groupName);
    }

    public Group addGroup (String groupName)
    throws BadRealmException, InUseException
    {
	// Thrown unchecked rather than as the declared InUseException.
	throw new IllegalArgumentException(
	    "Creating groups in OTP realm is not supported");
    }

    public boolean removeGroup (String groupName)
    throws BadRealmException, NoSuchGroupException, InUseException
    { return false; }


    // ACL files not yet supported

    public Enumeration getAclNames ()
    throws BadRealmException
    { return null; }

    /**
     * ACL lookups return null rather than throwing, so callers must check for null.
     */
    public Acl getAcl ()
    throws BadRealmException
    { return null; }

    public Acl getAcl (String aclName)
    throws NoSuchAclException, BadRealmException
    { return null; }

    public Acl addAcl (String aclName, Principal owner)
    throws BadRealmException
    { return null; }

    public void removeAcl (String aclName)
    throws NoSuchAclException, BadRealmException
    {}

    public Principal getDefaultAclOwner ()
    throws BadRealmException
    { return null; }
}
