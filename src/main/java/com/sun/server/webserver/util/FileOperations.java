/*
 * Stores or removes files sent by HTTP PUT and other methods, keeping numbered backups of replaced
 * files. handlePutDeleteRequest checks the content headers and conditional dates, then maps the
 * request path into a per-client archive tree under the server.root property and verifies it stays
 * inside that tree. Before touching the file it takes a per-path lock through the shared
 * currentUpdates list, and a finally block releases it. An existing file is first rolled into
 * name.1, name.2 and so on, then either deleted or overwritten with the request body. The helper
 * methods supply the containment check, backup-number ordering and body copying.
 */
package com.sun.server.webserver.util;

import com.sun.server.util.BufferManager;
import com.sun.server.webserver.HttpOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileOperations
    {
    // paths currently being written, shared by all instances
    private static Vector currentUpdates = new Vector ();
    /**
     * Welcome file names tried in order when the request names a directory; may be null, which the
     * handler treats as an empty list.
     */
    private String[] welcome;

    public FileOperations (String[] welcomeFiles)
	{
	setWelcomeFiles (welcomeFiles);
	}

    /**
     * Creates an instance with no welcome files, so directory requests fall back to index.html.
     */
    public FileOperations () { this (null); }

    /**
     * Any method other than PUT is treated as a delete. pathName gives the path under the client's
     * archive folder, pathInfo is tested on disk for directory and welcome-file lookup, and
     * lastModified is compared against conditional headers. Every return after the lock is taken
     * still reaches the finally block that releases decodedPath.
     */
    public void handlePutDeleteRequest (HttpServletRequest req, 
	HttpServletResponse res, String pathName, String pathInfo, File file,
	long lastModified) throws IOException
	{
	// Stays true only if no file exists at decodedPath; for PUT it selects 201 versus 204, for
	// delete 404 versus 204.
	boolean newFile = false;
	// Starts empty so the finally block has a value to remove even when an early return happens
	// before the path is resolved.
	String decodedPath = "";
	String newPathInfo = pathName.replace('/',File.separatorChar);
	try {
	    /* Conditionals specified that only text/plain and text/html can be set */
	    if (req.getMethod ().equals ("PUT")) {
		// Any of these content headers on a PUT gets 501, since the body is stored as raw bytes.
		if ((req.getHeader ("Content-Encoding") != null)
		    || (req.getHeader ("Content-Base") != null)
	            || (req.getHeader ("Content-Language") != null)
	            || (req.getHeader ("Content-Location") != null)
	            || (req.getHeader ("Content-MD5") != null)
	            || (req.getHeader ("Content-Range") != null)) {
	            // There is not Encoding Support
	            // However these can be implemented here 
	            res.sendError (HttpServletResponse.SC_NOT_IMPLEMENTED);
	            return;
		    }
		else if (req.getHeader ("Content-Type") != null) {
		    // Compared after trimming and lower-casing only, so a value carrying parameters such
		    // as a charset is refused.
		    String contentType = 
			req.getHeader ("Content-Type").trim ().toLowerCase ();
	            /* Note .. only allowing text/html and text/plain */
	            if (!contentType.equals ("text/plain") &&
	                !contentType.equals ("text/html")) {
		        /* Add Logic To Handle the Different files types */
	                res.sendError (HttpServletResponse.SC_NOT_IMPLEMENTED);
	                return;
		        }
		    }
		}
	    /* Make sure we didn't just sent this stuff recently */
	    if (req.getHeader ("If-Modified-Since") != null)
	        if (handleIfModifiedSince (req, res, lastModified))
		    return;

	    if (req.getHeader ("If-UnModified-Since") != null)
	        if (handleIfUnModifiedSince (req, res, lastModified))
		    return;

	    /* Didn't request a diretory, indicate that it is more then
	       likely a new file */

	    newFile=true;

	    // Example: with server.root "/srv", remote host "h1" and pathName "/docs/a.html", fileURL
	    // becomes "/srv/archives/h1/docs/a.html".
	    String serverRoot = System.getProperty ("server.root"); 
	    String dirName = "archives";   // this should be configurable
    	    String clientIP = req.getRemoteHost ();
	    String slash = File.separator;
    	    String indexName = "";
    	    String rootDir = "" + serverRoot + slash;
	    String[] welcomeFiles = getWelcomeFiles ();
	    if (welcomeFiles == null) welcomeFiles = new String[0];
		
	    String startStr = rootDir + dirName;
	    // this should not always be "host"
	    String actualStart = startStr + slash + clientIP + "";
	    String fileURL = "" + actualStart + newPathInfo;
		
	    /* Which is it ... */
	    if (newPathInfo.endsWith (slash) || new File (pathInfo).isDirectory ()) {
	        if (!new File (pathInfo).isFile ()) {
	            if (!pathInfo.endsWith (slash)) 
	    	        pathInfo="" + pathInfo + slash;
	            for (int i = 0; i < welcomeFiles.length; i++) {
	                File testFile = new File ("" + pathInfo + welcomeFiles[i] + "");
	                if (testFile.exists ()) {
	                    indexName = welcomeFiles[i];
	                    break;
		            }
		        }
	            }
	        else {
	            indexName = pathInfo.substring 
		        (pathInfo.lastIndexOf(File.separatorChar) + 1);
	            }

	        if (!fileURL.endsWith (slash)) 
		    fileURL = "" + fileURL + slash;
	        if (!indexName.equals ("")) 
		    fileURL = "" + fileURL + indexName + "";
	        else {
		    if (welcomeFiles.length == 0) fileURL = "" + fileURL + "index.html" + "";
		    else fileURL = "" + fileURL + welcomeFiles[0] + "";
		    }
	        }

	    // Canonical comparison rejects any path that, once dot segments are resolved, leaves the
	    // client's archive folder, answering 403.
	    if (!isWithin (actualStart, fileURL)) {
		res.sendError (HttpServletResponse.SC_FORBIDDEN);
		return;
		}

	    String filePart;
	    filePart = fileURL.substring (fileURL.lastIndexOf (File.separatorChar) +1);
	    // The prefix length equals that of serverRoot, "archives" and clientIP joined in the other
	    // order, so this strips the archive prefix; the example above gives "/docs/a.html", which
	    // getRealPath maps to the live file.
	    String relFilePath = fileURL.substring (
	    ("" + serverRoot + File.separator + clientIP + File.separator
		+ dirName).length());
	    decodedPath = req.getRealPath (relFilePath);

	    File newFilePath;
	    /* tmp will have {a, a.1, a.2, a.3, etc.} */
	    String tmp = "" + fileURL + ".1";
	    // Directory of fileURL inside the archive tree, where the backups are kept.
	    String parentPath = tmp.substring (0, tmp.lastIndexOf (File.separatorChar));
	
	    // Blocks until no other request holds this path, then claims it.
	    isBeingUpdated (decodedPath);
	    newFilePath = new File (decodedPath);
	    // an existing file is rolled into numbered backups
	    if (newFilePath.exists())  {
	        newFile = false;

	        /* Roll Files */
	        File backupFile = new File (parentPath);

	        /* Create Backup directory if not present */
	        if (!backupFile.exists())  if (!backupFile.mkdirs()) { 
		    res.setStatus (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		    return;
		    }
 
	        File moveFile = new File ("" + fileURL + ".1" + "");
	        if (moveFile.exists ()) {
		    // Get the contents
		    CommonFiles tmpFileList = new CommonFiles (parentPath, "" + filePart + "." + "");
		    String[] filesList = tmpFileList.getFileNameArray ();
		    sortByBackupNumber (filesList, filePart);
		    for (int i = filesList.length -1; i >= 0; i--) {
		        if (backupNumber (filesList[i], filePart) < 1) continue;
		        File tmpFile2 = new File (parentPath, filesList[i]);
		        String newFileDest = "" + filePart + "." + 
		            (backupNumber (filesList[i], filePart) + 1) + "";
		        tmpFile2.renameTo (new File (parentPath, newFileDest));
		        }
		    }
	        // The live file then takes the freed .1 slot in the archive.
	        newFilePath.renameTo (moveFile);
	        }

	    // For a delete, 204 if a file existed and 404 if none did.
	    if (!req.getMethod().equals ("PUT")) {
	        /* Delete the file */
	        if (newFile == false)  {
		    newFilePath.delete ();
		    /* Log this deletion somehow to a file ? */
	            res.setStatus (HttpServletResponse.SC_NO_CONTENT);
	        } else {
		    res.setStatus (HttpServletResponse.SC_NOT_FOUND, 
		        "" + newFilePath.toString () + " could not be found " + 
		        "on the server");
	            }
	        res.getOutputStream ().flush ();
	        return;
	        }
	    /* Write The actual file */
	    FileOutputStream fileOut;

	    try {    
	        /* If we have to created the directories */
	        File newFileParent = new File (newFilePath.getParent ());
	        if (newFileParent.exists () || newFileParent.mkdirs ()) {
	            fileOut = new FileOutputStream (decodedPath);
	            BufferedOutputStream bo = new BufferedOutputStream( fileOut );
	            HttpOutputStream fileOutput = new HttpOutputStream();
	            fileOutput.init (bo);
	            // Without Transfer-Encoding, or with chunked, the body is read until the stream
	            // ends; any other encoding uses the declared Content-Length instead.
	            if (req.getHeader ("Transfer-Encoding") == null ||
	                req.getHeader ("Transfer-Encoding").equalsIgnoreCase ("chunked")) {
		        /* copy the body until the stream ends */
		        byte[] buffer = new byte[512];
		        InputStream inService = req.getInputStream();
		        int bytesRead;
		        while ((bytesRead = inService.read(buffer,0,buffer.length)) != -1)
			    fileOutput.writeRaw (buffer, 0, bytesRead);

		        } else {

		        /* We got a valid Content Length ... lets use it */
		        int bytesToRead = req.getContentLength ();
		        copy (req.getInputStream(), fileOutput, bytesToRead);
		        }

	            // flush/close the file
	            bo.flush ();
	            // The buffered stream is flushed first so its pending bytes reach the file before
	            // it is closed.
	            fileOut.close ();
	          } else {
		    res.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
		        "" + "unable to create the directories: " + 
		        newFileParent.toString ());
    	            return;
	          }
	    }
	    catch (IOException e) {
		res.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		return;
	     }

	    /* File has been closed now let's process the data into
	     * the system */
	    if (newFile == true) {
	        String var = relFilePath;
	        if (File.separatorChar != '/')
	            var = var.replace (File.separatorChar, '/');
	        // The Location value uses forward slashes; the declared length adds 2 for the CR LF
	        // that println appends.
	        res.setStatus (res.SC_CREATED);
	        res.setContentType ("text/html");
	        res.setContentLength (var.length () + 2);
	        res.setHeader ("Location", var);
	        res.getOutputStream().println(var);
	        }
	    else {
	        res.setStatus (HttpServletResponse.SC_NO_CONTENT);
	        }
	    res.getOutputStream ().flush ();
	
	} catch (Exception e4) {
	    // Any other failure is printed and answered with 500.
	    e4.printStackTrace ();
	    res.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
		
	finally  
 	    {
	    /* Remove the Lock on the file */
	    synchronized (currentUpdates) { 
		// Removing the path and waking all waiters lets a blocked isBeingUpdated call recheck the
		// list.
		currentUpdates.removeElement (decodedPath);
		currentUpdates.notifyAll ();
		}
	    }
        }

    /**
     * The separator is appended before the prefix test so that base "/a/h1" does not accept
     * "/a/h10/x"; the base itself also counts as within.
     */
    private static boolean isWithin (String base, String path) throws IOException
        {
	String basePath = new File (base).getCanonicalPath ();
	String target = new File (path).getCanonicalPath ();
	String prefix = basePath.endsWith (File.separator)
	    ? basePath : basePath + File.separator;
	return target.equals (basePath) || target.startsWith (prefix);
        }

    /**
     * Reads the number after base and a dot: "a.html.3" with base "a.html" gives 3, while a
     * non-numeric or missing suffix gives -1.
     */
    private static int backupNumber (String name, String base)
        {
	try {
	    return Integer.parseInt (name.substring (base.length () + 1));
	    }
	catch (RuntimeException e) { return -1; }
        }

    /**
     * Insertion sort ascending by backup number that keeps equal entries in their order; entries
     * without a number (-1) come first.
     */
    private static void sortByBackupNumber (String[] names, String base)
        {
	for (int i = 1; i < names.length; i++) {
	    String n = names[i];
	    int j = i - 1;
	    while (j >= 0 && backupNumber (names[j], base) > backupNumber (n, base)) {
		names[j + 1] = names[j];
		j--;
		}
	    names[j + 1] = n;
	    }
        }

    /**
     * Waits on currentUpdates until no other caller holds the name, then adds it; an interrupt is
     * ignored and the wait resumes. Each call must be paired with a removal followed by notifyAll.
     */
    public void isBeingUpdated (String file)
        {
	synchronized (currentUpdates) {
	    while (currentUpdates.contains (file)) {
		try {
		    currentUpdates.wait ();
		    }
		catch (InterruptedException e) { }
		}
  	    currentUpdates.addElement (file);
    	    }
        }

    /** 
     * Return true if an If-Modified-Since header exists, is later than the
     * last modified date, and the If-Modified-Since header was handled.
     */
    public boolean handleIfModifiedSince (HttpServletRequest req, 
	HttpServletResponse resp, long lastModified)
        throws IOException
        {
	String ifModifiedSince = req.getHeader ("If-Modified-Since");
	if (ifModifiedSince != null) {
	    try {
		Date ifModifiedDate = new Date (ifModifiedSince);
		// Truncated to whole seconds because header dates carry no milliseconds: 1500 ms becomes
		// 1000, so a header of exactly second 1 counts as not modified.
		Date lastModifiedDate = new Date(lastModified / 1000 * 1000);

		if (ifModifiedDate != null && 
		    !lastModifiedDate.after (ifModifiedDate)) {
		    // Sent through sendError as 304; an unparsable date is ignored and false returned.
		    resp.sendError (HttpServletResponse.SC_NOT_MODIFIED);
		    return true;
		    }
		} catch (Exception e) { }
	    }
	return false;
        }

    /**
     * Return true if an If-UnModifed-Since header exists, is earlier than the
     * last modified date, and Precondition Failure was handled
     */ 
    public boolean handleIfUnModifiedSince (HttpServletRequest req,
	HttpServletResponse resp, long lastModified) 
	throws IOException
	{
	String ifModifiedSince = req.getHeader ("If-UnModified-Since");
	if (ifModifiedSince != null) {
	    try {
	        Date ifModifiedDate = new Date (ifModifiedSince);
	        // Compared at full millisecond precision; a strictly earlier header date gives 412,
	        // and an unparsable one is ignored.
	        Date lastModifiedDate = new Date(lastModified);

	        if (ifModifiedDate != null &&
		    ifModifiedDate.before (lastModifiedDate)) {
	            resp.sendError (HttpServletResponse.SC_PRECONDITION_FAILED);
	            return true;
		    }
		} catch (Exception e) { }
	    }
	return false;
	}
		

    public String[] getWelcomeFiles ()
        {
 	return welcome;
	}

    public void setWelcomeFiles (String[] args)
        {
	welcome=args;
	}

    /**
     * Copies until bytesToRead bytes have been counted or the stream ends; a length of -1 from
     * getContentLength copies nothing.
     */
    public void copy (InputStream input, HttpOutputStream output,
			     int bytesToRead)
	
        throws IOException {

        // Buffer taken from BufferManager and handed back after the loop.
        byte[] buffer = BufferManager.alloc();
        int count;
        for (int amountRead = 0; amountRead < bytesToRead; amountRead += count) {
            count = input.read(buffer, 0, buffer.length);
            if (count == -1) return;
            output.writeRaw (buffer, 0, count);
            }
        BufferManager.free(buffer);
	}

    }
