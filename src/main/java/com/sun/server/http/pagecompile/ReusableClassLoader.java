package com.sun.server.http.pagecompile;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Used to load classes as a classloader.
 * Maintains a hashtable of each class defined by this loader.
 * It looks up the class name in the hashatble to make sure
 * that we don't need to reload the class.
 * <p>
 * The class loader will first try and load the class with the 
 * builtin loader.
 */
public class ReusableClassLoader extends ClassLoader {

  /**
   * The class loader used to try and load a class first
   * before using this loader.
   */
  ClassLoader mLoader;

  /**
   * Classes that have already been loaded, and should
   * be used over and over again.
   */

  Dictionary mClasses;
  
  /**
   * Where the class files come from
   */
  String mClassDir;  

  /**
   * Creates a new class loader.
   */
  public ReusableClassLoader(String classDir)
  {
    mClasses = new Hashtable();

    mLoader = getClass().getClassLoader();
    mClassDir = classDir;
  }

  /**
   * A class this loader defined is returned from the cache first. Otherwise the parent or system
   * loader is tried, and only when that fails is the class file read from mClassDir and defined
   * here.
   */
  protected Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
  {
    Class cls = (Class)mClasses.get(name);
    if (cls != null)
      return cls;

    // The cache is checked again under the lock so that two threads cannot both define the same
    // class; a second defineClass of one name would fail.
    synchronized (this) {
      cls = (Class) mClasses.get(name);
      if (cls != null) return cls;
      
      try {
        if (mLoader != null)
          return mLoader.loadClass(name);
        else {
          return findSystemClass(name);
        }
      } catch (NoClassDefFoundError e) {
        // ignore this error
      } catch (ClassNotFoundException e) {
      }

      // Maps the class name to a relative path, for example a.b.C becomes a/b/C.class under
      // mClassDir.
      String fileName = name.replace('.', File.separatorChar);
      File fullName = null;
      try {
        fullName = new File(mClassDir, fileName + ".class");
        byte []bytes = FileUtils.readFileBytes(fullName);
        cls = defineClass(name, bytes, 0, bytes.length);

        // Only classes defined here are cached; classes found by the parent loader are looked up
        // again on every call.
        mClasses.put(name, cls);
      } catch (IOException e) {
        throw new ClassNotFoundException("Can't read class file: " +
                                         fullName.getPath());
      }
      return cls;
    }
  }

  /**
   * Returns true if this class has been "defined"
   */
  public boolean isDefinedClass(String name)
  {
    Class cls = (Class) mClasses.get(name);
    if (cls == null)
      return false;
    else
      return true;
  }
}
