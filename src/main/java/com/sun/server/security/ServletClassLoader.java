/*
 * Loads servlet and bean classes and serialized resources from a local directory, a local jar file
 * or a URL holding a jar, and hands out shared loaders that are replaced when the file they were
 * found by becomes newer than the loader. The static getClassLoader methods probe ".ser" and
 * ".class" names in directories and in the jars of a directory in a fixed order. They keep loaders
 * in static fields and tables together with their creation times, which valid later compares
 * against file modification times. Each instance caches the classes it defines by name; loadClass
 * tries the system loader first, then reads the bytes from the directory file or by scanning a jar
 * stream and defines them. For non-local sources, jar signatures are passed to the installed
 * ServletSecurity manager before the class is defined.
 */
package com.sun.server.security;

import com.sun.server.util.SimpleHashtable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import sun.security.pkcs.PKCS7;
import sun.tools.jar.JarVerifierStream;
import sun.tools.jar.SignatureFile;

public class ServletClassLoader extends ClassLoader {
    /**
     * Per-instance cache from class name (without ".class") to the defined Class, filled by
     * findClass_2 and read by loadClass, so each name is defined at most once per loader.
     */
    private SimpleHashtable classes = new SimpleHashtable();
    /**
     * True for directory and jar-file loaders, false for URL loaders; only non-local loaders read
     * from base and go through the signature checks.
     */
    boolean local;
    URL base;
    private File directory;
    private File jarFile;
    /**
     * Chooses which shared directory timestamp valid compares against for non-bean loaders.
     */
    boolean sandboxServlets = false;
    private boolean isBeanLoader = false;
    /**
     * One shared loader serves every unsandboxed servlet directory; its creation time, kept in
     * dirClassLoaderTime, is compared with file modification times to decide when to replace it.
     */
    private static ServletClassLoader classLoaderForDir;
    private static long dirClassLoaderTime;
    /**
     * Shared loader for bean directories, with beansClassLoaderTime as its creation time.
     */
    private static ServletClassLoader classLoaderForBeans = null;
    private static long beansClassLoaderTime;
    /**
     * Shared loader for sandboxed servlet directories, with sandboxedDirClassLoaderTime as its
     * creation time.
     */
    private static ServletClassLoader classLoaderForSandboxedDir;
    private static long sandboxedDirClassLoaderTime;
    /**
     * URL to loader; an entry is created once and never replaced here.
     */
    private static SimpleHashtable classloaders = new SimpleHashtable();
    /**
     * Jar File to ClassLoaderContainer, which pairs a loader (cl) with the time it was created
     * (creationTime).
     */
    private static SimpleHashtable jarClassLoaders = new SimpleHashtable();
    /**
     * Path of directory plus resource name, mapped to the jar file found to contain that resource.
     */
    private static SimpleHashtable jarFileTable = new SimpleHashtable();

    /**
     * Get the directory that the CL is working in
     * @return the directory
     */
    private synchronized File getWorkingDirectory() {
        return directory;
    }

    /**
     * Set the directory for which the CL is working in
     * @param directory name of the directory
     */
    private synchronized void setWorkingDirectory(String directory) {
        this.directory = new File(directory);
    }

    /**
     * Synchronized on the class, so two threads asking for the same URL get the same instance.
     */
    public static synchronized ServletClassLoader getClassLoader(URL base) {
        ServletClassLoader cl = (ServletClassLoader)classloaders.get(base);
        if(cl == null) {
            cl = new ServletClassLoader(base);
            classloaders.put(base, cl);
        }
        return cl;
    }

    public static ServletClassLoader getClassLoader(String dirName,
                                                    String fileName) {
        return getClassLoader(dirName, fileName, false);
    }

    public static ServletClassLoader getClassLoader(String dirName,
                                                    String fileName,
                                                    boolean sandbox) {
        return getClassLoader(dirName, fileName, sandbox, false);
    }

    /**
     * Dots in fileName become separators before the suffix is added, e.g. "pkg.Foo" with '/'
     * becomes "pkg/Foo.ser", then "pkg/Foo.class". Beans try jars before the directory for each
     * suffix; servlets try the directory first. The first non-null loader wins, and null means
     * nothing matched.
     */
    public static synchronized ServletClassLoader getClassLoader(
        String dirName, String fileName, boolean sandbox, boolean bean) {
        ServletClassLoader cl = null;
        fileName = fileName.replace('.',File.separatorChar);

        if (bean) {
            /*
             * Always load beans from jar files first.  The same bean may be
             * located in both bean and non-bean jar files but in this case
             * the bean jar file should always take precedence.
             */

            // look for .ser files in jar files
            cl = getClassLoaderForJar(dirName, fileName+".ser", sandbox, true);
            // look for .ser files in directory
            if(cl == null)
                cl = getClassLoaderForDirectory(dirName, fileName+".ser", sandbox, true);
            // look for .class files in jar files
            if(cl == null)
                cl = getClassLoaderForJar(dirName, fileName+".class", sandbox, true);
            // look for .class files in directory
            if(cl == null)
                cl = getClassLoaderForDirectory(dirName, fileName+".class", sandbox, true);
        } else {

            /* look for serialized servlets first */
            cl = getClassLoaderForDirectory(dirName, fileName+".ser", false, false);
            // Only the directory ".class" probe passes the sandbox flag; the ".ser" probe and both
            // jar probes always ask for unsandboxed, non-bean loaders.
            if(cl == null)
                cl = getClassLoaderForDirectory(dirName, fileName+".class", sandbox, false);
            if(cl == null)
                cl = getClassLoaderForJar(dirName, fileName+".ser", false, false);
            if(cl == null)
                cl = getClassLoaderForJar(dirName, fileName+".class", false, false);
        }
        return cl;
    }

    /**
     * Returns null when the jar does not exist. It shares jarClassLoaders with
     * getClassLoaderForJar, so whichever call creates a jar's loader first fixes its sandbox and
     * bean flags until the jar changes.
     */
    public static synchronized ServletClassLoader getBeanJarClassLoader(File f){

        if(!f.exists()) {
            return null;
        }
        ClassLoaderContainer clc = (ClassLoaderContainer)jarClassLoaders.get(f);
        if(clc == null) {
            clc = new ClassLoaderContainer();
            clc.cl = new ServletClassLoader(f,false,true);
            clc.creationTime = System.currentTimeMillis();
            jarClassLoaders.put(f, clc);
        } else {
            // A jar modified after its loader was created gets a new loader; e.g. a loader created
            // at 1000 and a jar modified at 1500 gives a new loader. The old instance is dropped
            // from the table but keeps the classes it already defined.
            if(f.lastModified() > clc.creationTime) {
                clc = new ClassLoaderContainer();
                clc.cl = new ServletClassLoader(f,false,true);
                clc.creationTime = System.currentTimeMillis();
                jarClassLoaders.put(f, clc);
            }
        }
        return clc.cl;
    }

    /**
     * The URL form is non-local, so every class and resource is read from a JarVerifierStream over
     * the URL's content.
     */
    public ServletClassLoader(URL base) {
        this.base = base;
        directory = null;
        local = false;
        jarFile = null;
        isBeanLoader = false;
    }

    public ServletClassLoader(String directory) {
        this(directory, false, false);
    }

    public ServletClassLoader(String directory, boolean sandbox) {
        this(directory, sandbox, false);
    }

    /**
     * The directory form reads class files under this directory; the flags decide which shared
     * timestamp valid uses.
     */
    public ServletClassLoader(String directory,
                              boolean sandboxServlets,
                              boolean isBeanLoader) {
        this.directory = new File(directory);
        base = null;
        local = true;
        jarFile = null;
        this.sandboxServlets = sandboxServlets;
        this.isBeanLoader = isBeanLoader;
    }

    public ServletClassLoader(File jarFile) {
        this(jarFile, false, false);
    }

    public ServletClassLoader(File jarFile, boolean sandbox) {
        this(jarFile, sandbox, false);
    }

    /**
     * The jar form reopens the jar file for every class or resource lookup.
     */
    public ServletClassLoader(File jarFile, boolean sandboxServlets, boolean isBeanLoader) {
        directory = null;
        base = null;
        local = true;
        this.jarFile = jarFile;
        this.isBeanLoader = isBeanLoader;
        this.sandboxServlets = sandboxServlets;
    }

    public InputStream getResourceAsStream(String resourceName) {

        InputStream is = null;

        /*
         * If this is a bean class loader and we want a serialized
         * resource, the resource is looked up in the directory of
         * this class loader, or in the directory holding its jar file.
         */
        if(local && isBeanLoader && resourceName.endsWith(".ser")) {

            String dirName = null;

            if(directory != null)
                dirName = directory.getPath();
            else if(jarFile != null)
                dirName = jarFile.getParent();

            // getParent is null for a jar given without a directory part, so there is then no side
            // directory to look in.
            if(dirName != null) {
                File f = new File(dirName, resourceName);
                if(f.exists()) {
                    try {
                        return new FileInputStream(f);
                    } catch (FileNotFoundException fnf) {
                        is = null;
                    }
                }
            }
        }

        try {
            // A directory loader gets a plain FileInputStream for directory/resourceName here,
            // which is not a JarVerifierStream and is returned as it is.
            if((is = getInputStream(resourceName)) == null)
                return is; //is == null

            if(is instanceof JarVerifierStream) {
                JarVerifierStream jis = (JarVerifierStream)is;
                // On a match the same zip stream is returned, positioned on that entry, so the
                // caller reads only the entry's bytes and must close the stream. On a miss the
                // stream is closed here, and null is returned.
                if((is = getResourceFromJar(jis, resourceName)) != null)
                    return is;
                else
                    ((ZipInputStream)jis).close();
            }
        } catch (Exception ex) {
            is = null;
        }

        return is;
    }

    /**
     * Load the class from file minus the .class part.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        // The single-argument form always resolves the class as well.
        return loadClass(name, true);
    }

    /**
     * Check if component is valid
     *
     * @return boolean True if valid
     */
    public boolean valid(String fileName){

        // For a jar loader, the result depends only on the container the table now holds for the
        // jar: true while that container exists and the jar is no newer than its creation time.
        if(jarFile != null) {
            ClassLoaderContainer clc = (ClassLoaderContainer)jarClassLoaders.get(jarFile);
            if(clc == null)
                return false;
            else
                return (jarFile.lastModified() > clc.creationTime) ? false : true;
        }

        // For a directory loader, a ".ser" or ".class" file newer than the matching shared
        // creation time makes the loader stale. For example, with dirClassLoaderTime at 2000 and
        // Foo.class modified at 2500, this returns false.
        if(directory != null) {

            /* trim accidental .class */
            if(fileName.endsWith(".class"))
                fileName = fileName.substring(0,fileName.length()-6);

            // "a.b.C" becomes "a/b/C" on a system whose separator is '/'.
            fileName = fileName.replace('.',File.separatorChar);
            File serv = new File(directory, fileName+".ser");
            if(serv.exists()) {
                long lm = serv.lastModified();
                if(isBeanLoader && lm > beansClassLoaderTime)
                    /* .ser file later than bean class loader */
                    return false;
                else if(!isBeanLoader && lm > (sandboxServlets ? sandboxedDirClassLoaderTime : dirClassLoaderTime))
                    /* .ser file later than servlet class loader */
                return false;
            }

            // A missing ".class" file makes the loader invalid even when the ".ser" file exists.
            serv = new File(directory, fileName+".class");
            if(!serv.exists())
                return false;

            long lm = serv.lastModified();
            if(isBeanLoader && lm > beansClassLoaderTime)
                /* .class file later than bean class loader */
                return false;
            else if(!isBeanLoader && lm > (sandboxServlets ? sandboxedDirClassLoaderTime : dirClassLoaderTime))
                /* .class file later than servlet class loader */
                return false;
            return true;
        }
        return false;
    }

    public boolean isLocal() {
        return local;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Checks the cache first, then the system loader (except for "pagecompile" names), then the
     * package-definition check, and only then reads the class from this loader's own source.
     */
    protected Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException {

        Class c = null;
        /* trim accidental .class */
        if(name.endsWith(".class"))
            name = name.substring(0,name.length()-6);

        if((c = (Class)classes.get(name)) == null) {

            /* Check built-in classes */
            try {
                // Names starting with "pagecompile" skip the system loader, so they always come
                // from this loader's source. A failed system lookup is swallowed so that the
                // source is tried next.
                if(!name.startsWith("pagecompile"))
                    return findSystemClass(name);
            } catch (Throwable e) {  }

            /*
             * Also, check for the package access
             */
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                int i = name.lastIndexOf('.');
                if (i >= 0) {
                    String pkgname = name.substring(0, i);
                    // This call is outside any try, so a SecurityException from the manager
                    // reaches the caller and no bytes are read.
                    sm.checkPackageDefinition(pkgname);
                }
            }

            /* Preload class from file */
            c = findClass_2(name);
        }

        // findClass_2 logs and swallows every failure except ThreadDeath and returns null, which
        // becomes a ClassNotFoundException here.
        if(c == null)
            throw new ClassNotFoundException(name);

        if(resolve) {

            resolveClass(c);
        }
        return c;
    }

    /**
     * Synchronized, and it checks the cache again, because two threads can both miss in loadClass;
     * only one of them defines the class. A jar or URL loader opens a fresh stream and scans it
     * for each class.
     */
    private synchronized Class findClass_2(String name){
        Class c = (Class)classes.get(name);
        if(c != null)
            return c;
        JarVerifierStream is = null;

        try {
            if(local && (jarFile == null))
                c = getClassFromLocalDir(name);
            else {
                is = (JarVerifierStream)getInputStream(name);
                c = getClassFromJar(is, name);
                ((ZipInputStream)is).close();
            }
            if(c == null)
                throw new ClassNotFoundException("No class has been found");

            // Rejects a class whose defined name differs from the requested one, e.g. a file named
            // a/B.class that declares c.B. The thrown error is caught below, so nothing is cached
            // and null is returned.
            if(!name.equals(c.getName())) {
                /* The defined class has a different name, discard it */
                Class preloadedClass = c;
                c=null;
                throw new ClassFormatError(name + " != " + preloadedClass.getName());
            }
            classes.put(name, c);
        } catch (FileNotFoundException e) {
            log("File not found when looking for: "+name);
        } catch (ClassFormatError e) {
            log("File format exception when loading: "+name);
        } catch (IOException e) {
            log("I/O exception when loading: "+name);
        } catch (Exception e) {
            log(e+" exception when loading: "+name);
        } catch (ThreadDeath e) {
            log(e+" killed when loading: "+name);
            // ThreadDeath is rethrown so that a stopped thread still ends; this catch has to come
            // before the Error catch because ThreadDeath is an Error.
            throw e;
        } catch (Error e) {
            log(e+" error when loading: "+name);
        }

        return c;
    }

    /**
     * A directory loader opens directory/name with name used as given. A jar or URL loader always
     * opens the whole archive wrapped in a JarVerifierStream, whatever the name.
     */
    private InputStream getInputStream(String name) throws IOException {
        if(local) {
            if(jarFile != null) {
                return new JarVerifierStream(new FileInputStream(jarFile));
            } else {
                return new FileInputStream(new File(directory, name));
            }
        } else
            return new JarVerifierStream(getInputStream());
    }

    private InputStream getInputStream() throws IOException {
        URLConnection ucon = base.openConnection();
        // A reported length of zero falls back to openStream; an unknown length (-1) still uses
        // the connection's stream.
        if (ucon.getContentLength() != 0) {
        return ucon.getInputStream();
        } else {
            return base.openStream();
        }
    }

    /**
     * Returns null on any failure, including a missing file or a define error, because every
     * Throwable is caught.
     */
    private Class getClassFromLocalDir(String name) {
        byte[] bfr = null;
        int bytesRead = 0;
        FileInputStream fis = null;
        File f = null;
        Class cl = null;

        String fileName =
        name.replace('.',File.separatorChar)+".class";

        try {
            f = new File(directory, fileName);
            fis = new FileInputStream(f);
            bfr = new byte[4096];

            while (true) {
                int n = fis.read(bfr, bytesRead, bfr.length-bytesRead);
                if (n < 0) {
                    break;
                }
                bytesRead += n;
                // The buffer doubles as soon as it fills, e.g. 4096 bytes read gives an 8192-byte
                // buffer. This keeps the length asked of the next read above zero, so each read
                // can make progress until end of file.
                if (bytesRead == bfr.length) {
                    byte[] tmpbuf = new byte[bytesRead*2];
                    System.arraycopy(bfr, 0, tmpbuf, 0, bytesRead);
                    bfr = tmpbuf;
                }
            }

            ServletSecurity sm = (ServletSecurity)System.getSecurityManager();
            if(!local && sm != null)
                /* if path is not local, check signature (if any) */
                sm.checkLoad(name,null);

            // This defines the class without an expected name; the name check in findClass_2
            // rejects a mismatch.
            cl = defineClass(bfr, 0, bytesRead);

        }catch (Throwable e) {
            cl = null;
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) { }
        }
        return cl;
    }

    /**
     * Finds the entry, copies all of its bytes, checks signatures for non-local sources and
     * defines the class under the expected name. It returns null when the entry is absent or on an
     * IOException.
     */
    private Class getClassFromJar(JarVerifierStream is, String classname){

        BufferedInputStream bis;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Class jclass = null;

        try {
            int fileSize = 0;
            // Zip entry names always use '/', so this converts with '/' rather than
            // File.separatorChar.
            String unixFilename = classname.replace('.','/');

            /* Get an input stream to read from. */
            InputStream inStream = getResourceFromJar(is, unixFilename+".class");
            if(inStream == null)
                return null;

            /*
             * Copy all bytes from the input stream to
             * a fast I/O ByteArrayOutputStream
             */
            bis = new BufferedInputStream(inStream);
            int i;
            byte[] bytes = new byte[4096];

            // On a ZipInputStream, -1 marks the end of the current entry, so only this class's
            // bytes are copied.
            while ((i = bis.read(bytes, 0, bytes.length)) != -1)
                baos.write(bytes, 0, i);

            byte[] classdata = baos.toByteArray();
            fileSize = classdata.length;

            /*
             * For classes from a non-local source, check the
             * signatures before defining the class.
             */
            if(!local)
                checkLoadPermissions(is, classname);

            // Defining with a name makes the JVM reject bytes that declare a different class, with
            // an error that findClass_2 catches.
            jclass = defineClass(classname, classdata, 0, classdata.length);

        } catch (IOException e) {
            jclass = null;
        }
        finally{
            try{
                if(baos != null)
                    baos.close();
            }catch(IOException e){ }
        }
        return jclass;
    }

        /**
         * This moves forward through the entries, so a stream can be searched only once; each
         * caller opens a new one. It returns null after the last entry.
         */
        private InputStream getResourceFromJar(JarVerifierStream is,
                                               String resourceName)
        throws IOException {
            ZipEntry tmp = null;
            while ((tmp = is.getNextEntry()) != null) {
                if (tmp.getName().equals(resourceName)) {
                    return is;
                } else
                ((ZipInputStream)is).closeEntry();
            }
            return null;
        }


    private void checkLoadPermissions(JarVerifierStream is,
                                      String classname) throws IOException {
        // The verified signatures are read after the class bytes have been consumed from the
        // stream.
        Enumeration e = is.getVerifiedSignatures().keys();
        boolean entryFound = false;
        while(e.hasMoreElements()) {
        String temp = (String)e.nextElement();
        if(temp.equals(classname.replace('.','/')+".class")) {
            /* class verified, check if we can load it as is */
            entryFound = true;
            checkLoad(classname, is);
        }
        }
        // A class not listed among the verified signatures goes to the manager with a null
        // certificate, in the same way as an unsigned class.
        if(!entryFound) {
            /* classname not in signature file */
            ServletSecurity sm = (ServletSecurity)System.getSecurityManager();
            if(!local && sm != null)
                /* if path is not local, check signature (if any) */
                sm.checkLoad(classname,null);
        }
    }

    /**
     * Returns true at once for local loaders or when no manager is installed. Otherwise each PKCS7
     * block whose signature file lists the class is passed to the manager with that block's first
     * certificate. A denial surfaces as an exception from the manager rather than as a false
     * result.
     */
    private boolean checkLoad(String classname,
                              JarVerifierStream is) throws IOException{
        if(local)
        return true;

        ServletSecurity sm = (ServletSecurity)System.getSecurityManager();

        if(sm == null)
        /* No security manager have been installed, always accept */
        return true;

        Enumeration e = is.getBlocks();

        while(e.hasMoreElements()) {
        PKCS7 currentBlock = (PKCS7)(e.nextElement());
        SignatureFile sf = null;
        try {
            // An unparsable block is logged and its IOException rethrown, which ends the check.
            sf = new SignatureFile(currentBlock.getContentInfo().getData());
        } catch (IOException exc) {
            log("Error processing Jar archive");
            throw exc;
        }
        if((sf.getEntry(classname.replace('.','/')+".class")) != null)
            /* The file was indeed found in this block */
            sm.checkLoad(classname,new sun.security.x509.X509Cert(currentBlock.getCertificates()[0]));
        }
        return true;
    }

    private static ServletClassLoader getClassLoaderForJar(
    String directory, String fileName) {
        return getClassLoaderForJar(directory, fileName, false, false);
    }

    /**
     * On a cache miss, the jars in the directory that the JarFilter filter accepts are scanned in
     * list order. The first jar with an entry named exactly fileName is remembered under
     * directory/fileName. That jar's loader is then reused, created, or replaced if the jar is
     * newer. Returns null if the directory can't be listed or no jar matches.
     */
    private static ServletClassLoader getClassLoaderForJar(String directory,
                                                           String fileName,
                                                           boolean sandbox,
                                                           boolean bean) {
        ServletClassLoader cl = null;
        File f = null;
        ClassLoaderContainer clc = null;
        // Remembers which jar holds a resource name, keyed by the directory and that name, so later lookups
        // for the same name skip scanning the directory.
        f = (File)jarFileTable.get(new File(directory, fileName).getPath());
        if(f == null) {
            /* New jar file, check all jars in the directory for this servlet */
            File dir = new File(directory);
            String[] jarFiles = dir.list(new JarFilter());

            // File.list returns null when the path is not a directory or cannot be read.
            if(jarFiles == null)
            return null;

            for(int i=0; i < jarFiles.length;i++){
            try {
                if((f = isPresent(directory, jarFiles[i], fileName)) != null) {
                    /* servlet found in jar file, store it to speed up process */
                    jarFileTable.put(new File(directory, fileName).getPath(), f);
                    break;
                } else
                    f = null;
            } catch (IOException e) { f = null;}
            }
        }
        if(f == null) return null;

        // The sandbox and bean arguments take effect only when a new loader is created for the
        // jar.
        clc = (ClassLoaderContainer)jarClassLoaders.get(f);
        if(clc == null) {
            /* No CL associated with the jar file, create one */
            cl = new ServletClassLoader(f, sandbox, bean);
            clc = new ClassLoaderContainer();
            clc.cl = cl;
            clc.creationTime = System.currentTimeMillis();
            jarClassLoaders.put(f, clc);
        }
        else {
            /* jar already present, check if it's more recent */
            if(f.lastModified() > clc.creationTime) {
                /* jarfile has been updated, refresh CL */
                cl = new ServletClassLoader(f, sandbox, bean);
                clc = new ClassLoaderContainer();
                clc.cl = cl;
                clc.creationTime = System.currentTimeMillis();
                jarClassLoaders.put(f, clc);
            }
        }
        return clc.cl;
    }

    private static ServletClassLoader getClassLoaderForDirectory(
    String dirName, String fileName) {
        return getClassLoaderForDirectory(dirName, fileName, false, false);
    }

    /**
     * Returns null unless dirName/fileName exists. Each of the three modes (sandboxed, bean,
     * plain) has one shared loader for all directories. A loader is replaced when the probed file
     * is newer than its creation time: for example, a plain loader created at 5000 and Foo.class
     * saved at 6000 gives a new loader and resets dirClassLoaderTime.
     */
    private static ServletClassLoader getClassLoaderForDirectory(String dirName,
                                                                 String fileName,
                                                                 boolean sandbox,
                                                                 boolean bean) {
        File f = new File(dirName, fileName);
        if(f.exists()) {
            if(sandbox){
                if(classLoaderForSandboxedDir == null) {
                    /* No CL associated with the related directory, create one */
                    classLoaderForSandboxedDir = new ServletClassLoader(dirName, sandbox);
                    sandboxedDirClassLoaderTime = System.currentTimeMillis();
                }
                else {
                    /* class loader present for the directory, check if it's more recent */
                    if(!classLoaderForSandboxedDir.getWorkingDirectory().equals(dirName)) {
                        /* new directory */
                        classLoaderForSandboxedDir.setWorkingDirectory(dirName);
                    }
                    // Replacing the loader also moves the shared timestamp that valid checks for
                    // every sandboxed directory loader.
                    if(f.lastModified() > sandboxedDirClassLoaderTime) {
                        /* servlet updated, refresh CL */
                        classLoaderForSandboxedDir = new ServletClassLoader(dirName, sandbox);
                        sandboxedDirClassLoaderTime = System.currentTimeMillis();
                    }
                }
                return classLoaderForSandboxedDir;
            } else {
                if(bean) {
                    if(classLoaderForBeans == null) {
                        /* No CL associated with the bean directory, create one */
                        classLoaderForBeans = new ServletClassLoader(dirName, false, true);
                        beansClassLoaderTime = System.currentTimeMillis();
                    }
                    else {
                        // The bean loader is replaced by the same rule, and this resets
                        // beansClassLoaderTime.
                        if(f.lastModified() > beansClassLoaderTime) {
                            /* servlet updated, refresh CL */
                            classLoaderForBeans = new ServletClassLoader(dirName, false, true);
                            beansClassLoaderTime = System.currentTimeMillis();
                        }
                    }
                    return classLoaderForBeans;
                } else {
                    if(classLoaderForDir == null) {
                        /* No CL associated with the related directory, create one */
                        classLoaderForDir = new ServletClassLoader(dirName);
                        dirClassLoaderTime = System.currentTimeMillis();
                    }
                    else {
                        /* class loader present for the directory, check if it's more recent */
                        if(!classLoaderForDir.getWorkingDirectory().equals(dirName)) {
                            /* new directory */
                            classLoaderForDir.setWorkingDirectory(dirName);
                        }
                        // Only the probed file's time is checked; other files in the directory
                        // that changed later don't cause a replacement until one of them is
                        // probed.
                        if(f.lastModified() > dirClassLoaderTime) {
                            /* servlet updated, refresh CL */
                            classLoaderForDir = new ServletClassLoader(dirName);
                            dirClassLoaderTime = System.currentTimeMillis();
                        }
                    }
                    return classLoaderForDir;
                }
            }
        } else {
            return null;
        }
    }


    /*
     * Returns the jar file if it contains an entry with the given name,
     * null otherwise.
     */
    private static File isPresent(String directory, String fileName,
                                  String location) throws IOException {

        // Reads every entry without stopping at the first match and returns the jar if any entry
        // name equals location. An IOException from opening or reading propagates; the stream is
        // closed in all cases.
        File found = null;
        File jarFile = new File(directory, fileName);
        JarVerifierStream jis = new JarVerifierStream(new FileInputStream(jarFile));
        ZipEntry tmpEntry = null;

        try {
            while ((tmpEntry = jis.getNextEntry()) != null) {
                String key = tmpEntry.getName();
                if(key.equals(location)) {
                    /* Servlet found here! */
                    found = jarFile;
                }
            }
            ((ZipInputStream)jis).closeEntry();
            return found;
        } finally {
            ((ZipInputStream)jis).close();
        }
    }

    /* Logging is disabled. */
    private void log(String msg) {
    }
}
