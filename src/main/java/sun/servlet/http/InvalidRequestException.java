package sun.servlet.http;

import java.io.IOException;

/**
 * Thrown while reading a request whose request line or headers are not
 * valid HTTP.  The connection handler answers it with 400 Bad Request.
 */
public class InvalidRequestException extends IOException {

    /**
     * Constructs an exception without a detail message.
     */
    public InvalidRequestException() {
	// Being an IOException, it passes through the request reading code's throws IOException
	// clauses without wrapping.
	super();
    }

    /**
     * Constructs an exception with the given detail message.
     */
    public InvalidRequestException(String msg) {
	super(msg);
    }
}
