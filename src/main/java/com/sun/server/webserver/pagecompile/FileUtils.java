/*
 * Static helpers that read a whole file into a byte array and that split or join path strings on
 * the platform separator.
 */
package com.sun.server.webserver.pagecompile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File and path helpers.
 *
 *
 */
public class FileUtils
{
    static public byte[] readFileBytes(File f)
        throws IOException
    {
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            // The array is sized from the file's length when it is opened. If the stream ends
            // sooner, the loop stops and the unread tail stays zero.
            byte[] bytes = new byte[(int) f.length()];
            int rem = bytes.length;
            while (rem > 0) {
                int cnt = is.read(bytes, bytes.length - rem, rem);
                if (cnt < 0)
                    break;
                rem -= cnt;
            }
            return bytes;
        } finally {
            // A failure while closing is ignored, so it cannot replace the returned bytes or an
            // exception already in flight.
            try {
                if (is != null)
                    is.close();
            } catch (IOException ex) {}
        }
    }
    
    static public String getName(String p)
    {
        // Example: "/a/b" gives "b", and a path with no separator is returned whole; a trailing
        // separator gives "".
        int index = p.lastIndexOf(File.separatorChar);
        if (index < 0)
            return p;
        return (p.substring(index+1));
    }
    
    static public String getParent(String p)
    {
        int index = p.lastIndexOf(File.separatorChar);
        if (index <= 0)  // If p is '/xyz' then index == 0
            return null;
        // Trailing separators are stripped one at a time. For example, "/a/b/" becomes "/a/b" and
        // returns "/a", while "/a/" becomes "/a" with index 0 and returns null.
        while ((index == p.length() - 1)) {
            p = p.substring(0, index);  // strip trailing slash
            index = p.lastIndexOf(File.separatorChar);
            if (index <= 0)  // If p is '/xyz' then index == 0
                return null;
        }
        return p.substring(0, index);
    }

    static public String concatPaths(String a, String b)
    {
        // An empty or null side returns the other argument unchanged, so two nulls give null.
        if ((b == null) || b.equals(""))
            return a;
        if ((a == null) || a.equals(""))
            return b;
        // Exactly one separator joins the two parts. For example, "a/" with "/b" gives "a/b", and
        // "a" with "b" also gives "a/b".
        if (a.endsWith(File.separator)) {
            if (b.startsWith(File.separator))
                return a + b.substring(1);
            else
                return a + b;
        } else {
            if (b.startsWith(File.separator))
                return a + b;
            else
                return a + File.separator + b;
        }
    }
}
