/*
 * Sorts the cache's entries, then collects the available ones in sorted order until the summed
 * content lengths reach the wanted space.
 */
package com.sun.server.util;

import java.util.Enumeration;
import java.util.Vector;

public class CacheReplacerImpl implements CacheReplacer
{
   public Enumeration chooseReplacements (DiskCache d, int spaceWanted)
   {
      Vector list = new Vector(30, 30);
      URLContents m[] = d.entries();
      Sort.quickSort(m);
      int size_so_far = 0;
      for (int i = 0; i < m.length; i ++)
      {
         if (m[i].available())
            list.addElement(m[i]);
         log("Element: " + m[i].getURL().toString() + "latime: " + m[i].lastAccessTime());
         // Unavailable entries still count toward the total, so the returned entries may sum to
         // less than spaceWanted.
         size_so_far += m[i].getContentLength();
         if (size_so_far >= spaceWanted)
            break;
      }
      return list.elements();
   }

   private void log (String s)
   {
   }
}
