package com.sun.server.realm.otp;

import com.sun.server.realm.BadUserException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.User;
import com.sun.server.security.otp.ServerGenerator;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import com.sun.server.util.Cache;

/**
 * <p> This class manages the User objects for a the one-time password
 * realm.  They have names, fullnames, home directories, pointers to
 * default servers, and state for a one-time password generator.
 *
 */
public class OtpUserFile
{
    private OtpRealm	realm; 
    private File	file;
    private RandomAccessFile fd;

    public OtpUserFile (OtpRealm realm, File file)
    throws IOException
    {
	this.realm = realm;
	this.file = file;

	// check if a "tmp" version should become current
	if (! this.file.exists ()) {
	    File recoveredFile = getTempfileName (false);

	    if (recoveredFile.exists ())
		rename (recoveredFile);
	}

	// open/create it
	this.fd = new RandomAccessFile (file, "rw");
    }

    private Cache activeUsers = new Cache ();

    /* inherit documentation */
    public synchronized Enumeration getUserNames ()
    throws IOException, BadUserException
    {
	Vector	copy = new Vector ();
	OtpUser	u = null;

	fd.seek (0);
	while ((u = nextUser (u)) != null)
	    copy.addElement (u.getName ());
	return copy.elements ();
    } 

    /* inherit documentation */
    public User getUser (String name)
    throws IOException, NoSuchUserException, BadUserException
    {
	// got it quickly?
	OtpUser u = (OtpUser) activeUsers.get (name);
	// A cached user is the same object on every later lookup, so its challenge state is shared
	// among callers.
	if (u != null)
	    return u;

	// hunt till we find it
	synchronized (this) {
	    fd.seek (0);
	    while ((u = nextUser (u)) != null) {
		if (u.getName ().equals (name)) {
		    activeUsers.put (name, u);
		    return u;
		} 
	    }
	}
	throw new NoSuchUserException (name);
    }

    /** Add a user, given name and generator */
    public synchronized OtpUser addUser (String name, ServerGenerator g)
    throws IOException, InUseException, BadUserException
    {
	// already have such a user?
	try {
	    // Only NoSuchUserException lets the add proceed; finding the user throws InUseException,
	    // and I/O or format errors pass through.
	    getUser (name);
	    throw new InUseException (name);
	} catch (IOException e) {
	    throw e;
	} catch (BadUserException e) {
	    throw e;
	} catch (NoSuchUserException e) {
	    // we don't, add it:
	}

	OtpUser u = new OtpUser (realm, name, g);
	// New records are appended at the end of the file.
	fd.seek (fd.length ());
	u.write (fd);

	activeUsers.put (name, u);
	return u;
    }

    /* inherit documentation */
    public synchronized void deleteUser (String name)
    throws IOException, NoSuchUserException, BadUserException
    {
	OtpUser u = null;
	int deleted = 0;

	try {
	    // create a tmpfile to hold the result
	    File tmpfile = getTempfileName (true);
	    RandomAccessFile tmpfd;
	    tmpfd = new RandomAccessFile (tmpfile, "rw");

	    // copy selected users from original to tmp file.
	    fd.seek (0);
	    // nextUser:read, user->write, ...
	    while ((u = nextUser (u)) != null) 
		if (u.getName ().equals (name))
		    deleted = 1;
		else
		    u.write (tmpfd);

	    // Some user got deleted?
	    if (deleted != 0) {

		// Tmp file became new permanent file
		rename (tmpfile);

		// switch to the new realm file
		fd = tmpfd;
		activeUsers.remove (name);

	    } else {

		// Tmp file wasn't used
		tmpfd.close ();
		tmpfile.delete ();

		// no such user
		throw new NoSuchUserException (name);
	    }

	} catch (IOException e) {
	    throw e;
	} catch (BadUserException e) {
	    throw e;
	}
    }

    /** inherits documentation */
    synchronized void update (OtpUser user, boolean generatorOnly)
    throws IOException, NoSuchUserException, BadUserException
    {
	if (generatorOnly) {
	    rewriteGenerator (user);
	    return;
	}

	// we have to rewrite the whole file to replace the user.
	OtpUser u = null;
	int replaced = 0;

	// The file is rebuilt into the temp file, which replaces the original only when the user was
	// found.
	try {
	    // create a tmpfile to hold the result
	    File tmpfile = getTempfileName (true);
	    RandomAccessFile tmpfd;
	    tmpfd = new RandomAccessFile (tmpfile, "rw");

	    // copy selected users from original to tmp file.
	    fd.seek (0);
	    // nextUser:read, user->write, ...
	    while ((u = nextUser (u)) != null) 
		if (u.getName().equals (user.getName ())) {
		    user.write (tmpfd);
		    replaced = 1;
		} else
		    u.write (tmpfd);

	    // Some user got replaced?
	    if (replaced != 0) {

		// Tmp file became new permanent file
		rename (tmpfile);

		// switch to the new realm file
		fd = tmpfd;

	    } else {

		// tmp file wasn't used
		tmpfd.close ();
		tmpfile.delete ();

		// no such user
		throw new NoSuchUserException (user.getName ());
	    }

	} catch (IOException e) {
	    throw e;
	} catch (BadUserException e) {
	    throw e;
	}
    }

    /** Overwrites just the generator state */
    private void rewriteGenerator (OtpUser user)
    throws IOException, NoSuchUserException, BadUserException
    {
	OtpUser u = null;
	long anchor = 0;

	// look for a particular user
	fd.seek (anchor);
	while ((u = nextUser (u)) != null) {
	    if (u.getName ().equals (user.getName ())) {
		// anchor is the start offset of the matching record, so writeGenerator overwrites it in
		// place.
		fd.seek (anchor);
		user.writeGenerator (fd);
		return;
	    }
	    // After a non-matching record, the pointer sits at the start of the next one.
	    anchor = fd.getFilePointer ();
	}
	throw new NoSuchUserException (user.getName ());
    }

    /** Gets next user from file, must be positioned on record boundary */
    private OtpUser nextUser (OtpUser last)
    throws IOException, BadUserException
    {
	OtpUser retval;

	try {
	    // Reuses last when given, so each record read overwrites the previous object's fields;
	    // callers must take what they need before reading the next.
	    retval = (last == null) ? (new OtpUser (realm)) : last;
	    retval.read (fd);
	} catch (EOFException e) {
	    return null;
	} catch (NoSuchAlgorithmException e) {
	    throw new BadUserException ("Can't read next user, no such algorithm "
		+ e.getMessage ());
	}

	return retval;
    }

    private void rename (File newName)
    throws IOException
    {
	// XXX rename is ugly/inefficient
	file.delete ();
	newName.renameTo (file);
    }

    // file.tmp is "recovery" file for updates.
    private File getTempfileName (boolean doCleanup)
    {
	File tmp = new File (file.getParent (), "otp-users.tmp");
	// Removing a leftover temp file first makes each rewrite start empty.
	if (doCleanup && tmp.exists ())
	    tmp.delete ();
	return tmp;
    }
}
