package sun.security;

import java.io.DataInputStream;
import java.io.IOException;

//
// Obtains values for keys using the TTY
//
public
class AuthTTY extends AuthContext {
    // Entity we are getting the passphrase for
    private String entity = "private keys";

    //
    // Get values for keys from the TTY
    //
    protected Object trustedGet(Object key) {
	if (key != AuthContext.getPassphraseIndex()) // can't get other values
	    return null;
	try {
	    // The prompt goes to standard output.
	    System.out.println("Please enter passphrase for " + entity + ":");
	    System.out.print("Enter Passphrase:  ");
	    System.out.flush();
	    DataInputStream in = new DataInputStream(System.in);    
	    // At end of input this returns null, so AuthContext.get does not cache it and prompts
	    // again next time.
	    String phrase = in.readLine(); // passphrase in plain text
	    return phrase;
	} catch (IOException e) {
	    return null; // unable to get passphrase
	}
    }
} // class AuthTTY
