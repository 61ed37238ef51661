/*
 * reconstitute rebuilds a CachedBytes from the entry's file stream and len, returning null if
 * anything throws.
 */
package com.sun.server.util;

class RefObject extends Ref
{
	int len;
	URLContentsImpl ce;

	RefObject (URLContentsImpl ce, int len)
	{
		this.ce = ce;
		this.len = len;
	}

	public Object reconstitute ()
	{
		try
		{
			return new CachedBytes (ce.getFileStream (), len);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
