/*
 * Collects name/value definitions for a request by walking from the request URI up to the root and
 * reading a default.definitions properties file at each level where one exists. Files nearer the
 * requested resource win: the walk goes deepest first, and a key is stored only the first time it
 * is seen.
 */
package com.sun.server.webserver.presentation;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;

public class DefinitionManager {
    private ServletContext context;

    private static String defaultStyleName = "default";
    private static String definitionExtension = ".definitions";

    public DefinitionManager(ServletContext context) {
	this.context = context;
    }

    public Hashtable getDefinitions(String requestURI) {
	Hashtable definitions = new Hashtable();

	String currentPath = requestURI;
	File definitionsFile = null;
	// The loop ends once chopUriPath returns null, which happens only after a path of one
	// character or less, such as "/", has been checked.
	while (currentPath != null) {
	    // A path ending in "/" gets the file name appended directly; any other path gets a
	    // separator first, so the full request URI is also tried as a directory.
	    if (currentPath.endsWith("/"))
		definitionsFile = new File(context.getRealPath(currentPath) + 
					   defaultStyleName +
					   definitionExtension);
	    else
		definitionsFile = new File(context.getRealPath(currentPath) +
					   File.separator + defaultStyleName +
					   definitionExtension);
	    // Load up definitions if file exists
	    if (definitionsFile.exists())
		loadDefinitions(definitionsFile, definitions);
	    
	    // Chop off the last portion of the URI path
	    currentPath = chopUriPath(currentPath);
	}

	return definitions;
    }

    /**
     * Returns the parent URI path, for example "/a/b/page.html" gives "/a/b", then "/a", then "/",
     * then null. A last slash at index 0 or 1 gives "/".
     */
    protected String chopUriPath(String uri) {
	String choppedPath = null;
	if (uri.length() > 1) {
	    int lastSlashIndex = uri.lastIndexOf("/");
	    if (lastSlashIndex > 1)
		choppedPath = uri.substring(0, lastSlashIndex);
	    else
		choppedPath = "/";
	}
	return choppedPath;
    }

    /**
     * If opening or parsing the file fails, the exception is swallowed and this file adds no keys.
     */
    private void loadDefinitions(File definitionsFile, Hashtable table) {
	Properties props = new Properties();
	try {
	    FileInputStream in = new FileInputStream(definitionsFile);
	    try {
		props.load(in);
	    } finally {
		in.close();
	    }
	    for (Enumeration e = props.keys(); e.hasMoreElements(); ) {
		String key = (String)e.nextElement();
		String value = props.getProperty(key);

		// Only add value to hashtable if none was found in properties
		// that are nearer to the target resource
		if (!table.containsKey(key))
		    table.put(key, value);
	    }
	}catch (Exception e) {}
    }
    
}
