package sun.security;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

//
// Obtain key values stored in the filesystem
//
public
class AuthFile extends AuthContext {
    //
    // Get values for keys from the file system
    //
    protected Object trustedGet(Object key) {
	// Only the passphrase can be supplied. Every other key falls through to null.
	if (key != AuthContext.getPassphraseIndex()) // can't get other values
	    return null;
	try {
	    String fileName = System.getProperty("user.passphrase_file");
	    if (fileName == null) {
		String keystoreFileName = System.getProperty("user.keystore");
		// If user.keystore is also unset, string concatenation gives the name "null.passphrase".
		fileName = keystoreFileName + ".passphrase";
	    }
	    FileReader fr = new FileReader(fileName);
	    BufferedReader br = new BufferedReader(fr);
	    // Only the first line is used. An empty file yields null, which AuthContext.get does not
	    // cache.
	    String phrase = br.readLine();
	    return phrase;
	} catch (IOException e) {
	    return null; // unable to get passphrase
	}
    }
} // class AuthFile
