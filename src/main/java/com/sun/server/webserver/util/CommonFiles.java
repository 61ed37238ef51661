/*
 * Lists, once at construction, the directory entries whose names start with a given prefix.
 */
package com.sun.server.webserver.util;

import java.io.File;
import java.io.FilenameFilter;

class CommonFiles implements FilenameFilter
	{
	String[] fileArray;
	public String curDir = ".";
	public String nameToMatch;

	public CommonFiles (String args, String more)
		{
		curDir=args;
		nameToMatch=more;
		// Returns null when curDir is not a readable directory.
		fileArray = new File(curDir).list(this);		
		}

	public String[] getFileNameArray () {
		return fileArray;
		}

	public boolean accept (File dir, String name)
		{
		return name.startsWith(nameToMatch); 
		}
	}
