/*
 * Loads classes first through the loader that loaded this class, or through the system loader if
 * there is none. If that fails, it reads the matching .class file from a directory, defines it and
 * caches it by name. isDefinedClass reports only classes defined from that directory this way.
 */
package com.sun.server.webserver.pagecompile;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

public class ReusableClassLoader extends ClassLoader {
    ClassLoader mLoader;
    Dictionary mClasses = new Hashtable();
    String mClassDir;

    public ReusableClassLoader(String dir) {
        mLoader = getClass().getClassLoader();
        mClassDir = dir;
    }

    protected Class loadClass(String name, boolean resolve) 
      throws ClassNotFoundException {
        // An unlocked cache check serves already-defined classes without taking the monitor.
        Class c = (Class)mClasses.get(name);
        if (c != null) {
            return c;
        } else {
            synchronized(this) {
                // A second check under the lock keeps two threads from defining the same name,
                // which defineClass would reject with a LinkageError.
                c = (Class)mClasses.get(name);
                if (c == null) {
                    try {
                        if (mLoader != null) 
                            return mLoader.loadClass(name);
                        else 
                            return findSystemClass(name);
                    } catch (NoClassDefFoundError e) {
                    } catch (ClassNotFoundException ee) {
                    }
                    // For example, a.b.C is read from a/b/C.class (with the platform separator)
                    // under mClassDir.
                    String filename = name.replace('.', File.separatorChar);
                    File classFile = null;
                    try {
                        classFile = new File(mClassDir,
                            filename + ".class");
                        byte bytefile[] = FileUtils.readFileBytes(classFile);
                        c = defineClass(name,bytefile,0,bytefile.length);
                        mClasses.put(name, c);
                    } catch (IOException iox) {
                        // Read failures surface as ClassNotFoundException; errors from defineClass
                        // itself propagate unchanged.
                        throw new ClassNotFoundException("Can't read class file: " + classFile.getPath());
                    }
                }
                return c;
            }
        }
    }

    public boolean isDefinedClass(String name) {
        Object c = mClasses.get(name);
        if (c == null)
            return false;
        else
            return true;
    }
}
