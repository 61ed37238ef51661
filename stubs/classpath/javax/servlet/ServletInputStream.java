/*
 * Stand-in for the Servlet API 2.0 class javax.servlet.ServletInputStream, written from the
 * project's callers and subclasses.
 */
package javax.servlet;

import java.io.InputStream;

/**
 * The stream a servlet reads a request body from. The server supplies the
 * subclass.
 */
public abstract class ServletInputStream extends InputStream {

    /**
     * Unlike the Servlet API class, this stub has no readLine.
     */
    protected ServletInputStream() {
    }
}
