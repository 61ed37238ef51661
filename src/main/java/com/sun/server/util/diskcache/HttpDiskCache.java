package com.sun.server.util.diskcache;

import com.sun.server.util.ByteBuffer;

import java.io.FileOutputStream;
import java.io.IOException;

import sun.servlet.http.MessageBytes;

/** This class implements a DiskCache, but is specifically tuned to HTTP
    entries. In place of a String for the key, we have an Ascii Only URL
    (which is faster to use).  We also keep more information about the
    source of the data in the cache entry (lastModified, type).
    @see AsciiUrl
    @see DiskCache
*/

public class HttpDiskCache extends DiskCache implements InputStreamObserver
{
  public HttpDiskCache(String path, long size, ReplacementPolicy replacementPolicy)
    throws IOException 
  {
      super(path,size,replacementPolicy);
  }

    /** create an entry from the data already held in a ByteBuffer and
        keep observing the associated ObservedInputStream for the rest.
    */
  public HttpCacheEntry put(AsciiUrl key, int length, 
                            ObservedInputStream stream,
                            ByteBuffer reih,
                            MessageBytes type) 
    throws IOException 
	{
		HttpCacheEntry oldEntry=null;

		// Entries larger than the whole cache are refused outright.
		if (length > size) {
			return null;
	    }
	
        HttpCacheEntry entryToBe=
	    new HttpCacheEntry(key,length,0,type,(HttpDiskCache) this);
					 
		entryToBe.entryInProgress();
		
		// The replace and the policy notice go together under the table lock so readers never see
		// the key with no entry.
		synchronized (cacheEntries) {
			oldEntry=(HttpCacheEntry) cacheEntries.remove(key);
			cacheEntries.put(entryToBe.getKey(),entryToBe);
			replacementPolicy.notifyOfPut(entryToBe);
		}

		if (oldEntry!=null) killEntry(oldEntry);

		entryToBe.pickFileName(available_names);

		FileOutputStream file_output = 
			new FileOutputStream(new StringBuffer(path).append(entryToBe.getFileName()).toString());
		int bytes_read=0;
		int bytes_to_reserve=(length==-1)?DEFAULT_UNKNOWN_FREE:length;
		int available_space=acquireSpace(bytes_to_reserve);

		// The bytes from the buffer position to its end are written to the file.
		int bl=reih.getPosition();

		if (bl>0) { 
			reih.write(file_output,bl);
			// write sends reih.length() - bl bytes; example: length 1000, position 200
			// writes and counts 800.
			bytes_read = reih.length() - bl;
			available_space -= bytes_read;
		} 

		// When nothing else will arrive, the unused part of the reservation is returned at once.
		if (bytes_read == length || stream == null) {
			file_output.close();
			entryToBe.setContentLength(bytes_read);
			entryToBe.entryComplete();
			if (available_space > 0) {
				addFreeSpace(available_space);
			}
			return entryToBe;
		}

		BuildingResources bu = new BuildingResources();
		bu.output = file_output;
		bu.entry = entryToBe;
		bu.space = available_space;
		bu.length = bytes_read;
		stream.addObserver(this,bu);
		return entryToBe;

	}
}
