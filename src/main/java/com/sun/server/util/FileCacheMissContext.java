package com.sun.server.util;

/**
 * Supplies the data a FileCache keeps beside the bytes of each file it fills.
 */
public interface FileCacheMissContext
{
	/**
	 * Returns the object stored as the client data of the entry for pathTranslated; file is the
	 * java.io.File being cached.
	 */
	public Object createClientData (String pathTranslated, Object file);
}
