package com.sun.server.http.pagecompile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extend this class to create a servlet that compiles source pages into
 * servlet java sources, compiles them, and then runs them to satisfy a page
 * request from the client.
 */
public abstract class PageCompileServlet extends HttpServlet {
    final static String kPreferredSuffix = ".jhtml";
    protected final static boolean kDebug = false;
    protected final static byte sScrambleKey[] = new byte[4];
    static {
        sScrambleKey[0] = (byte) 0;
        sScrambleKey[1] = (byte) 0;
        sScrambleKey[2] = (byte) 0;
        sScrambleKey[3] = (byte) 0;
    }

    /**
     * Both tables are keyed by the pathInfo with its leading slashes removed.
     */
    protected Dictionary mPageRegistry = new Hashtable();
    protected Dictionary mVersionTable = new Hashtable();

    protected static String mClassPrefix = null;
    protected String mWorkingDir = ".";
    protected String mPackagePrefix;
    protected String mDocPath;
    protected boolean mVerbose = false;
    protected int mPageCheckMilliseconds;
    protected int mPageCheckVersion;
    protected String mDefaultEncoding;
    protected PageProcessor mPageProcessor;
    protected SystemJavaSourceCompiler mClassCompiler;
    protected ReusableClassLoader mLoader;
    protected String mDefaultPageClassName = "HttpServlet";

    // the config passed to the page servlets during init
    protected ServletConfig mNullServletConfig;

    protected String mCompileCommand = "javac -d ^buildDirectory^ ^sourceFile^";

    public void setWorkingDir(String value) {
        mWorkingDir = value;
    }

    public String getWorkingDir() {
        return mWorkingDir;
    }

    public void setPackagePrefix(String value) {
        // Whitespace-only values count as empty; null is stored as given.
        if ((value != null) && (value.trim().length() == 0)) {
            // empty string means no package prefix
            mPackagePrefix = null;
        } else {
            mPackagePrefix = value;
        }
    }

    public String getPackagePrefix() {
        return mPackagePrefix;
    }

	public void setDefaultEncoding(String value) {
        // Whitespace-only values count as empty, leaving the platform default encoding in force.
        if ((value != null) && (value.trim().length() == 0)) {
            // empty string means no special encoding; use platform default
            mDefaultEncoding = null;
        } else {
            mDefaultEncoding = value;
        }
	}
	
	public String getDefaultEncoding() {
        return mDefaultEncoding;
	}

    public void setDocPath(String value) {
        mDocPath = value;
    }

    public String getDocPath() {
        return mDocPath;
    }

    public void setVerbose(boolean newValue) {
        mVerbose = newValue;
    }

    public boolean getVerbose() {
        return mVerbose;
    }

    public void setPageCheckSeconds(int value) {
        // Seconds are stored as milliseconds; 0 means check on every request.
        mPageCheckMilliseconds = value * 1000;
    }

    public int getPageCheckSeconds() {
        return mPageCheckMilliseconds / 1000;
    }

    public void setDefaultPageClassName(String className) {
        mDefaultPageClassName = className;
    }

    public String getDefaultPageClassName() {
        return mDefaultPageClassName;
    }

    public void setCompileCommand(String cmdLine) {
        mCompileCommand = cmdLine;
        // Before init there is no compiler yet; init hands it the stored command.
        if (mClassCompiler != null) {
            mClassCompiler.setCommand(cmdLine);
        }
    }

    public String getCompileCommand() {
        return mCompileCommand;
    }

    /**
     * Initialize the servlet. This is called once when the servlet
     * is first loaded.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ServletContext ctx = config.getServletContext();
        String cfgStr;
        cfgStr = config.getInitParameter("workingDir");
        if (cfgStr != null) {
            setWorkingDir(cfgStr);
        }
        cfgStr = config.getInitParameter("packagePrefix");
        if (cfgStr != null) {
            setPackagePrefix(cfgStr);
        }
        cfgStr = config.getInitParameter("docPath");
        if (cfgStr != null) {
            setDocPath(cfgStr);
        }
        try {
            cfgStr = config.getInitParameter("pageCheckSeconds");
            if (cfgStr != null) {
                // A non-numeric value is logged and the previous interval, 0 by default, stays in
                // force.
                setPageCheckSeconds(Integer.parseInt(cfgStr));
            }
        } catch (NumberFormatException e) {
            config.getServletContext().log(e.toString());
        }
        cfgStr = config.getInitParameter("defaultEncoding");
        if (cfgStr != null) {
            setDefaultEncoding(cfgStr);
        }
        cfgStr = config.getInitParameter("defaultPageClassName");
        if (cfgStr != null) {
            setDefaultPageClassName(cfgStr);
        }
        cfgStr = config.getInitParameter("verbose");
        if (cfgStr != null) {
            // Only "true", in any letter case, turns verbose on.
            setVerbose(Boolean.valueOf(cfgStr).booleanValue());
        }
        cfgStr = config.getInitParameter("compileCommand");
        if (cfgStr != null) {
            setCompileCommand(cfgStr);
        }

        // fall back to the servlet context's real path for docPath
        if (getDocPath() == null) {
            // getRealPath can return null when the context isn't on the file system, leaving
            // docPath null.
            setDocPath(ctx.getRealPath("/"));
        }
        // The processor is created after the init parameters are read, so it picks up the
        // configured default page class name.
        mPageProcessor = getPageProcessor();
        mClassCompiler = new SystemJavaSourceCompiler();
        mClassCompiler.setCommand(getCompileCommand());

        // this is passed to the page servlets during init; it has no path
        mNullServletConfig = new DictionaryServletConfig(ctx, null);
    }

    /**
     * Handle requests. Subclasses can override this.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        doService(req, resp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        doService(req, resp);
    }

    /**
     * Handle post or get.  This is what checks to see if a page needs to be recompiled
     */
    private void doService(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        Servlet pageServlet;
        String pathInfo = req.getPathInfo();
        String absPath = req.getPathTranslated();

        // Without a translated path there is no source file to compile.
        if (absPath == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        File sourcePage = new File(absPath);

        if (!sourcePage.exists()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // get rid of slashes at beginning of PathInfo
        while (pathInfo.length() > 0 && pathInfo.charAt(0) == '/') {
            pathInfo = pathInfo.substring(1);
        }
        if (pathInfo.length() == 0) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Page compiler cannot serve directories");
            return;
        }
        // don't allow for relative paths
        if (pathInfo.indexOf("..") != -1) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot serve URLs with ..'s in them");
            return;
        }

        pageServlet = (Servlet)mPageRegistry.get(pathInfo);
        if (pageServlet == null || servletChanged(pathInfo, absPath)) {
            // Another thread may have compiled this page while this one waited for the lock, so
            // the registry and change check are read again before compiling.
            synchronized(this) {
                pageServlet = (Servlet)mPageRegistry.get(pathInfo);
                // Compiling, registering, initialising and recording the version all happen under
                // the lock, so each page is built by one thread at a time.
                if (pageServlet == null || servletChanged(pathInfo, absPath)) {
                    try {
                        if (pageServlet != null) {
                            // The outgoing page servlet gets its destroy call before its
                            // replacement is built.
                            pageServlet.destroy();
                        }
                        pageServlet = compileAndLoadServlet(sourcePage, pathInfo);
                        mPageRegistry.put(pathInfo, pageServlet);
                        pageServlet.init(mNullServletConfig);
                        // The source file's modification time at load is stored with the current
                        // check version, and servletChanged compares against both.
                        VersionInfo version = new VersionInfo(sourcePage.lastModified(), mPageCheckVersion);
                        mVersionTable.put(pathInfo, version);
                    } catch (PageCompileException e) {
                        // present debug info formatted as html
                        ServletOutputStream os = resp.getOutputStream();
                        resp.setContentType("text/html");
                        os.println("<html>");
                        os.println("<head><title>Error getting compiled page</title></head>");
                        os.println("<body><h1>Error getting compiled page</h1><pre>");
                        os.println(e.getMessage());
                        os.println("</pre></body></html>");
                        return;
                    }
                } // if we acquired it in a race
            }
        } // if the servlet changed

        try {
            resp.setContentType("text/html");
            // A HEAD request gets the content type but the page servlet isn't run.
            if (req.getMethod().equals("HEAD")) {
                return;
            }
            pageServlet.service(req, resp);
        } catch (ServletException e) {
            // A page servlet reports a stale source with the message "FileChanged"; dropping its
            // version entry makes servletChanged return true, and the request is dispatched again
            // through service.
            if ("FileChanged".equals(e.getMessage())) {
                // reset state
                mVersionTable.remove(pathInfo);
                // go try again
                service(req, resp);
            } else {
                throw e;
            }
        }
    }

    /**
     * Takes a full path to the source file and compiles & loads it
     * @param sourceFile is a File that points to the source .jhtml
     * @param pathInfo is the path to the file relative to the server
     */
    protected Servlet compileAndLoadServlet(File sourceFile, String pathInfo)
        throws PageCompileException {

        if (! sourceFile.canRead()) {
            throw new PageCompileException("Can't read source file: " + sourceFile);
        }
        String sourceFilePath = sourceFile.getAbsolutePath();

        String baseClassName = getClassName(pathInfo);

        // textual directory of the className in the source file
        String classDirectory = getClassDirectory(pathInfo);
        String packagePrefix = getPackagePrefix();
        // this is the package name of the class
        String packageName;
        // this is the path of the directory in which the class will live
        String classDirectoryPath;

        // figure out in which directory to place the java file
        if (classDirectory == null) {
            packageName = packagePrefix;
            classDirectoryPath = mWorkingDir;
            // A top-level page goes straight into the prefix package, or the default package when
            // there is no prefix.
            if (packagePrefix != null) {
                classDirectoryPath = classDirectoryPath + File.separatorChar + packagePrefix;
            }
        } else {
            if (packagePrefix != null) {
                // just because a page lives in a dir, doesn't mean it isn't supposed to have a package prefix
                classDirectory = packagePrefix + File.separatorChar + classDirectory;
            }
            // For example, prefix "pages" and page directory "a/b" give "pages/a/b" and package
            // "pages.a.b".
            packageName = classDirectory.replace(File.separatorChar, '.');
            classDirectoryPath = FileUtils.concatPaths(mWorkingDir, classDirectory);
        }

        File dir = new File(classDirectoryPath);
        if (! dir.isDirectory()) {
            // try to create the directory
            if (! dir.mkdirs()) {
                throw new PageCompileException("Unable to create directory " + classDirectoryPath);
            }
        }

        String baseCodePath = FileUtils.concatPaths(classDirectoryPath, baseClassName);
        String codePath = baseCodePath + ".class";
        String javaPath = baseCodePath + ".java";

        File javaFile = new File(javaPath);
        // The .java is regenerated when it is missing, empty, or not newer than the page source;
        // equal times count as stale.
        if ((! javaFile.canRead()) || javaFile.length() == 0 ||
            (javaFile.lastModified() <= sourceFile.lastModified())) {

            FileInputStream is = null;
            try {
                is = new FileInputStream(sourceFilePath);
            } catch (IOException e) {
                throw new PageCompileException("Can't open source file: " + sourceFile, e);
            }

            if (mVerbose) {
                log("processing " + pathInfo + " to " + javaPath);
            }
            // make the updated java file
            PageProcessor pageProcessor = mPageProcessor;
            // the processor will throw PageCompileException
            pageProcessor.sourceToJava(pathInfo, sourceFilePath, is, mDefaultEncoding,
                                       javaFile, baseClassName, packageName);
        }

        // here we compile the .java into a .class
        File classFile = new File(codePath);
        // The same staleness rule decides whether the .java is compiled again.
        if ( (! classFile.canRead()) || classFile.length() == 0 ||
             (classFile.lastModified() <= sourceFile.lastModified())) {
            if (mVerbose) {
                log("compiling " + javaFile + " to " + classFile);
            }
            // The build directory is the root of the package tree, not classDirectoryPath, so the
            // compiled class lands under its package directories.
            javaToClass(javaFile, new File(mWorkingDir));
        }

        // now let's get the servlet object
        String qualifiedClassName;
        if (packageName != null) {
            qualifiedClassName = packageName + "." + baseClassName;
        } else {
            qualifiedClassName = baseClassName;
        }

        Servlet pageServlet;

        try {
            Class pageClass;
            pageClass = loadClass(qualifiedClassName);
            // The generated class needs an accessible no-argument constructor, or the exceptions
            // below are raised.
            Object servlet = pageClass.newInstance();
            if (servlet instanceof Servlet) {
                pageServlet = (Servlet)servlet;
            } else {
                throw new PageCompileException("compiled page class " + servlet.getClass() +
                                            " is not a Servlet");
            }
            return pageServlet;

        } catch (ClassNotFoundException e) {
            throw new PageCompileException("can't load class: " + qualifiedClassName, e);
        } catch (IllegalAccessException e) {
            throw new PageCompileException("don't have permission to create instance of " +
                                           baseClassName, e);
        } catch (InstantiationException e) {
            throw new PageCompileException("generated class " + baseClassName +
                                           "cannot be instantiated", e);
        }
    }

    public Class loadClass(String className) throws ClassNotFoundException {
        // create a new classloader in case we've compiled a new
        // version of a class with the same name since the last compile
        if (mLoader == null || mLoader.isDefinedClass(className)) {
            mLoader = new ReusableClassLoader(getWorkingDir());
        }
        return mLoader.loadClass(className);
    }

    /**
     * "Normalizes" a pathInfo into something that can be used for a class name
     */
    String getClassName(String pathInfo) {
        String className = null;

        int slash = pathInfo.lastIndexOf('/');
        if (slash != -1) {
            className = pathInfo.substring(slash + 1);
        } else {
            className = pathInfo;
        }
        // Only the ".jhtml" suffix is stripped; for example "docs/index.jhtml" yields "index"
        // before toJavaName, while other extensions reach toJavaName intact.
        if (className.endsWith(kPreferredSuffix)) {
            className = className.substring(0, className.length() - kPreferredSuffix.length());
        }
        className = PageProcessor.toJavaName(className);
        return className;
    }

    /**
     * Returns null if top-level.  A relative path to the directory otherwise.
     */
    String getClassDirectory(String pathInfo) {
        String directory = null;

        int pos = pathInfo.lastIndexOf('/');
        if (pos == -1) {
            return null;
        }

        directory = pathInfo.substring(0, pos);
        // normalize dir separator to platform dir separator
        if (File.separatorChar != '/') {
            directory = directory.replace('/', File.separatorChar);
        }

        String dirPath = directory;
        StringBuffer resultPath = new StringBuffer();

        // normalize all the directories in the dirPath
        int dirStart = 0;
        int slash = dirPath.indexOf(File.separatorChar, dirStart);
        while (slash != -1) {
            if (dirStart == slash) {
                // There was an empty dir. Do nothing.
            } else {
                String dir = dirPath.substring(dirStart, slash);
                resultPath.append(PageProcessor.toJavaName(dir));
                resultPath.append(File.separatorChar);
            }
            dirStart = slash + 1;
            slash = dirPath.indexOf(File.separatorChar, dirStart);
        }

        // The last segment has no separator after it, so it is appended after the loop.
        resultPath.append(PageProcessor.toJavaName(dirPath.substring(dirStart)));
        directory = resultPath.toString();
        // add on the class prefix, if set
        if (mClassPrefix != null) {
            directory = FileUtils.concatPaths(mClassPrefix, directory);
        }
        return directory;
    }

    /**
     * Returns true if the class needs to be recompiled.
     */
    protected boolean servletChanged(String pathInfo, String absPath) {
        VersionInfo version = (VersionInfo)mVersionTable.get(pathInfo);
        long now = 0L;
        // check if the page was never compiled, checks are always wanted, it was
        // compiled during a previous version, or it was checked less recently than wanted
        if (version == null || mPageCheckMilliseconds == 0 || version.version < mPageCheckVersion
            || (now = System.currentTimeMillis()) - version.lastChecked > mPageCheckMilliseconds) {
            if (version == null) {
                return true;
            }
            // check if the content has changed
            long sourceDate = new File(absPath).lastModified();
            // Only a source time strictly newer than the time stored at load forces a recompile.
            if (sourceDate != -1 && sourceDate > version.time) {
                // it's not the most recent version
                return true;
            }
            // it's still unchanged, so update the check time and version
            if (version != null) {
                // With an interval of 0 every request checks anyway, so no check time is kept.
                if (mPageCheckMilliseconds != 0) {
                    version.lastChecked = now;
                }
                version.version = mPageCheckVersion;
            }
        }
        return false;
    }

    public void checkForNewPages() {
        // Every stored version now falls below this value, so each page's source is checked once
        // on its next request whatever the interval.
        mPageCheckVersion += 1; // will trigger rechecks
    }

    /**
     * Returns a short description of this servlet.
     */
    public String getServletInfo() {
        return "Servlet that handles processing jhtml files";
    }

    public Dictionary getServletDictionary() {
        return mPageRegistry;
    }

    public PageProcessor getPageProcessor() {
        PageProcessor pageProcessor = new PageProcessor();
        pageProcessor.setDefaultPageClassName(getDefaultPageClassName());
        return pageProcessor;
    }

    /**
     * Returns the servlet with the given name from the servlet context.
     */
    public Servlet loadServlet(String beanId,
                               String codeBase,
                               String code,
                               Properties state)
        throws ServletException {

        return getServletContext().getServlet(beanId);
    }

    public void javaToClass(File classFile, File buildDirectory)
        throws PageCompileException {
        try {
            mClassCompiler.javaToClass(classFile, buildDirectory);
        } catch (AutoCompileException e) {
            throw new PageCompileException(e.getMessage());
        }
    }

    /**
     * Maps 0 to 15 onto '0' to '9' and 'a' to 'f', e.g. 12 gives 'c'.
     */
    protected static char hexDigit(int i) {
        if (i < 10) {
            return (char)('0' + i);
        } else {
            return (char)(('a' + i) - 10);
        }
    }
}
