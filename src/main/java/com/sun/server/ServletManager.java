/*
 * Keeps a registry of named servlets for a service: it loads their classes from the class path, a
 * local servlets directory, a beans directory or a remote codebase, initialises them, dispatches
 * requests to them and destroys them. Settings come from the "servlets" property group, with keys
 * such as servlet.NAME.code, .codebase, .initArgs and .shutdown, plus a servlets.startup list.
 * Loaded servlets are stored by name as ServletState entries in a shared table that the
 * synchronized methods guard. Before a request is dispatched, the entry is checked for reload. A
 * static alarm thread calls reapServlets on each manager every ten minutes to destroy entries that
 * report they can shut down. Registered listeners are told of auto-start, start, reload and stop
 * events.
 */
package com.sun.server;

import com.sun.server.security.ServletClassLoader;
import com.sun.server.security.ServletSecurity;
import com.sun.server.util.Alarm;
import com.sun.server.util.AlarmHandler;
import com.sun.server.util.AlarmManager;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.SimpleHashtable;
import com.sun.server.util.TypeUtil;

import java.beans.Beans;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

/**
 * Subclasses supply logging and the ServletConfig factory, and may override checkAcl to refuse
 * requests.
 */
public abstract class ServletManager implements ServletEventSource {
    /**
     * SHUTDOWN_NEVER and SHUTDOWN_DEFAULT share the value -1, so a stored mode cannot tell them
     * apart.
     */
    public static final int SHUTDOWN_NEVER = -1;
    public static final int SHUTDOWN_DEFAULT = -1;
    private static final String SHUTDOWN_NEVER_STR = "never";
    private static final String SHUTDOWN_DEFAULT_STR = "default";
    private static final String SERVLETS_STARTUP = "servlets.startup";
    /**
     * Listener list kept free of duplicates by addServletListener; each fire method walks it in
     * insertion order.
     */
    private Vector listeners = new Vector(20);
    private static final String SHUTDOWN_PROP = "shutdown";
    private static final String SERVLET_PREFIX = "servlet.";
    private static final String SERVLET_DIR = "servlets";
    private String SERVLETBEAN_DIR = "servletbeans";
    private static final String SERVLET_PROP_GROUP = "servlets";
    /**
     * Cached state for the servlet named "file", filled on its first request and then reused
     * without reload checks.
     */
    private ServletState fileServlet;
    private Service service;
    private ExProperties servletProps;
    /**
     * Maps each servlet name to its ServletState; reads and writes happen under this manager's
     * lock except in the unsynchronized lookups.
     */
    private SimpleHashtable servlets = new SimpleHashtable(128);
    private String localServletsDir;
    private String localBeansDir;

    /**
     * With service root "/srv/web" the directories become "/srv/web/servlets" and
     * "/srv/web/servletbeans". With no parameters the root is "", giving a path that starts with
     * the separator.
     */
    public ServletManager(Service service) throws IOException {
        this.service = service;
        ServiceParameters sparams = service.getParameters();
        String serviceRoot = "";
        if (sparams != null) {
            serviceRoot = sparams.getServiceRoot();
        }
        this.servletProps = service.getConfiguration().getGroupProperties("servlets");
        this.localServletsDir = new StringBuffer(String.valueOf(serviceRoot)).append(File.separatorChar).append(SERVLET_DIR).toString();
        this.localBeansDir = new StringBuffer(String.valueOf(serviceRoot)).append(File.separatorChar).append(this.SERVLETBEAN_DIR).toString();
        // Each manager schedules its own first reap alarm on the shared reaper.
        initReaper();
    }

    public void setLocalServletsDir(String dir) {
        this.localServletsDir = dir;
    }

    public String getLocalServletsDir() {
        return this.localServletsDir;
    }

    public void setLocalBeansDir(String dir) {
        this.localBeansDir = dir;
    }

    public String getLocalBeansDir() {
        return this.localBeansDir;
    }

    protected abstract void logError(Throwable th);

    public abstract void logEvent(int i, String str);

    protected abstract ServletConfig getServletConfig(Properties properties);

    /**
     * Merges the new properties first, so any getServlet or shutdown lookups below already see the
     * new values.
     */
    public synchronized void updateProperties(ExProperties props) {
        this.servletProps.replace(props);
        Enumeration propnames = props.propertyNames();
        while (propnames.hasMoreElements()) {
            String propname = (String) propnames.nextElement();
            if (propname.startsWith(SERVLET_PREFIX)) {
                // For "servlet.foo.shutdown" the parts are "servlet", "foo", "shutdown". Names
                // with fewer than three parts are skipped.
                String[] valRes = TypeUtil.stringToArray(propname, ".");
                if (valRes.length >= 3) {
                    String servletName = valRes[1];
                    String attrName = valRes[2];
                    if (attrName.equals("shutdown")) {
                        setServletShutdownMode(servletName, props.getProperty(propname));
                    }
                    // Only servlets that are already loaded and implement Observer get notified.
                    // Each changed key triggers its own update call.
                    Servlet servlet = getServlet(servletName);
                    if (servlet != null && (servlet instanceof Observer)) {
                        Properties servletInitProps = new Properties();
                        // The value is passed both under the full key and under the bare attribute
                        // name, for example "servlet.foo.debug" and "debug".
                        servletInitProps.put(propname, props.getProperty(propname));
                        servletInitProps.put(attrName, props.getProperty(propname));
                        ((Observer) servlet).update(this.service.getConfiguration(), servletInitProps);
                    }
                }
            }
        }
    }

    /**
     * Writes the whole in-memory group back. A save failure is only reported, not rethrown, so
     * callers cannot detect it.
     */
    public synchronized void save() {
        PropertyConfig conf = this.service.getConfiguration();
        try {
            conf.replaceGroupProperties("servlets", this.servletProps);
        } catch (IOException ex) {
            ErrorMessages.error(new StringBuffer("Cannot save servlet properties: ").append(ex.getMessage()).toString());
        }
    }

    public Properties getServletProperties() {
        return this.servletProps;
    }

    public Enumeration getLoadedServlets() {
        return new ServletEnumeration(this.servlets.elements());
    }

    public Enumeration getLoadedServletNames() {
        return this.servlets.keys();
    }

    /**
     * The startup list is split on whitespace. A servlet that fails to load is logged and the rest
     * are still tried. The auto-started event fires once after each servlet that loads, not once
     * at the end.
     */
    public void loadStartupServlets() {
        String servlets = this.servletProps.getProperty(SERVLETS_STARTUP);
        if (servlets == null) {
            return;
        }
        logEvent(2, new StringBuffer("ServletManager.loadStartupServlets: ").append(servlets).toString());
        StringTokenizer t = new StringTokenizer(servlets);
        while (t.hasMoreElements()) {
            String name = t.nextToken();
            try {
                loadServlet(name);
                fireAutoStarted();
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    public void addServletStartup(String name) {
        setServletStartup(name, true);
    }

    public void removeServletStartup(String name) {
        setServletStartup(name, false);
    }

    public boolean isAutoloaded(String name) {
        return getServletStartup(name);
    }

    /**
     * Removes every copy of the name first, so adding moves it to the end without duplicates.
     * Example: "a b c" with add "b" gives "a c b"; with remove "b" it gives "a c " and the
     * trailing space is cut to "a c".
     */
    private void setServletStartup(String name, boolean startup) {
        String startupList = this.servletProps.getProperty(SERVLETS_STARTUP, "");
        StringBuffer newList = new StringBuffer(100);
        StringTokenizer t = new StringTokenizer(startupList);
        while (t.hasMoreElements()) {
            String token = t.nextToken();
            if (!token.equals(name)) {
                newList.append(token);
                newList.append(' ');
            }
        }
        if (startup) {
            newList.append(name);
        } else {
            int len = newList.length();
            if (len > 0) {
                newList.setLength(len - 1);
            }
        }
        this.servletProps.setProperty_2(SERVLETS_STARTUP, newList.toString());
    }

    /**
     * Exact token match, so "foo" does not match "foobar".
     */
    private boolean getServletStartup(String name) {
        String servlets = this.servletProps.getProperty(SERVLETS_STARTUP, "");
        StringTokenizer t = new StringTokenizer(servlets);
        while (t.hasMoreElements()) {
            if (t.nextToken().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no .code property the servlet name itself is used as the class name.
     */
    protected String getServletCode(String name) {
        return this.servletProps.getProperty(new StringBuffer(SERVLET_PREFIX).append(name).append(".code").toString(), name);
    }

    /**
     * A null codebase means the servlet is loaded locally (see instantiateServlet).
     */
    protected String getServletCodebase(String name) {
        return this.servletProps.getProperty(new StringBuffer(SERVLET_PREFIX).append(name).append(".codebase").toString());
    }

    /**
     * Arguments come from two sources. The comma-separated .initArgs property is read first. Then,
     * for a servlet loaded by a local ServletClassLoader with a directory, a NAME.initArgs file in
     * that directory is read, and its keys replace matching ones.
     */
    protected Properties getServletArgs(String name, Servlet servlet) {
        String args = this.servletProps.getProperty(new StringBuffer(SERVLET_PREFIX).append(name).append(".initArgs").toString());
        Properties argsObj = new Properties();
        if (args != null) {
            StringTokenizer t = new StringTokenizer(args, ",");
            while (t.hasMoreElements()) {
                String token = t.nextToken();
                // Tokens without the separator (character code 61) are skipped. For "a=1, b = 2"
                // the keys and values are trimmed, giving a→1 and b→2.
                int valstart = token.indexOf(61);
                if (valstart != -1) {
                    String key = token.substring(0, valstart);
                    String value = token.substring(valstart + 1, token.length());
                    if (!(key == null || value == null)) {
                        argsObj.put(key.trim(), value.trim());
                    }
                }
            }
        }
        // Without an instance there is no class loader to find the per-servlet file, so only the
        // property arguments are returned.
        if (servlet == null) {
            return argsObj;
        }
        ClassLoader cl = servlet.getClass().getClassLoader();
        if (cl == null || !(cl instanceof ServletClassLoader)) {
            return argsObj;
        }
        ServletClassLoader scl = (ServletClassLoader) cl;
        if (!scl.isLocal()) {
            return argsObj;
        }
        File servletHomeDir = scl.getDirectory();
        if (servletHomeDir == null) {
            return argsObj;
        }
        // Name "com.x.Foo" gives the relative file "com/x/Foo.initArgs" on a '/' platform; a
        // ".class" or ".ser" suffix is dropped first.
        StringBuffer file = new StringBuffer(basename(name).replace('.', File.separatorChar));
        file.append(".initArgs");
        FileInputStream in = null;
        String filename = file.toString();
        try {
            File props = new File(servletHomeDir, filename);
            if (props.exists()) {
                in = new FileInputStream(props);
                argsObj.load(in);
            }
        } catch (IOException ex) {
            // A missing file is not an error (exists() is checked). Only read failures are logged,
            // and the arguments read so far are kept.
            logEvent(2, new StringBuffer("Cannot load initial arguments for servlet ").append(name).append(" from file ").append(filename).append(": ").append(ex.getMessage()).toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
        return argsObj;
    }

    protected Servlet instantiateServlet(String name, String classname, String codebase) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Servlet servlet = null;
        if (codebase == null) {
            servlet = instantiateLocalServlet(name, classname);
        } else {
            servlet = instantiateRemoteServlet(name, classname, codebase);
        }
        return servlet;
    }

    /**
     * Tries the class path first through Beans.instantiate with a null loader. On
     * ClassNotFoundException it tries a loader for the servlets directory, then one for the beans
     * directory or a bean jar. The installed security manager supplies the loaders when there is
     * one.
     */
    protected Servlet instantiateLocalServlet(String name, String classname) throws ClassNotFoundException, InstantiationException {
        Servlet servlet = null;
        String basename = basename(classname);
        try {
            try {
                servlet = (Servlet) Beans.instantiate(null, basename);
            } catch (ClassNotFoundException e) {
                // Not on the system class path: try the servlets directory, then the beans directory
                ClassLoader cl = null;
                ServletSecurity sec = (ServletSecurity) System.getSecurityManager();
                if (sec == null) {
                    cl = ServletClassLoader.getClassLoader(this.localServletsDir, basename);
                } else {
                    cl = sec.getClassLoader(this.localServletsDir, basename);
                }
                if (cl == null) {
                    ExProperties props = this.servletProps;
                    String prefix = new StringBuffer(SERVLET_PREFIX).append(name).append(".").toString();
                    // Bean settings come from servlet.NAME.bean (default false) and
                    // servlet.NAME.jarFile. The jar path is used only when both are set.
                    boolean isBean = props.getProperty(new StringBuffer(String.valueOf(prefix)).append("bean").toString(), false);
                    String jarFile = props.getProperty(new StringBuffer(String.valueOf(prefix)).append("jarFile").toString());
                    if (!isBean || jarFile == null) {
                        if (sec == null) {
                            cl = ServletClassLoader.getClassLoader(this.localBeansDir, basename, false, true);
                        } else {
                            cl = sec.getClassLoader(this.localBeansDir, basename, false, true);
                        }
                    } else {
                        File jf = new File(getLocalBeansDir(), jarFile);
                        // If NAME.ser exists in the beans directory, the servlet is instantiated
                        // by its name so Beans.instantiate picks up that serialized form instead
                        // of the class.
                        if (new File(getLocalBeansDir(), new StringBuffer(String.valueOf(name)).append(".ser").toString()).exists()) {
                            basename = name;
                        }
                        cl = ServletClassLoader.getBeanJarClassLoader(jf);
                    }
                }
                // This covers the case where no loader could be made, which is reported as an
                // InstantiationException rather than a null servlet.
                if (cl == null) {
                    throw new InstantiationException(new StringBuffer("Cannot load local code '").append(basename).append("'").toString());
                }
                servlet = (Servlet) Beans.instantiate(cl, basename);
            }
        } catch (NoClassDefFoundError ex2) {
            logError(ex2);
            throw new InstantiationException(new StringBuffer("Cannot load servlet: ").append(ex2.getMessage()).toString());
        } catch (IOException ex) {
            logEvent(2, new StringBuffer("ServletManager.instantiateServlet: ").append(ex).toString());
            throw new InstantiationException(new StringBuffer("Cannot load servlet class: ").append(basename).toString());
        }
        logEvent(2, new StringBuffer("ServletManager.instantiateServlet: Loaded local class ").append(servlet.getClass()).toString());
        // The started event fires as soon as the instance exists, before init has run.
        fireServletStarted(servlet, name, false);
        return servlet;
    }

    /**
     * The class is not loaded here; a Dispatcher is built from the class name and the codebase
     * URL. Only a malformed URL fails at this point.
     */
    protected Servlet instantiateRemoteServlet(String name, String classname, String codebase) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Servlet servlet = null;
        try {
            servlet = new Dispatcher(classname, new URL(codebase));
            logEvent(2, new StringBuffer("ServletManager.instantiateServlet: Loaded remote class from ").append(codebase).toString());
            fireServletStarted(servlet, name, true);
            return servlet;
        } catch (MalformedURLException e) {
            throw new InstantiationException(new StringBuffer("The codebase URL for servlet class: ").append(classname).append(", \"").append(codebase).append("\", cannot be processed.").toString());
        }
    }

    public void loadServlet(String name) throws ServletException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        loadServlet(name, getServletCode(name), getServletCodebase(name));
    }

    public void loadServlet(String name, String classname, String codebase) throws ServletException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        loadServlet(name, classname, codebase, null);
    }

    /**
     * If an entry already exists and does not need a reload, this returns at once and ignores the
     * given class, codebase and arguments. Otherwise the old entry is destroyed first and the new
     * one replaces it.
     */
    public synchronized void loadServlet(String name, String classname, String codebase, Properties args) throws ServletException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        boolean reloaded = false;
        ServletState oldServlet = (ServletState) this.servlets.get(name);
        if (oldServlet != null) {
            if (!servletNeedsReload(oldServlet.getServlet(), name, classname, codebase)) {
                return;
            }
            unloadServlet(name);
            reloaded = true;
        }
        Servlet servlet = null;
        servlet = instantiateServlet(name, classname, codebase);
        // SingleThreadModel servlets get a ServletPoolState; all others get a plain ServletState.
        // Both take the current shutdown mode.
        ServletState newServlet = servlet instanceof SingleThreadModel ? new ServletPoolState(this, name, classname, codebase, servlet, getServletShutdownMode(name)) : new ServletState(this, name, classname, codebase, servlet, getServletShutdownMode(name));
        if (args == null) {
            args = getServletArgs(name, servlet);
        }
        ServletConfig config = getServletConfig(args);
        UnavailableException ex = null;
        // UnavailableException from init is held back so the entry is still registered and logged
        // before it is rethrown. Any other init failure propagates before registration.
        try {
            newServlet.callInit(config);
            if (reloaded) {
                // The reloaded event fires only when init succeeded, and marks the servlet remote
                // when a codebase was given.
                fireServletReloaded(servlet, name, codebase != null);
            }
        } catch (UnavailableException e) {
            ex = e;
        }
        if (name != null) {
            this.servlets.put(name, newServlet);
        }
        logEvent(2, new StringBuffer("ServletManager.loadServlet: ").append(name).append(": class = ").append(classname).append(", class URL = ").append(codebase == null ? "<none>" : codebase).append(", arguments = ").append((args == null || args.size() <= 0) ? "<none>" : args.toString()).toString());
        if (ex != null) {
            throw ex;
        }
    }

    /**
     * Valid only for pool states; a missing or plain entry raises IllegalArgumentException
     * carrying the name.
     */
    public void broadcastPropertyChanges(String name, ExProperties props) {
        ServletState state = (ServletState) this.servlets.get(name);
        if (state == null || !(state instanceof ServletPoolState)) {
            throw new IllegalArgumentException(name);
        }
        ((ServletPoolState) state).broadcastPropertyChanges(props);
    }

    /**
     * A missing instance always needs loading. Classes from the class path or any loader that is
     * not a ServletClassLoader are never reloaded. Otherwise the loader decides through
     * valid(servletClass).
     */
    protected boolean servletNeedsReload(Servlet servlet, String servletName, String servletClass, String servletCodebase) {
        if (servlet == null) {
            return true;
        }
        ClassLoader cl = servlet.getClass().getClassLoader();
        if (cl == null || !(cl instanceof ServletClassLoader)) {
            return false;
        }
        ServletClassLoader scl = (ServletClassLoader) cl;
        if (scl.valid(servletClass)) {
            return false;
        }
        return true;
    }

    private boolean servletNeedsReload(ServletState servlet) {
        return servletNeedsReload(servlet.getServlet(), servlet.getName(), servlet.getCode(), servlet.getCodebase());
    }

    private static final String[] SUFFIXES = new String[]{".class", ".ser"};

    /**
     * Strips at most one suffix, checking ".class" before ".ser": "Foo.class" gives "Foo",
     * "a.b.Foo.ser" gives "a.b.Foo".
     */
    private static String basename(String name) {
        for (int i = 0; i < SUFFIXES.length; i++) {
            if (name.endsWith(SUFFIXES[i])) {
                return name.substring(0, name.length() - SUFFIXES[i].length());
            }
        }
        return name;
    }

    /**
     * Because a stale entry is unloaded here first, loadServlet finds no old entry and fires no
     * reload event, so this method fires it instead. Class and access errors are turned into
     * InstantiationException.
     */
    private ServletState getAndLoadServletState(String name) throws ServletException, InstantiationException {
        boolean reloaded = false;
        ServletState servlet = (ServletState) this.servlets.get(name);
        if (servlet != null && servletNeedsReload(servlet)) {
            unloadServlet(name);
            servlet = null;
            reloaded = true;
        }
        if (servlet == null) {
            try {
                loadServlet(name);
                servlet = (ServletState) this.servlets.get(name);
                if (reloaded) {
                    fireServletReloaded(servlet.servlet, name, servlet.codebase != null);
                }
            } catch (ClassNotFoundException e) {
                throw new InstantiationException(new StringBuffer("Cannot find class: ").append(e.getMessage()).append(" for servlet ").append(name).toString());
            } catch (IllegalAccessException e2) {
                throw new InstantiationException(new StringBuffer("Cannot load servlet ").append(name).append(": ").append(e2.getMessage()).toString());
            }
        }
        return servlet;
    }

    /**
     * Pure lookup: never loads and never checks for reload.
     */
    public Servlet getServlet(String name) {
        ServletState servlet = (ServletState) this.servlets.get(name);
        if (servlet != null) {
            return servlet.getServlet();
        }
        return null;
    }

    public Servlet getAndLoadServlet(String name) throws ServletException, InstantiationException {
        ServletState st = getAndLoadServletState(name);
        if (st == null) {
            return null;
        }
        return st.getServlet();
    }

    /**
     * The default allows every request; subclasses may override it.
     */
    protected boolean checkAcl(String servletName, ServletRequest request, ServletResponse response) throws IOException {
        return true;
    }

    /**
     * When checkAcl refuses, the method returns without calling the servlet or raising an error.
     */
    public void callServletService(String name, ServletRequest sreq, ServletResponse sres) throws ServletException, InstantiationException, IOException {
        if (checkAcl(name, sreq, sres)) {
            if (name.equals("file")) {
                // After the first load the cached "file" servlet is called directly with
                // service(), skipping reload checks and callService.
                if (this.fileServlet == null) {
                    this.fileServlet = getAndLoadServletState(name);
                }
                this.fileServlet.servlet.service(sreq, sres);
                return;
            }
            ServletState serv = getAndLoadServletState(name);
            if (serv != null) {
                serv.callService(sreq, sres);
                return;
            }
            // Reached only when loading leaves no entry under this name.
            throw new ServletException(new StringBuffer(String.valueOf(name)).append(": Servlet not found.").toString());
        }
    }

    /**
     * Removes under the lock but destroys outside it, so a slow destroy does not block other
     * threads using the table.
     */
    public void unloadServlet(String name) {
        ServletState state;
        synchronized (this) {
            state = (ServletState) this.servlets.remove(name);
        }
        if (state != null) {
            state.callDestroy();
        }
    }

    /**
     * Unlike unloadServlet, each destroy runs while the lock is held, and the table is cleared
     * only after all destroys return.
     */
    public synchronized void unloadAllServlets() {
        Enumeration e = this.servlets.elements();
        while (e.hasMoreElements()) {
            ServletState servlet = (ServletState) e.nextElement();
            if (servlet != null) {
                servlet.callDestroy();
            }
        }
        this.servlets.clear();
    }

    private void p(String s) {
    }

    /**
     * Any negative mode is stored as -1. The value is written to servlet.NAME.shutdown and pushed
     * to a loaded entry at once.
     */
    public void setServletShutdownMode(String name, int mode) {
        StringBuffer buf = new StringBuffer(SERVLET_PREFIX);
        buf.append(name);
        buf.append('.');
        buf.append("shutdown");
        if (mode < 0) {
            mode = -1;
        }
        this.servletProps.setProperty(buf.toString(), mode);
        ServletState st = (ServletState) this.servlets.get(name);
        if (st != null) {
            st.setShutdownMode(mode);
        }
    }

    /**
     * A stored value that cannot be parsed is logged as a ConfigException and replaced by -1.
     */
    public void setServletShutdownMode(String name, String mode) {
        StringBuffer buf = new StringBuffer(SERVLET_PREFIX);
        buf.append(name);
        buf.append('.');
        buf.append("shutdown");
        String key = buf.toString();
        int mode_i = 0;
        try {
            mode_i = shutdownModeFromString(this.servletProps.getProperty(key));
        } catch (IllegalArgumentException ex) {
            logError(new ConfigException(new StringBuffer("Illegal shutdown mode: ").append(ex.getMessage()).toString()));
            mode_i = -1;
        }
        this.servletProps.setProperty(key, mode_i);
        ServletState st = (ServletState) this.servlets.get(name);
        if (st != null) {
            st.setShutdownMode(mode_i);
        }
    }

    /**
     * Reads the mode without changing it. Missing, "never", "default" and bad values all give -1.
     */
    public int getServletShutdownMode(String name) {
        StringBuffer buf = new StringBuffer(SERVLET_PREFIX);
        buf.append(name);
        buf.append('.');
        buf.append("shutdown");
        String key = buf.toString();
        int mode_i = -1;
        try {
            mode_i = shutdownModeFromString(this.servletProps.getProperty(key));
        } catch (IllegalArgumentException ex) {
            logError(new ConfigException(new StringBuffer("Illegal shutdown mode: ").append(ex.getMessage()).toString()));
            mode_i = -1;
        }
        return mode_i;
    }

    public void addServletListener(ServletListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    public void removeServletListener(ServletListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.removeElement(listener);
        }
    }

    /**
     * The event carries no servlet or name, only this manager as its source.
     */
    private void fireAutoStarted() {
        ServletEvent e = new ServletEvent(this, null, null, false);
        Enumeration en = this.listeners.elements();
        while (en.hasMoreElements()) {
            ((ServletListener) en.nextElement()).autoStartServletsStarted(e);
        }
    }

    private void fireServletStarted(Servlet servlet, String name, boolean remote) {
        ServletEvent e = new ServletEvent(this, servlet, name, remote);
        Enumeration en = this.listeners.elements();
        while (en.hasMoreElements()) {
            ((ServletListener) en.nextElement()).servletStarted(e);
        }
    }

    private void fireServletReloaded(Servlet servlet, String name, boolean remote) {
        ServletEvent e = new ServletEvent(this, servlet, name, remote);
        Enumeration en = this.listeners.elements();
        while (en.hasMoreElements()) {
            ((ServletListener) en.nextElement()).servletReloaded(e);
        }
    }

    /**
     * Visible within the package, unlike the other fire methods.
     */
    void fireServletStopped(Servlet servlet, String name, boolean remote) {
        ServletEvent e = new ServletEvent(this, servlet, name, remote);
        Enumeration en = this.listeners.elements();
        while (en.hasMoreElements()) {
            ((ServletListener) en.nextElement()).servletStopped(e);
        }
    }

    /**
     * "never", "default" and null give -1. "300" gives 300, "-5" gives -1, and "abc" raises
     * IllegalArgumentException with the parse message.
     */
    private int shutdownModeFromString(String modeStr) throws IllegalArgumentException {
        if (modeStr == null) {
            return -1;
        }
        if (modeStr.equals(SHUTDOWN_NEVER_STR)) {
            return -1;
        }
        if (modeStr.equals(SHUTDOWN_DEFAULT_STR)) {
            return -1;
        }
        try {
            int i = Integer.parseInt(modeStr);
            if (i < 0) {
                i = -1;
            }
            return i;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
    /**
     * One alarm manager is shared by every ServletManager in the process.
     */
    private static AlarmManager servletReaper = new AlarmManager();
    /**
     * Reap interval in seconds; the alarms use the matching 600000 ms.
     */
    public static final int REAPER_INTERVAL = 600;

    private class AlarmHandlerImpl implements AlarmHandler {
        AlarmHandlerImpl() {
        }

        /**
         * After each reap the same alarm is set 600000 ms ahead and scheduled again, so reaping
         * repeats every ten minutes for the life of the process.
         */
        public void handleAlarm(Alarm t) {
            ServletManager.this.reapServlets();
            t.setTimeFromNow(600000);
            ServletManager.servletReaper.schedule(t);
        }
    }

    static {
        // The reaper thread starts once, when the class is initialised, before any manager
        // schedules alarms.
        new Thread(servletReaper).start();
    }

    private void initReaper() {
        Alarm a = new Alarm(new AlarmHandlerImpl());
        a.setTimeFromNow(600000);
        servletReaper.schedule(a);
    }

    /**
     * Candidates are gathered under the lock, and each is rechecked and removed under it but
     * destroyed outside it. A slow destroy therefore does not hold the manager lock.
     */
    protected void reapServlets() {
        // Collect candidates under the lock, then remove those still idle and destroy them outside it
        StringBuffer expiredList = new StringBuffer(512);
        synchronized (this) {
            Enumeration e = this.servlets.elements();
            while (e.hasMoreElements()) {
                ServletState state = (ServletState) e.nextElement();
                // The first pass uses canShutdown(true) and the recheck below uses
                // canShutdown(false).
                if (state != null && state.canShutdown(true)) {
                    expiredList.append(state.getName());
                    expiredList.append(' ');
                }
            }
        }
        // The collected names are separated by single spaces in the buffer, and tokenizing splits
        // them apart again.
        StringTokenizer st = new StringTokenizer(expiredList.toString());
        while (st.hasMoreElements()) {
            String name = (String) st.nextElement();
            // The entry is looked up again and rechecked under the lock, because
            // another thread may have unloaded or replaced it since it was collected.
            ServletState state2;
            synchronized (this) {
                state2 = (ServletState) this.servlets.get(name);
                if (state2 != null && state2.canShutdown(false)) {
                    this.servlets.remove(name);
                } else {
                    state2 = null;
                }
            }
            if (state2 != null) {
                state2.callDestroy();
            }
        }
    }
}
