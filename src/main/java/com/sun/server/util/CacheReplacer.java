/*
 * Declares one policy call that chooses replacements from a DiskCache for the wanted space.
 */
package com.sun.server.util;

import java.util.Enumeration;

public interface CacheReplacer
{
   public Enumeration chooseReplacements (DiskCache d, int spaceWanted);
}
