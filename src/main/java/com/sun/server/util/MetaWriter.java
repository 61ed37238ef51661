/*
 * Runs as a background thread that, every five minutes, snapshots the disk cache's metadata table
 * to a file. Each available entry becomes a line of the form
 * url=fileOnDisk:length:type:lastModified:lastAccess. These lines are written to the meta file
 * name plus ".new", and that file is then renamed onto the meta file name. An exception prints its
 * stack trace, and if it occurs after the temporary file was closed, that file is deleted. The
 * loop never ends.
 */
package com.sun.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class MetaWriter extends Thread
{
    boolean success = true;
    boolean done = false;
    DiskCacheImpl dc;
    
    MetaWriter(DiskCacheImpl dc_) {
	dc = dc_;
    }
    
    public void run() {
	StringBuffer buf;
	PrintStream ps;
	String tmpfile;

	while (true) {
	    String file = null;
	    File f = null;
	    try {
		p("meta-writer nap time");
		Thread.sleep(300000); // sleep for 5 minutes
		p("meta-writer woke up");
		file = dc.getMetaFile();
		Hashtable mh = dc.getMeta();
		tmpfile = file + ".new";
		ps = new PrintStream(new FileOutputStream(tmpfile));
		p("opening " + tmpfile + " for write");
		ps.println("#Auto-save @ " + new Date());
		Enumeration en = mh.keys();
		while (en.hasMoreElements()) {
		    URL key = (URL) en.nextElement();
		    URLContentsImpl entry = (URLContentsImpl) mh.get(key);
		    // if not in use, dont include in meta data
		    if (!entry.available())
			continue;
		    buf = new StringBuffer();
		    buf.append(entry.fileOnDisk);
		    buf.append(":" + entry.getContentLength());
		    buf.append(":" + entry.getContentType());
		    buf.append(":" + entry.getLastModifiedDate());
		    buf.append(":" + entry.lastAccessTime());
		    ps.println(key.toString() + "=" + buf.toString());
		}
		ps.close();
		p("wrote file and ready to rename");
		f = new File(tmpfile);
		File g = new File(file);
		if (f.exists())
		    f.renameTo(g);
	    } catch (Exception e) {
		e.printStackTrace();
		p("Exception caught while writing " + file);
		if ((f != null) && (f.exists()))
		    f.delete();
	    }
	}
    }

    /**
     * Discards its message, so the progress calls produce no output.
     */
    private void p(String s) {
    }

}
