/*
 * Static helpers for files and path strings: reading a whole file into a byte array, splitting a
 * path at File.separatorChar into its last name and its parent, and joining two paths with one
 * separator.
 */
package com.sun.server.http.pagecompile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
    
    /*
     * Reads in the contents of a file and returns them in a byte array
     */
    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream in = null;
        
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file length at open time; if fewer bytes can be read,
            // the loop stops at EOF and the rest of the buffer stays zero.
            byte[] fileBuffer = new byte[(int)file.length()];
            
            int toRead = fileBuffer.length;
            
            // Go until EOF
            while ( toRead > 0 ) {
                // Try to read the remaining bytes
                int numBytes = in.read(fileBuffer, fileBuffer.length-toRead, toRead);
                // read returns -1 at end of file, which ends the loop early.
                if ( numBytes < 0 )
                    break;
                // readjust the number to read by the number actually read
                toRead -= numBytes;
            }
            return fileBuffer;
        } catch ( IOException e) {
            // The exception is rethrown unchanged; the finally block still closes the stream and
            // ignores any error from close.
            throw e;
        } finally {
            try {
                if ( in != null )
                    in.close();
            } catch (IOException e) {}
        }
    }
    
    /**
     * With '/' as separator, "a/b/c.txt" gives "c.txt", a path with no separator comes back whole,
     * and a trailing separator gives "".
     */
    public static String getName(String filename) {
        int slashIndex = filename.lastIndexOf(File.separatorChar);
        if (slashIndex < 0)
            return filename;
        else
            return filename.substring(slashIndex + 1);
    }
    
    
    /**
     * Returns null when there is no separator or the only one is at index 0, so "/x" has no
     * parent. Trailing separators are stripped first: "a/b/" becomes "a/b" and then gives "a".
     */
    public static String getParent(String filename) {
        int slashIndex = filename.lastIndexOf(File.separatorChar);
        if (slashIndex <= 0)
            return null;
        
        do {
            if (slashIndex != filename.length() - 1)
                return filename.substring(0, slashIndex);
            // Strip a trailing separator and look again
            filename = filename.substring(0, slashIndex);
            slashIndex = filename.lastIndexOf(File.separatorChar);
        } while (slashIndex > 0);
        return null;
    }
    
    
    // Joins two paths with exactly one separator between them
    public static String concatPaths(String path1, String path2)
    {
        // A null or empty path2 returns path1 unchanged, even if path1 is itself null.
        if (path2 == null || path2.equals(""))
            return path1;
        
        if (path1 == null || path1.equals(""))
            return path2;
        
        if (path1.endsWith(File.separator))
        {
            // Only one leading separator is dropped, so "a/" plus "/b" gives "a/b", but "a/" plus
            // "//b" still gives "a//b".
            if (path2.startsWith(File.separator))
                return path1 + path2.substring(1);
            else
                return path1 + path2;
        }
        else
        {
            if (path2.startsWith(File.separator))
                return path1 + path2;
            else
                return path1 + File.separator + path2;
        }
    }
    
}
