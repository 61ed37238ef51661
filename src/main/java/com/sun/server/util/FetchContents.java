package com.sun.server.util;

import java.io.IOException;
import java.net.URL;

/**
 * Called only on a cache miss; the length and cacheable flag of the result decide whether it is
 * stored on disk.
 */
public interface FetchContents 
{
	/**
	 * This is called when the web server contents are not in any 
	 * of the caches. 
	 *
	 * @param url the name of the document you're looking for.
	 *
	 * @return a URLContents object, which contains all the info you
	 * need to access the web document at <code>url</code>.
	 */

	public URLContents fetch (URL url) throws IOException;

}
