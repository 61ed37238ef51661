/*
 * Stand-in for the Servlet API 2.0 interface javax.servlet.ServletRequest, written from the
 * project's callers and implementers.
 */
package javax.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The data a client sends to a servlet: the connection's addresses, the
 * body, the parameters and attributes of the request.
 */
public interface ServletRequest {

    /**
     * Returns the length of the body, or -1 if unknown.
     */
    public int getContentLength();

    /**
     * Returns the MIME type of the body, or null.
     */
    public String getContentType();

    /**
     * Returns the protocol and version, e.g. "HTTP/1.0".
     */
    public String getProtocol();

    /**
     * Returns the scheme of the request URL, e.g. "http".
     */
    public String getScheme();

    /**
     * Returns the host name of the server that received the request.
     */
    public String getServerName();

    /**
     * Returns the port the request was received on.
     */
    public int getServerPort();

    /**
     * Returns the IP address of the client.
     */
    public String getRemoteAddr();

    /**
     * Returns the host name of the client.
     */
    public String getRemoteHost();

    /**
     * Returns the file system path for a virtual path, or null.
     */
    public String getRealPath(String path);

    /**
     * Returns the body as a binary stream.
     */
    public ServletInputStream getInputStream() throws IOException;

    /**
     * Returns the first value of the named parameter, or null.
     */
    public String getParameter(String name);

    /**
     * Returns all values of the named parameter, or null.
     */
    public String[] getParameterValues(String name);

    /**
     * Returns the names of the parameters as Strings.
     */
    public Enumeration getParameterNames();

    /**
     * Returns the named request attribute, or null.
     */
    public Object getAttribute(String name);

    /**
     * Returns the body as text.
     */
    public BufferedReader getReader() throws IOException;
}
