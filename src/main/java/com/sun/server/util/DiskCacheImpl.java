/*
 * Caches fetched URL contents as files under one directory, within a byte budget, and rebuilds its
 * table from a meta file at startup. getReadLockedContents finds or creates an entry under the
 * urlMapper monitor and pins it by raising its reference count. When data is needed, it calls the
 * FetchContents callback, reserves space and stores the result, and the caller later releases the
 * pin through dropReadLock. When space runs short the CacheReplacer picks victims, and remove
 * waits for their readers before deleting files and returning bytes. Lookups, removals, budget
 * checks and reference counts all synchronize on urlMapper.
 */
package com.sun.server.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DiskCacheImpl implements DiskCache 
{
	private String path;
	private int size, maxRamCacheEntrySize, maxDiskCacheEntrySize;
	private CacheReplacer replacer;
	/**
	 * URL to URLContentsImpl; its monitor is the lock the whole class uses, and dropReadLock and
	 * waitForNoReaders wait and notify on it.
	 */
	private Hashtable urlMapper = new Hashtable();
	/**
	 * Disk path, in File.getPath form, to URL string; keeps generated file names unique and marks
	 * which files flushDeadWood must keep.
	 */
	private ExProperties fileMapper = new ExProperties();
	private static final String META_FILE = "metaFile";
	private String metaFile, mapperFile;
	/**
	 * Replaced on each getReadLockedContents call and read by applicationFetch.
	 */
	private FetchContents fc;
	/**
	 * Starts equal to size and is drawn down by checkSpace as entries reserve bytes, then raised
	 * again by giveBack.
	 */
	private int availableSpace;
	/**
	 * Smallest number of bytes asked of the replacer in each reclaim round.
	 */
	private static final int NUM_BYTES_TO_FREE = 150 * 1024; //150 kb
	private int numHits, numMisses, numLookups;

	public DiskCacheImpl (String path, int size, CacheReplacer replacer, 
						  int maxRamCacheEntrySize, int maxDiskCacheEntrySize) 
	{
			log("path:"+path+"size"+size);
		// Settings come first: setSize seeds availableSpace, which reincarnate draws from.
		setPath(path);
		setSize(size);
		setReplacementPolicy(replacer);
		setMaxRamCacheEntrySize(maxRamCacheEntrySize);
		setMaxDiskCacheEntrySize(maxDiskCacheEntrySize);		
		(new File(path)).mkdirs();
		// Example: path cache gives cache/metaFile on a '/' system, and cache/ gives the same
		// without a doubled separator.
		if (!path.endsWith("/") && !path.endsWith("\\"))
			metaFile = path+File.separatorChar+META_FILE;  
		else
			metaFile = path+META_FILE;
		synchronized (urlMapper) {
			try {
				reincarnate();
			} catch (IOException ie) {
				log ("exception "+ie.getMessage()+" for "+metaFile);
			}
		}
		// Runs after the table is rebuilt, so only files that reincarnate mapped survive and
		// everything else under path is deleted.
		flushDeadWood(new File(path));
		new MetaWriter(this).start();
	}

	public void setPath(String path) 
	{
		this.path = path;
	}

	public void setSize(int size)
	{
		this.size = size;
		availableSpace = size;
	}


	public void setReplacementPolicy(CacheReplacer replacer)
	{
		this.replacer = replacer;
	}


	public void setMaxRamCacheEntrySize(int maxRamCacheEntrySize) {
		this.maxRamCacheEntrySize = maxRamCacheEntrySize;
	}

	public void setMaxDiskCacheEntrySize (int maxDiskCacheEntrySize) 
	{
		this.maxDiskCacheEntrySize = maxDiskCacheEntrySize;
	}


	public URLContents getReadLockedContents(URL url, FetchContents fc) 
		throws IOException 
	{
		URLContentsImpl entry = null;
		int refCount = 0;
		// Stored in a field because applicationFetch reads it rather than taking it as an
		// argument.
		this.fc = fc;
		log ("in get - locking urlMapper");
		synchronized (urlMapper) {
			numLookups++;
			entry = (URLContentsImpl) urlMapper.get(url);
			if (entry == null) {
				numMisses++;
				log("creating new entry");
				logVerbose("Creating entry # "+urlMapper.size());
				entry = createEntry(url);	
			} else {
				numHits++;
			}
			if (numLookups % 50 == 0) {
				logVerbose("STATS: total: "+numLookups
								   +" hits: "+numHits
								   +" numMisses: "+numMisses);
			}
			// Raising the count under the monitor pins the entry: remove blocks in
			// waitForNoReaders until every holder has called dropReadLock.
			entry.refCount++;	
		}
		log ("unlocking urlMapper - waiting in mustFetch");
		logVerbose("unlocking urlMapper - waiting in mustFetch for "+url);
		// Called after leaving the monitor, so whatever it waits on does not hold up lookups of
		// other URLs.
		boolean needToFetchData = entry.mustFetchData();
		log("mustFetch is "+needToFetchData);
		logVerbose("Returned from mustFetch for "+url);
		if (needToFetchData) {
			try {
				URLContents contents = applicationFetch(url);
				// applicationFetch clears cacheable for empty or oversized content; cancel then
				// drops this caller's pin and removes the entry, so the raw contents go back
				// unpinned and need no dropReadLock.
				if (!contents.cacheable()) {
					log ("No content length - not caching "+url);
					cancel(entry);
					return contents;
				}
				// TODO Are these long operations ok while we're holding the read lock
				// from mustFetch?
				log ("Storing contents in cache ....");
				entry.setContents(contents);
				log ("Stored it");
			} catch (IOException ie) {
				// The entry is removed on failure too, so the next lookup creates a fresh entry
				// and fetches again.
				log ("application fetch failed, cancelling "+url);
				cancel(entry);
				throw ie;
			}
		}
		// The pin stays on this path; the caller must pass the returned entry to dropReadLock.
		entry.cacheHit();
		return entry;
	}

	public void dropReadLock (URLContents contents) 
	{
		synchronized (urlMapper) {
			URLContentsImpl entry = (URLContentsImpl) contents;
			log("dropping read lock for "+entry.getURL().toString());
			entry.refCount--;
			// Waiters for different entries share this monitor, so all are woken; each
			// waitForNoReaders loops on its own count and waits again if it is not zero.
			if (entry.refCount == 0) {
				log("Ref count is zero so notifying");
				urlMapper.notifyAll();
			}
		}
	}

	public void remove (URL url) 
	{
		URLContentsImpl entry;
		log(" in remove - locking urlMapper");
		synchronized(urlMapper) {
			// Unmapping first means no new reader can find the entry while this waits for the
			// current ones.
			entry = (URLContentsImpl)urlMapper.remove(url);
			log("removed from urlMapper");
			if (entry == null) {
				log("null entry - returning");
				return;
			}
			// The wait releases the monitor, so dropReadLock can run in other threads meanwhile.
			waitForNoReaders(entry);
			log("deleting cached file "+ entry.fileOnDisk);
			try {
			    log ("removing from meta table");
			    fileMapper.remove(entry.fileOnDisk);
				entry.deleteCachedFile();
				log("giving back disk space to pool");
				giveBack(entry.getContentLength());		
			} catch (FileNotFoundException f) {
				log("File not found???");
				giveBack(entry.getContentLength());
				fileMapper.remove(entry.fileOnDisk);
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
	}

	public URLContents[] entries() 
	{
		synchronized (urlMapper) {
			// Snapshot taken under the monitor; the array is sized to the table and the break
			// stops filling at that size.
			int size = urlMapper.size();
			URLContentsImpl[] entries = new URLContentsImpl[size];	
			int i = 0;
			for (Enumeration e = urlMapper.elements();e.hasMoreElements();) {
				entries[i++] = (URLContentsImpl) e.nextElement();
				if (i == size)
					break;
			}
			if (i != size) log ("Why is i: "+i+" not size: "+size);
			return entries;
		}
	}

	String URLToFileSimple (URL url)
	{
		String protocol = url.getProtocol();
		String host = url.getHost();
		String file = url.getFile();
		String fileName = protocol+File.separatorChar+host;
		if (file.indexOf(File.separatorChar) != 0)
			fileName += File.separatorChar;
		fileName += file;
		log("returning "+fileName+" as the disk file");
		return fileName;
	}

	/**
	 * Maps a URL to a file under the cache path:
	 * path/hostDir/filename, where hostDir is derived from the host name
	 * and filename is the last path segment of the URL, or index.htm
	 * if the URL ends in /. If the file name is already mapped to a
	 * different URL, a running number is appended until it is unique.
	 */

	String URLToFile (URL url) {
		int version = 1;
		String tmp = url.toString();
		String file = "index.htm";
		if (!tmp.endsWith("/"))
			file = tmp.substring(tmp.lastIndexOf("/")+1,tmp.length());
		String host = url.getHost();
		String hostDir = null;
		int firstDot = host.indexOf (".");
		int lastDot = host.lastIndexOf(".");
		if (firstDot == -1)  // no dot in host name
			hostDir = host;
		else {
			if (firstDot == lastDot) // ends in one . ex: spec.org 
				hostDir = host.substring(0,firstDot);
			else
				hostDir = host.substring(firstDot+1,lastDot);
		}

		String fileToReturn = new File(path+File.separatorChar+hostDir+File.separatorChar+file).getPath();		
		synchronized(urlMapper) {
			String theURL = fileMapper.getProperty(fileToReturn);
			// Loops while another URL holds the name; version is appended to the already extended
			// name, so index.htm becomes index.htm1, then index.htm12.
			while (theURL != null && !theURL.equals(tmp)) {
				file = file + version++;
				fileToReturn = new File(path+File.separatorChar+hostDir+File.separatorChar+file).getPath();	
				theURL = fileMapper.getProperty(fileToReturn);
			}
			// The name is claimed while the monitor is still held, so two URLs cannot be given the
			// same file.
			fileMapper.put(fileToReturn,tmp);
		}
		File f = new File (fileToReturn);
		// Any old file at the chosen path is deleted before the entry uses it.
		if (f.exists()) {
			f.delete();
		}
		log("MAPPER returning "+fileToReturn+" for "+tmp);
		return fileToReturn;
	}

	String getMetaFile() {
		return metaFile;
	}

	Hashtable getMeta() {
		return urlMapper;
	}
	
	URLContents applicationFetch (URL url) throws IOException 	{
		URLContents contents = null;
		try {
			log("calling application fetch");
			contents = fc.fetch(url);			
			log("application fetch returned");
			int size = contents.getContentLength();
			// Only a positive length below maxDiskCacheEntrySize is kept: with a maximum of 1000,
			// 999 bytes are cached but 0 or 1000 are not. Space is reserved here, before the data
			// is stored.
			if ( size > 0 && size <maxDiskCacheEntrySize  
				 && contents.cacheable()) {
				log ("Storable entry - trying to make space");
				makeSpaceIfNeeded(size);
			} else	contents.setCacheable(false);						
			return contents;		
		} catch (IOException ie) {
			throw ie;
		}
	}

	private void giveBack(int size)	{
		synchronized (urlMapper) {	
			availableSpace += size;
		}
	}

	private boolean checkSpace (int size) {
		synchronized(urlMapper) {
			// Strictly greater, so with 1000 bytes free a 1000-byte request fails. On success the
			// bytes are taken at once; remove returns them through giveBack.
			if (availableSpace > size) {
				log(" space is available");
				availableSpace -= size;
				return true;
			}
			log(" no space for storing file");
			return false;
		}
	}

	private void waitForNoReaders(URLContentsImpl entry) 
	{
		synchronized (urlMapper) {
			if (entry == null)
				return;
			try {
				log("waiting for ref count to go to 0 for "+entry.getURL());
				logVerbose("waiting for not readers in "+entry.getURL());
				while (entry.refCount > 0) {
					urlMapper.wait();
				}
				logVerbose("back from wait for no readers in "+entry.getURL());
				log("Wow ref count is zero for "+entry.getURL());
			} catch (Exception e) {
				// interrupted: stop waiting
			}
		}
	}


	private URLContentsImpl createEntry (URL url) 
	{
		String fileName = URLToFile(url);
		URLContentsImpl newEntry =  new URLContentsImpl(this, url, 
														fileName, 
														maxRamCacheEntrySize );
		log ("created new entry and put in urlMapper");
		// Put in the table before any fetch, so concurrent lookups for the same URL find this one
		// entry instead of making another. Callers hold the urlMapper monitor, and URLToFile
		// re-enters it.
		urlMapper.put(url, newEntry);
		return newEntry;
	}


	private void reincarnate() throws IOException
	{
		ExProperties exp = new ExProperties();
		exp.load(metaFile);
		for (Enumeration e = exp.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String val = exp.getProperty(key);
			reincarnate(key,val);
		}
	}
	

	private void reincarnate (String key, String val) 
	{
		log("reincarnating "+key+" from "+val);
		// The value holds five ':'-separated fields: file path, content length, content encoding,
		// last access time and last modified time.
		StringTokenizer st = new StringTokenizer(val, ":");
		String fileName = new File(st.nextToken()).getPath();
		int len = Integer.parseInt(st.nextToken());
		String contentEncoding = st.nextToken();
		long lastAccessTime = Long.parseLong(st.nextToken());
		long lastModified = Long.parseLong(st.nextToken());
		File f = new File(fileName);
		if (!f.exists()) {
			log("REINCARNATE: "+fileName+" does not exist");
			return;
		}
		// Each restored entry reserves its length from the budget; once the budget is spent, the
		// file is deleted instead of restored.
		if (!checkSpace(len)) {
			log("Space not available to reincarnate -returning ");
			f.delete();
			return;
		}
		String existingFileName = fileMapper.getProperty(fileName);
		if (existingFileName == null) {
			fileMapper.put(fileName,key);
		} else if (!existingFileName.equals(key)) {
			return;
		}
		try {
			URLContentsImpl newEntry;
			URL url = new URL(key);
			newEntry = new URLContentsImpl 
				(this,url,fileName, maxRamCacheEntrySize, len, 
				 contentEncoding, lastAccessTime, lastModified);
			urlMapper.put (url, newEntry);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// Debug logging, disabled.
	private void log (String str) 
	{
		return;
	}

	/**
	 * Order matters: the pin is dropped before remove, because remove waits for the count to reach
	 * zero and would otherwise wait on this caller's own pin.
	 */
	private void cancel (URLContentsImpl entry) 
	{
		entry.dataFetchFailed();
		dropReadLock(entry);
		remove(entry.getURL());
	}

	private void reclaim (int needed) 
	{
		Enumeration replacements;

		log ("in reclaim - calling chooseReplacements");
		// The replacer chooses which entries to discard for the needed bytes; each goes through
		// remove, which can block until its readers let go.
		replacements = replacer.chooseReplacements(this, needed);
		log ("Back from choose replacements");

		for (;replacements.hasMoreElements();) {
			URLContentsImpl entry = (URLContentsImpl) replacements.nextElement();
			log ("throwing away "+entry.getURL()+" lat: "+entry.lastAccessTime());
			log ("calling remove");
			remove(entry.getURL());
		}
	}
	
	private void makeSpaceIfNeeded(int size) {
		// Repeats until the reservation succeeds, asking for at least NUM_BYTES_TO_FREE each
		// round: a 10 KB request frees 153600 bytes, a 200 KB request frees 204800.
		while (!checkSpace(size)) {
			int numBytes = NUM_BYTES_TO_FREE;
			if (size > NUM_BYTES_TO_FREE)
				numBytes = size;
			log ("freeing "+numBytes);
			reclaim (numBytes);
		}
	}

	
	private void flushDeadWood(File f) 
	{
		String[] files = f.list();
		for (int i=0;i<files.length;i++) {
			// Both the bare name and the full meta path are skipped so the meta file is kept.
			if (files[i].equals(META_FILE) || files[i].equals(metaFile))
				continue;
			File toDel = new File(f, files[i]);
			Object obj = fileMapper.get(toDel.toString());
			// An unmapped directory is searched in turn; an unmapped file is deleted.
			if (obj == null) {
				if (toDel.isDirectory()) {
					log (toDel+" IS A DIR");
					flushDeadWood(toDel);
				}
				else {
					log("removing file "+toDel);
					toDel.delete();
				}
			}
		}
		// The cache root itself is kept even when it ends up empty.
		if ( f.list().length == 0 && !f.toString().equals(new File(path).getPath())) {
			log("removing empty dir: "+f);
			f.delete();
		}
	}

	// Verbose debug logging, disabled.
	private void logVerbose (String str) 
	{
		return;
	}
	
}
