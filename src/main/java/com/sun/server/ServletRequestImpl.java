package com.sun.server;

import com.sun.server.util.SimpleHashtable;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

import sun.servlet.ServletConnection;

/**
 * The implementation of the request that is passed to servlets for service.
 */
public class ServletRequestImpl implements ServletRequest {

    // Servlet Connection
    private ServletConnection servletConnection;

    /**
     * parameters maps a name to a String[] of its values; attributes maps a name to an arbitrary
     * Object.
     */
    SimpleHashtable parameters;
    SimpleHashtable attributes;

    /* -------------------------------------------------------------- */

    /**
     * Returns the size of the entity in the posted message.
     * Always -1 (unknown) here.
     */
    public int getContentLength() {
	// -1 is the servlet API's value for an unknown length.
	return -1;
    }

    /**
     * Returns the MIME type of the entity in the posted message, or
     * returns null if not known.
     */
    public String getContentType() {
	return null;
    }

    /**
     * Returns the protocol name and major/minor version of the
     * request; not known here.
     */
    public String getProtocol() {
	return null;
    }

    /**
     * Returns the scheme name of the URL used in this request;
     * not known here.
     */
    public String getScheme() {
	return null;
    }

    /**
     * Gets the current HTTP server name, for use with building
     * request wrappers or forms which do redirects.
     */
    public String getServerName() {

	if (servletConnection != null) {
	    return servletConnection.getServerName();
	}
	// Without a connection a fixed server name is returned, never null.
	return "JavaServerToolkit";
    }

    /**
     * Gets the current HTTP server port for use with building
     * request wrappers or forms which do redirects.
     */
    public int getServerPort() {

	if (servletConnection != null) {
	    return servletConnection.getServerPort();
	}
	// -1 marks the port as unknown when there is no connection.
	return -1;
    }

    /**
     * Gets the IP address of the client sending the request.
     */
    public String getRemoteAddr() {

	if (servletConnection != null) {
	    return servletConnection.getRemoteAddr();
	}
	return null;

    }

    /**
     * Gets the host name of the client sending the request.
     */
    public String getRemoteHost() {

	if (servletConnection != null) {
	    return servletConnection.getRemoteHost();
	}
	return null;

    }

   /**
     * @deprecated
     */
    public String getRealPath(String path) {

	if (servletConnection != null) {
	    return servletConnection.getRealPath(path);
	}
	// Without a connection an empty string is returned rather than null.
	return "";
    }
   /**
     * Returns an input stream for reading binary data from the request.
     */
    public ServletInputStream getInputStream() throws IOException {

	if (servletConnection != null) {
	    // The cast requires the connection's stream to be a ServletInputStream, or a
	    // ClassCastException is thrown.
	    return (ServletInputStream) servletConnection.getInputStream();
	}

	throw new IOException ("getInputStream not implemented");
    }

    /**
     * Returns the value of the named parameter as a String.
     * Only the first value of a parameter is returned.
     */
    public String getParameter(String name) {

	String[] params = getParameterValues(name);
	// An empty values array is treated like a missing parameter.
	if (params != null && params.length > 0) {
	    return params[0];
	}
	return null;
    }

    /**
     * Returns all values of the named parameter, or null if there are none.
     */
    public String[] getParameterValues(String name) {

	return (String[]) parameters.get(name);
    }

    /**
     * Returns an enumeration of the names of the parameters in this request.
     */
    public Enumeration getParameterNames() {
	 return parameters.keys();
    }


    /**
     * Returns the value of the named attribute as an Object, or null
     * if no attribute of the given name exists.
     */
    public Object getAttribute(String name) {

	return attributes.get(name);
    }

	/**
	 * Always throws; request bodies are read only through getInputStream.
	 */
	public BufferedReader getReader() throws IOException {
		throw new IOException ("getreader: not implemented");
	}

    protected void setParameterValues(String key, String[] values) {

	parameters.put (key, values);
    }

    protected void addParameterValue(String key, String val) {

	// Values are appended in the order added, with duplicates kept. For example, ["a"] plus "b"
	// becomes a new array ["a","b"] that replaces the old one.
	String[] values = getParameterValues (key);
	if (values == null) {
	    parameters.put (key, new String[] {val});
	} else {
	    String[] newValues = new String [values.length + 1];
	    System.arraycopy(values, 0, newValues, 0, values.length);
	    newValues[values.length] = val;
	    parameters.put (key, newValues);
	}
    }

    protected void resetParameters() {

	parameters.clear();
    }

    protected void setAttribute(String key, Object value) {

	attributes.put(key, value);
    }

    protected void resetAttributes() {

	attributes.clear();
    }

   /* -------------------------------------------------------------- */

    protected ServletRequestImpl (ServletConnection conn) {

	servletConnection = conn;
	parameters = new SimpleHashtable();
	attributes = new SimpleHashtable();
    }

}
