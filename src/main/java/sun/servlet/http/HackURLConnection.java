package sun.servlet.http;

import java.net.URL;
import java.net.URLConnection;

/**
 * Gives the servlet runner the URLConnection guess of a MIME type from a
 * file name. Never instantiated.
 */
abstract class HackURLConnection extends URLConnection {

    /**
     * The private constructor of an abstract class keeps it from being instantiated; only the
     * static method is used.
     */
    private HackURLConnection(URL url) {
	super(url);
    }

    /**
     * Returns the MIME type guessed from the file name's extension, or
     * null if it is not known.
     */
    public static String guessContentTypeFromName(String fname) {
	return URLConnection.guessContentTypeFromName(fname);
    }
}
