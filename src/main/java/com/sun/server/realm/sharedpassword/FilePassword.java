/*
 * Keeps a name-to-password table in memory, loaded once from a flat file of "user::base64" lines
 * at construction. Lookups and the user listing read only the table. setPasswd changes the table,
 * then rewrites the whole file by writing a temporary file beside it and renaming that over the
 * original. The accessors synchronize on the instance.
 */
package com.sun.server.realm.sharedpassword;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.BadRealmIOException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.util.BASE64Decoder;
import com.sun.server.util.BASE64Encoder;
import com.sun.server.util.CharacterDecoder;
import com.sun.server.util.CharacterEncoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class implements an array of users and their encoded passwords,
 * maintained in a flat file.
 */
final class FilePassword {

    // maps String -> String
    private Hashtable	table;
    private File    	file;

    /**
     * I/O failures become BadRealmIOException, and anything else thrown while parsing becomes
     * BadRealmException; both are logged first.
     */
    public FilePassword(String filename) throws BadRealmException {
	try {
	    file = new File(filename);
	    read();
	} catch (IOException e) {
	    Realm.logError(e, "Realm " + filename + " is bad");
	    throw new BadRealmIOException(e, filename);
	} catch (Exception e) {
	    Realm.logError(e, "Realm " + filename + " is bad");
	    throw new BadRealmException(filename);
	} 
    }

    //
    // Read from the flat file and load encoded passwords into hashtable.
    //
    private void read() throws IOException {
	String user, encodedPasswd, passwd;
	CharacterDecoder dec;
	DataInputStream in;
	FileInputStream fis;

	user = null;
	encodedPasswd = null;
	passwd = null;
	dec = new BASE64Decoder();
	fis = new FileInputStream(file);
	table = new Hashtable();
	in = new DataInputStream(fis);
	for (String line;
	     (line = in.readLine()) != null;
	     ) {
	    // Each ':' is a delimiter and empty tokens are skipped, so "alice::<base64>" yields
	    // exactly two tokens.
	    StringTokenizer tok = new StringTokenizer(line, "::");
	    // Reset on every line so that a line missing fields is skipped instead of reusing the
	    // previous line's values.
	    user = encodedPasswd = passwd = null;
	    if (tok.hasMoreTokens())
	        user = tok.nextToken();
	    if (tok.hasMoreTokens())
	        encodedPasswd = tok.nextToken();
	    if (encodedPasswd != null) {
	        byte [] buf = dec.decodeBuffer (encodedPasswd);
		// Each decoded byte becomes one char with a zero high byte; rewrite keeps the low byte of
		// each char, reversing this.
		passwd = new String(buf, 0);
	    }
	    // Blank or one-field lines are dropped, and a repeated user name keeps the last line's
	    // password.
	    if (user != null && passwd != null)
	        table.put(user, passwd);
	}
	fis.close();
    }

    //
    // Rewrite file with Hashtable data.
    //
    private void rewrite () throws IOException {

	File tempFile = new File(file.getParent(), "passwd.tmp");
	FileOutputStream fos;
	PrintStream tmpStr = null;
	CharacterEncoder enc;

	fos = new FileOutputStream(tempFile);
	tmpStr = new PrintStream(fos);
	enc = new BASE64Encoder();

	for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
	    String user = (String)e.nextElement();
	    String encodedPasswd = (String)table.get(user);
	    
	    byte [] passwd = new byte[encodedPasswd.length()];
	    encodedPasswd.getBytes(0, encodedPasswd.length(), passwd, 0);
	    String buf = enc.encodeBuffer(passwd);
	    tmpStr.print(user + "::" + buf);
	}

	// Write errors are checked before the original file is deleted, so a failed write leaves it
	// untouched; if the rename fails, the data survives only in passwd.tmp and the table.
	synchronized (this) {
	    fos.close();
	    if (tmpStr.checkError())
		throw new IOException("cannot write " + tempFile);
	    file.delete();
	    if (!tempFile.renameTo(file))
		throw new IOException("cannot rename " + tempFile + " to " + file);
	}
    }

    public synchronized String getPasswd(String name)
	throws NoSuchUserException {
	return (String)table.get(name);
    }
    public synchronized void setPasswd(String name, String passwd) 
	throws NullPointerException, BadRealmException {
	// A null password removes the user, and the table change stands even if the rewrite then
	// fails.
	if (passwd == null)
	    table.remove(name);
	else
	    table.put(name, passwd);
	try {
	    rewrite();
	} catch (IOException e) {
	    throw new BadRealmIOException(e, file.toString());
	}
    }
    public synchronized Enumeration users() {
	return table.keys();
    }

}
