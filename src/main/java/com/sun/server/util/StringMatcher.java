package com.sun.server.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Match strings to map data that loosely resembles the shell's wildcard
 * facility.  Paths are expressed as strings of the form
 * "/apath/.../aPath/...", or if a key ends with the characters "://" it is
 * kept unchanged as a proxy key.<p>
 *
 * Keys may contain the wildcard character *.  A trailing wildcard is implied
 * for every key that does not start with one.<p>
 *
 * Virtual hosting is supported with paths of the form:
 * <pre>
 *   /~host/path
 * </pre>
 * All such keys are stored as "/~".  When a path of this form matches, the
 * first "$" in the target and the four characters after it are replaced by
 * the host, and the remaining path is appended.
 */
public class StringMatcher {
    /**
     * Maps each normalized key to its raw value string. The patterns live in rules, and the two
     * must be changed together.
     */
    private Hashtable table;
    
    private RegexpPool rules;

    public StringMatcher() {
	table = new Hashtable();
	rules = new RegexpPool();
    }

    /**
     * Create a String matcher table from a properties file.
     */
    public StringMatcher(InputStream stream) throws IOException {
	this();
	load(stream);
    }

    /**
     * Create a String matcher table from a map props file.
     */
    public StringMatcher(String mapFileName) throws IOException {
	this();
	load(mapFileName);
    }

    /**
     * Loads the string matcher from the named properties file.
     */
    public void load(String mapFileName) throws IOException {
	InputStream in = new BufferedInputStream(new FileInputStream(mapFileName));

	load(in);

	in.close();
    }

    /**
     * Causes the string matcher to load the given properties which are
     * in filter format (see ExProperties).
     */
    public void load(InputStream in) throws IOException {
	ExProperties props = new ExProperties();

	props.load(in);

	load(props);
    }

    /**
     * Loads the string matcher with the given properties.  
     */
    public void load(ExProperties props) {
	// Existing entries are dropped first, so after a load only the loaded keys remain, even if
	// some of them fail.
	this.clear();
	
	for(Enumeration e = props.keys(); e.hasMoreElements();) {
	    String key = (String)e.nextElement();
	    String value = (String)props.get(key);
	    
	    if( value == null )
		continue;

	    try {
		put(key, value.trim());
	    } catch(REException ex) {
	    }
	}
    }

    public String put(String key, String value) throws REException {

	// First do the standard key -> value maintenance
	key = normalize(key);
	Object obj = target(value);
	
	// This adds the implied trailing wildcard, so "/a" is registered as "/a*". An empty key throws
	// StringIndexOutOfBoundsException here.
	if( key.charAt(0) != '*' )
	    rules.add(key + "*", new StringMatchNode(key, obj));
	else
	    rules.add(key, new StringMatchNode(key, obj));

	// The table is updated only after rules.add succeeds, so an REException leaves it unchanged.
	value = (String)table.put(key, value);

	return value;
    }
    
    public String get(String key) {
	key = normalize(key);
	return (String)table.get(key);
    }

    public String remove(String key) {
	key = normalize(key);
	rules.delete(key.startsWith("*") ? key : key + "*");
	return (String)table.remove(key);
    }

    private String massagePath(String path) { 
      
      // Collapses each "//" repeatedly until none is left; for example "/a///b" becomes "/a/b".
      if (path.indexOf("//") == -1)
        return path;

      String p = path;

      while (p.indexOf("//") != -1) {
        int i = p.indexOf("//");
        p = p.substring(0,i) + p.substring(i+1);
      }
      return p;
    }

    /**
     * Find the matching target for a given path.
     */
    public StringMatchResult match(String path0) {

	rules.reset();

	StringMatchResult match = null;
	String path = massagePath(path0);
	String extra = null;
	
	// Only paths starting with "/~" take the virtual-host branch below.
	if( !path.startsWith("/~") ) {
	    return matchPath(path);
	}	

	match = (StringMatchResult) rules.matchNext(path);
	if (match == null)
		return null;
	// Drops everything up to and including the first '~'. For "/~foo/x/y" the host is "foo" and
	// extra is "/x/y".
	path = path.substring(path.indexOf("~") + 1, path.length());
	
	int i = path.indexOf("/");
	if (i != -1) {
	    extra = path.substring(i, path.length());
	    path = path.substring(0, i);
	}
	
	StringBuffer buf = null;
	String sPath = (String)match.getTarget();
	i = sPath.indexOf("$");
	if (i != -1) {
	    String a = sPath.substring(0, i);
	    // Skips the '$' and the four characters after it. With target "/www/$abcd/d", host "foo"
	    // and extra "/x", the result is "/www/foo/d/x". A target with fewer than four characters
	    // after '$' throws StringIndexOutOfBoundsException.
	    String b = sPath.substring(i+5, sPath.length());
	    buf = new StringBuffer();
	    buf.append(a);
	    if (path != null)
	        buf.append(path);
	    buf.append(b);
	    if (extra != null)
	        buf.append(extra);
	    match.target = buf.toString();
	    // The remaining path has already been appended to target, so rest is cleared. With no '$',
	    // the target and rest stay as matched.
	    match.rest = null;
	}
	return match;
    }

    public Enumeration paths() {
	return table.keys();
    }

    /**
     * Clear the string matcher
     */
    public void clear() {
	rules = new RegexpPool();
	table.clear();
    }

    /**
     * Removes redundant slashes ("//" -> "/") and a trailing slash.  Keys
     * starting with "/~" become "/~"; proxy keys are returned unchanged.
     */

    private static String normalize(String path) {

	// Every virtual-host key collapses to "/~", so only one such rule exists at a time and a later
	// one replaces it.
	if( path.startsWith("/~") )
	    return "/~";

        if( isProxy(path) )
	    return path;

	int length = path.length();
	if (length == 0) {
	    return path;
	}

	char newPath[] = new char[length];
	path.getChars(0, length, newPath, 0);

	char lastCh = newPath[0];
	char currCh = 0;
	int j = 1;
	
	// lastCh takes each source character, even a dropped one, so any run of slashes shrinks to
	// one; for example "/a//b/" becomes "/a/b".
	for (int i = 1; i < length;) {
            if (lastCh == '/' ) {
                currCh = newPath[i++];

                // prevent slash slash
                if( currCh != '/' )
                    newPath[j++] = currCh;
            }
            else {
                // normal character
                currCh = newPath[i++];
                newPath[j++] = currCh;
            }

	    lastCh = currCh;
	}

	// A trailing slash is removed unless the whole result is "/".
	if (j > 1 && newPath[j - 1] == '/') {
	    j--;
	}

	return new String(newPath, 0, j);
    }

    public String toString() {
	return rules.toString();
    }

    /**
     * Allows derived classes to extend
     */
    Object target(String value) {
	return value;
    }

    private StringMatchResult matchPath(String path) {
	
	rules.reset();
	StringMatchResult bestMatch;

	// Tries successive matches and takes the first whose rest is empty or starts with '/'. The
	// root rule "/" is taken without that check.
	while (true) {
	    bestMatch = (StringMatchResult) rules.matchNext(path);
	    if (bestMatch == null) {
		return null;
	    }
	    if (bestMatch.getMatchedPath().equals("/")) {
		return bestMatch;
	    }
	    String rest = bestMatch.rest;
	    if (rest.length() == 0 || rest.charAt(0) == '/') {
		return bestMatch;
	    }
	}
    }

    private static boolean isProxy(String s) {
	if( s.endsWith("://") )
	    return true;

	return false;
    }
}
