/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.ServletResponse, written from the
 * project's callers and implementers.
 */
package javax.servlet;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * What a servlet sends back to the client: the body's type and length, and
 * the body itself.
 */
public interface ServletResponse {

    /**
     * Sets the length of the body.
     */
    public void setContentLength(int len);

    /**
     * Sets the MIME type of the body.
     */
    public void setContentType(String type);

    /**
     * Returns a stream for a binary body.
     */
    public ServletOutputStream getOutputStream() throws IOException;

    /**
     * Returns a writer for a text body.
     */
    public PrintWriter getWriter() throws IOException;

    /**
     * Returns the character encoding the writer uses.
     */
    public String getCharacterEncoding();
}
