package com.sun.server.realm.otp;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.ChallengeResponseAuth;
import com.sun.server.realm.NoAuthenticationException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.sun.server.security.otp.ServerGenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * <p> This class implements operations on users of the otp realm.
 * When authenticating, it checks to make sure that no authentication
 * is already occurring, which might cause the correct response to
 * get re-used.
 *
 */
public class OtpUser implements User, ChallengeResponseAuth
{
    private OtpRealm		realm;
    private ServerGenerator	generator;
    private boolean		challenging;

    // descriptive information; not crypt-specific
    private String	name;

    private String	fullname;
    private String	home;
    private String	mailHost;
    private String	httpHost;
    private String	cmsdHost;

    OtpUser (OtpRealm realm)
    { this.realm = realm; }

    protected OtpUser (OtpRealm realm, String name, ServerGenerator generator)
    {
	this.realm = realm;
	this.name = name;
	this.generator = generator;
    }

    /** Writes one user's state */
    public void write (DataOutput out)
    throws IOException
    {
	// Record layout: UTF name, generator state, then five optional strings in this fixed order;
	// read must consume them in the same order.
	out.writeUTF (name);
	generator.write (out);

	// rest of this is horribly hardwired
	optionalString (out, fullname);
	optionalString (out, home);
	optionalString (out, mailHost);
	optionalString (out, httpHost);
	optionalString (out, cmsdHost);
    }

    private void optionalString (DataOutput out, String s)
    throws IOException
    {
	// A presence flag, followed by the UTF text only when present, so null round-trips as null.
	out.writeBoolean (s != null);
	if (s != null)
	    out.writeUTF (s);
    }

    /** Overwrites just the generator state */
    void writeGenerator (RandomAccessFile out)
    throws IOException
    {
	// The file must be positioned at the start of this user's record. The name is read past, not
	// rewritten. The new generator state must serialize to the same length as the old, because the
	// optional fields that follow are left in place.
	out.readUTF(); // discard name, we found it
	generator.write (out);
    }

    /** Reads one user's state */
    public void read (DataInput in)
    throws IOException, NoSuchAlgorithmException
    {
	name = in.readUTF ();
	generator = ServerGenerator.read (in);

	// rest of this is horribly hardwired
	fullname = optionalString (in);
	home = optionalString (in);
	mailHost = optionalString (in);
	httpHost = optionalString (in);
	cmsdHost = optionalString (in);
    }

    private String optionalString (DataInput in)
    throws IOException
    {
	if (in.readBoolean ())
	    return in.readUTF ();
	return null;
    }


    /**
     * Returns the realm defining this user.
     */
    public Realm getRealm ()
    { return realm;
    }

    public String getName ()
    { return name; }


    public String getHome ()
    { return home; }

    public void setHome (String path)
    throws NoSuchUserException, BadRealmException
    {
	this.home = path;
	// Every setter rewrites the whole user file through the realm.
	realm.update (this);
    }

    public String getFullname ()
    { return fullname; }

    public void setFullname (String name)
    throws NoSuchUserException, BadRealmException
    {
	this.fullname = name;
	realm.update (this);
    }


    public String getMailServer ()
    { return mailHost; }

    public void setMailServer (String host)
    throws NoSuchUserException, BadRealmException
    {
	this.mailHost = host;
	realm.update (this);
    }

    public String getHttpProxy ()
    { return httpHost; }

    public void setHttpProxy (String host)
    throws NoSuchUserException, BadRealmException
    {
	this.httpHost = host;
	realm.update (this);
    }

    public String getCalendarServer ()
    { return cmsdHost; }

    public void setCalendarServer (String host)
    throws NoSuchUserException, BadRealmException
    {
	this.cmsdHost = host;
	realm.update (this);
    }


    /**
     * Returns one of the fixed set of descriptive attributes.
     */
    public Object getAttribute (String name)
    {
	// Names are case-sensitive; "webhost" maps to the HTTP proxy and "calendar" to the calendar
	// server.
	if ("fullname".equals (name))
	    return fullname;
	if ("home".equals (name))
	    return home;
	if ("mailhost".equals (name))
	    return mailHost;
	if ("webhost".equals (name))
	    return httpHost;
	if ("calendar".equals (name))
	    return cmsdHost;
	return null;
    }

    /** Not a particularly useful routine */
    public Enumeration getAttributeNames ()
    { return null; }


    public boolean isAuthenticationEnabled ()
    { return generator.isEnabled (); }


    public boolean isChallenging ()
    { return challenging; }

    /**
     * Call this method when a challenge gets cancelled or is
     * complete, to clear a flag so that later authentications
     * do not fail.
     */
    public void clearIsChallenging ()
    { challenging = false; }

    /**
     * Assigns a new generator to this user.
     *
     * @exception BadRealmException If an unknown exception occurs.
     * @exception NoSuchUserException If this user doesn't exist.
     */
    public synchronized void setGenerator (ServerGenerator g)
    throws BadRealmException, NoSuchUserException
    {
	challenging = false;
	// Resets any outstanding challenge, stores a clone of g, and persists only the generator part
	// of the record.
	generator = (ServerGenerator) g.clone ();
	realm.update (this, true);
    }


    /**
     * Returns a challenge string from the user's generator.
     *
     * @exception NoAuthenticationException If you can't do PW authentication.
     * @exception SecurityException If authentication was already started.
     */
    public
    synchronized String getChallenge ()
    throws NoAuthenticationException
    {
	if (!generator.isEnabled ())
	    throw new NoAuthenticationException (
		"User Authentication Disabled:  " + getName ());

	// Only one challenge may be outstanding. A second request before authenticate or
	// clearIsChallenging throws, so one correct response can't be replayed.
	if (challenging)
	    throw new SecurityException ("challenge in process");
	challenging = true;
	
	return generator.getChallenge ();
    }

    /**
     * Authenticates a user, given that user's response to a
     * challenge
     *
     * @param challenge Challenge sent in by a remote client.
     * @param response Challenge response.
     * @exception BadRealmException If an unknown exception occurs.
     * @exception NoSuchUserException If this user doesn't exist.
     */
    public
    synchronized boolean authenticate (String challenge, String response)
    throws BadRealmException, NoSuchUserException
    {
	boolean result;
	    
	// With no outstanding challenge, or a challenge other than the generator's current one, this
	// returns false without saving state or clearing the flag.
	if (!challenging)
	    return false;
	if (!generator.getChallenge().equals(challenge))
	    return false;

	result = generator.validateResponse (response);

	// overwrite the record, saving updated generator state
        realm.update (this, true);
	challenging = false;
	return result;
    }

    /** Returns "One Time Password" */
    public String getChallengeType ()
    { return "One Time Password"; }
}
