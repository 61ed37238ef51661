/*
 * Implements the user-account admin commands: listing, adding, changing passwords and removing
 * users in a realm chosen from the request arguments. Each handler first asks AdminUtil.getRealm
 * for the realm and returns without writing anything more when it gets null. Otherwise it reports
 * the outcome on the servlet output stream through servlet.succeed or servlet.fail. Passwords
 * arrive BASE64-encoded in the "password" argument and are decoded before use. Add and modify
 * accept only a SharedPasswordRealm and throw BadRealmException for any other realm.
 */
package com.sun.server.http.admin;

import com.sun.server.http.AdminServlet;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.sharedpassword.SharedPasswordRealm;
import com.sun.server.util.BASE64Decoder;
import com.sun.server.util.ExProperties;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;

public class UserAdmin
{
    /**
     * Scratch buffer for list, kept as instance state; list resets it before use, so nothing
     * carries over from an earlier call.
     */
    private StringBuffer sb = new StringBuffer();

    // handles user list
    public void list(AdminServlet servlet,
		     ServletOutputStream out,
		     ExProperties args)
	 throws IOException, BadRealmException
    {
	Realm realm = AdminUtil.getRealm(servlet, out, args);
	if (realm == null) {
	    return;
	}

	// Success is reported before any names, so the name lines follow the success response on the
	// same stream.
	servlet.succeed(out);
	sb.setLength(0);
	
	// i counts names in the current chunk, and ch is the separator placed before the next name; it
	// is zero only for the very first name.
	int i = 0;
	char ch = 0;
	Enumeration names = realm.getUserNames();
	while (names.hasMoreElements()) {
	    String name = (String)names.nextElement();
	    // On the 101st name, the 100 buffered names are printed and the buffer restarts; ch keeps
	    // its newline, so each later chunk begins with a separator.
	    if (++i > 100) {
		out.println(sb.toString());
		sb.setLength(0);
		i = 0;
	    }
	    if (ch != 0) {
		sb.append(ch);
	    }
	    sb.append(name);
	    ch = '\n';
	}

	// Prints the final partial chunk; with no users at all this prints an empty line.
	out.println(sb.toString());
    }

    // handles user add
    public void add(AdminServlet servlet,
		    ServletOutputStream out,
		    ExProperties args)
	 throws IOException, BadRealmException
    {
	String name = args.getProperty("user");
	String password = args.getProperty("password");

	Realm realm = AdminUtil.getRealm(servlet, out, args);
	if (realm == null) {
	    return;
	}

	if (!(realm instanceof SharedPasswordRealm)) {
	    throw new BadRealmException("Realm \"" + realm.getName() +
				      "\" does not support creating user accounts.");
	}
	SharedPasswordRealm spr = (SharedPasswordRealm)realm;

	try {
	    BASE64Decoder decoder = new BASE64Decoder();
	    // Decoding turns the BASE64 argument into raw bytes, and the String constructor turns
	    // those bytes into text with the platform default charset.
	    byte[] decodedBytes = decoder.decodeBuffer(password);
	    password = new String(decodedBytes);
	    spr.createUser(name, password);
	    servlet.succeed(out);
	} catch (InUseException e) {
	    servlet.fail(out, e.getMessage());
	}
    }

    // handles user modify
    public void modify(AdminServlet servlet,
		       ServletOutputStream out,
		       ExProperties args)
	 throws IOException, BadRealmException
    {
	String  name = args.getProperty("user");
	String password = args.getProperty("password");

	Realm realm = AdminUtil.getRealm(servlet, out, args);
	if (realm == null) {
	    return;
	}

	if (!(realm instanceof SharedPasswordRealm)) {
	    throw new BadRealmException("Realm \"" + realm.getName() +
				      "\" does not support modifying user passwords.");
	}
	SharedPasswordRealm spr = (SharedPasswordRealm)realm;

	try {
	    /*
	      we propagate the new password to other active servers
	      only if we are the admin server and are modifying the
	      password of the admin user on the adminRealm realm
	    */
	    if ( servlet.isAdminServer()
		 && servlet.getUser().equals(name)
		 && realm.getName().equals("adminRealm")) {

		// propagate change to other outstanding admin servers
		ServerAdmin sa = (ServerAdmin)servlet.getCommandInstance("com.sun.server.http.admin.ServerAdmin");
		// Propagation runs before the local change, so the other servers get the request even if
		// changePassword below then throws NoSuchUserException.
		sa.propagateChange(servlet, "user", "modify", args);
	    }

	    // propagate change to this server
	    BASE64Decoder decoder = new BASE64Decoder();
	    byte[] decodedBytes = decoder.decodeBuffer(password);
	    password = new String(decodedBytes);
	    // An unknown user raises NoSuchUserException, which becomes a failure message rather than
	    // a thrown error.
	    spr.changePassword(name, password);
	    servlet.succeed(out);
	} catch (NoSuchUserException e) {
	    servlet.fail(out, "User " + name + " does not exist");
	}
    }

    // handles user remove
    public void remove(AdminServlet servlet,
		       ServletOutputStream out,
		       ExProperties args)
	 throws IOException, BadRealmException
    {
	String name = args.getProperty("user");

	Realm realm = AdminUtil.getRealm(servlet, out, args);
	if (realm == null) {
	    return;
	}

	try {
	    // Unlike add and modify, remove does not require a SharedPasswordRealm; deleteUser is
	    // called on whatever realm was found, and InUseException's message is passed back as the
	    // failure text.
	    realm.deleteUser(name);
	    servlet.succeed(out);
	} catch (NoSuchUserException e) {
	    servlet.fail(out, "User " + name + " does not exist");
	} catch (InUseException e) {
	    servlet.fail(out, e.getMessage());
	}
    }
}
