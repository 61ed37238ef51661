/*
 * Callback that receives a found string value and returns an object result.
 */
package com.sun.server.util;

public interface RegexpTarget
{
	public Object found (String value);
}
