/*
 * Extends Properties with its own key=value reader and a saver that rewrites an existing file
 * rather than writing it fresh. Loading splits each line at its first '=', skips lines that start
 * with '#' or lack '=', and joins lines ending in a backslash. Saving to a named file moves the
 * old file to a .bak copy and then copies it line by line. Comments and order are kept, known keys
 * are updated, removed keys are dropped and new keys are appended at the end.
 */
package com.sun.server.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ExProperties extends Properties {

	public ExProperties () {
		super();
	}

	public ExProperties (Properties defaults) {
		super(defaults);
	}

	public void load (String fname) throws IOException 
	{
		IOException ioex = null;
		// The stream is closed in finally, and a read error is rethrown only after the close.
		InputStream in = new BufferedInputStream(new FileInputStream(fname));
		try {
			load(in);
		} catch (IOException ie) {
			ioex = ie;
		} finally {
			in.close();
		}
		if (ioex != null)
			throw ioex;
	}
	
	public void load (InputStream in) throws IOException 
	{
		loadFrom(in);
	}

	public void load (File file) throws IOException 
	{
		load (file.getPath());
	}

	// Does not write out defaults 
	public void save (String fname, String comments) throws IOException 
	{
		backUpAndSave(fname, comments);
	}

	public void save (OutputStream out, String comments) 
	{
		saveTo (out,comments);
	}

	public void save (File file, String comments) throws IOException 
	{
		save (file.getPath(),comments);
	}

	public void merge (ExProperties to) 
	{
		// propertyNames includes the source's defaults, so those are copied in as ordinary
		// entries.
		for (Enumeration e = to.propertyNames();e.hasMoreElements();) {
			String key = (String)e.nextElement();
			String val = to.getProperty(key);
			put (key,val);
		}
	}

	public void replace (ExProperties to) 
	{
		for (Enumeration e = to.propertyNames();e.hasMoreElements();) {
			String key = (String)e.nextElement();
			// Only keys already present here are updated; keys new to this table are ignored.
			if (containsKey(key)) {
				String val = to.getProperty(key);
				put (key,val);
			}
		}
	}
		
	public void delete(ExProperties from) 
	{
		for (Enumeration e = from.propertyNames();e.hasMoreElements();) {
			String key = (String)e.nextElement();
			remove (key);
		}
	}
	
	public int getProperty (String key, int def) 
		throws NumberFormatException 
	{
		String val = getProperty(key);
		if (val != null)
			return Integer.parseInt(val);
		return def;
	}

	public long getProperty (String key, long def) 
		throws NumberFormatException 
	{
		String val = getProperty(key);
		if (val != null)
			return Long.parseLong(val);
		return def;
	}
	
	public boolean getProperty (String key, boolean def) 
	{
		String bool = getProperty(key);
		// Only the exact text true gives true; TRUE or yes give false.
		if (bool != null) 
			return bool.equals("true");
		return def;
	}

	public void setProperty_2 (String key, String val) 
	{
		put(key, val);
	}

	public void setProperty (String key, int val) 
	{
		put(key,String.valueOf(val));
	}

	public void setProperty (String key, long val)
	{
		put(key,String.valueOf(val));
	}

	public void setProperty (String key, boolean val) 
	{
		put (key, val ? "true" : "false");
	}


	private void loadFrom (InputStream in) throws IOException 
	{
		DataInputStream lin = new DataInputStream(in);
		String line;
		while ( (line = getLine(lin)) != null) {
		    String key = null, val = null;
			if (line.startsWith("#"))
			    continue;
			// Splits at the first '=' with no trimming or escapes: a=b=c gives key a and value
			// b=c, and " x = 1" keeps its spaces.
			int sep = line.indexOf("=");
			if (sep == -1)
			    continue;
			key = line.substring(0,sep);
			val = line.substring(sep+1,line.length());
			if (key != null && val != null)
			    put(key,val);		    	
		}
	}

	private String getLine(DataInputStream in) 
		throws IOException 
	{
		String line = in.readLine();
		if (line == null)
			return line;
		// Comment lines are returned whole, so a trailing backslash in a comment does not join the
		// next line.
		if (line.startsWith("#"))
			return line;
		while (line.endsWith("\\")) {
			String nextLine = in.readLine();
			if (nextLine == null)
				return line;
			// Example: foo=a\ followed by "   b" gives foo=ab. At end of input the backslash stays
			// on the line.
			line = line.substring(0,line.length()-1) + nextLine.trim();
		}
		return line;
	}

	private void saveTo(OutputStream out, String comments) 
	{
		PrintStream pout = new PrintStream(out);
		// keys() lists only this table and not the defaults, so defaults are never written.
		Enumeration e = keys();
		if (comments != null)
			pout.println ("# "+comments);
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = (String) get(key);
			pout.println(key + "=" + val);
		}
		pout.println();
	}
	
	private void backUpAndSave (String fname, String comments) 
		throws IOException 
	{

		File f = new File(fname);
		File bakFile = new File(fname+".bak");
		IOException ioe = null;
		if (f.exists()) {
			bakFile.delete();
			f.renameTo(bakFile);
			bakFile = new File(fname+".bak");
		}
		// With no backup, as on a first save, the table is written out fresh.
		if (!bakFile.exists()) {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(fname));
			saveTo(out,comments);		
			out.close();
			return;
		} 
		DataInputStream in = new DataInputStream ( new BufferedInputStream (new FileInputStream(bakFile)));
		DataOutputStream out = new DataOutputStream (new BufferedOutputStream (new FileOutputStream(fname)));
		try {
			// The clone tracks keys not yet met in the old file; whatever is left is appended
			// after the copy.
			Hashtable clOfTab = (Hashtable)clone();
			
			if (comments != null) {
				out.writeBytes("# "+comments+"\n\n");
			}
			
			String line = getLine(in);
			while (line != null) {
			    String key = null, val = null;
				if ( !(line.equals("")) && !(line.equals("\n")) && !(line.startsWith("#"))) {
					int sep = line.indexOf("=");
					if (sep != -1) {
						key = line.substring(0,sep);
						val = line.substring(sep+1,line.length());
						if (key != null && val != null) {
							// Example: a backup holding a=1 and b=2, with the table holding a=5
							// and c=3, yields a=5, drops the b line, then appends c=3.
							if ( containsKey(key)) {
								clOfTab.remove(key);
								line = key+"="+(String)get(key);
							} else
								line = "";
						}
					}
				}
				if (line != "") {
					out.writeBytes(line+"\n");
				}
				line = getLine(in);
				out.flush();
			}
			Enumeration e = clOfTab.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String val = (String)get(key);
				out.writeBytes (key+"="+val+"\n");
			}
		} catch (IOException ie) {
			ioe = ie;
		} finally {
			in.close();
			out.close();		
		}
		if (ioe != null)
			throw ioe;

	}
}
