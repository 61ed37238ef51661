package com.sun.server.http;

import com.sun.server.PropertyConfig;
import com.sun.server.Service;
import com.sun.server.ServiceParameters;
import com.sun.server.http.security.HttpSecurity;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.REException;
import com.sun.server.util.StringMatcher;

import java.io.File;
import java.io.IOException;
import java.util.Observable;

/**
 * Parameters that are specific to the HTTP Service.
 */
public class HttpServiceParameters extends ServiceParameters
{
    /**
     * Property keys read in load().
     */
    private static final String WELCOME             = "welcome";
    private static final String ENABLE_ACLS         = "enable.acls";
    private static final String ENABLE_SERVLET_ACLS = "enable.servletAcls";
    private static final String RAM_CACHE_ENTRY_SIZE= "ramcache.entry.size";
    private static final String RAM_CACHE_MAX_SIZE  = "ramcache.max.size";
    private static final String KEEPALIVE_COUNT     = "keepalive.count";
    private static final String KEEPALIVE_TIMEOUT   = "keepalive.timeout";
    private static final String BROWSE_DIRS         = "enable.browseDirs";
    private static final String ADMIN_ROOT          = "admin.root";
    private static final String DOC_ROOT_PROP       = "doc.root";

    private static final String DEFAULT_WELCOME     = "index.html";
    private static final boolean DEFAULT_ENABLE_ACLS             = true;
    private static final boolean DEFAULT_ENABLE_SERVLET_ACLS     = true;
    private static final int   DEFAULT_RAM_CACHE_ENTRY_SIZE= 8000;
    private static final int   DEFAULT_RAM_CACHE_MAX_SIZE  = 4000000;
    private static final int   DEFAULT_KEEPALIVE_COUNT     = 5;
    private static final int   DEFAULT_KEEPALIVE_TIMEOUT   = 30;
    private static final boolean DEFAULT_ENABLE_VIRTUAL_HOSTS = false;
    private static final boolean DEFAULT_NT_SERVICE           = false;

    private static final boolean DEFAULT_BROWSE_DIRS         = false;
    private static final String  DEFAULT_ADMIN_ROOT          = "admin";

    private static final String FILE_ALIAS_GROUP = "aliases";
    private static final String SERVLET_ALIAS_GROUP = "rules";
    private static final String MIME_GROUP = "mime";

    private String  welcome         = DEFAULT_WELCOME;
    private boolean enableAcls      = DEFAULT_ENABLE_ACLS;
    private boolean enableServletAcls=DEFAULT_ENABLE_SERVLET_ACLS;
    private int     ramCacheEntrySize= DEFAULT_RAM_CACHE_ENTRY_SIZE;
    private int     ramCacheMaxSize = DEFAULT_RAM_CACHE_MAX_SIZE;
    private int     keepAliveCount  = DEFAULT_KEEPALIVE_COUNT;
    private int     keepAliveTimeout= DEFAULT_KEEPALIVE_TIMEOUT;
    private String  adminRoot       = DEFAULT_ADMIN_ROOT;

    /**
     * Used both as the alias key and as the path suffix under the service root, so both slashes
     * are needed.
     */
    private String  SYSTEM_DIR      = "/system/";    // Leading and trailing "/" required

    protected String docRoot;

    // Cached mime information
    private ExProperties mimeInfo   = new ExProperties();

    private HttpServletManager servletInfo;
    private HttpSecurity httpSecurityInfo;

    private boolean okToBrowseDirs = DEFAULT_BROWSE_DIRS;

    private FileServlet fileServlet;

    protected ExProperties currentProps;

    /* ---------------------------------------------------------------- */

    public HttpServiceParameters(Service service)
    {
        super(service);
        // The doc root is the service root until a "doc.root" property overrides it.
        setDocRoot(getServiceRoot());
    }

    public void init()
    {
        // A full load: properties are merged, and the servlet manager and security objects are
        // created.
        load(getService().getConfiguration().getProperties());
    }


    //
    // The following methods override our superclass's implementation
    //

    public void update(Observable o, Object arg)
    {
        super.update(o, arg);

        try
        {
            // Called on configuration changes. An argument that is not ExProperties is ignored;
            // otherwise a partial reload runs that keeps the existing servlets.
            load((ExProperties)arg, true);
        }
        catch (ClassCastException ex)
        {
            // Ignore miscast argument
        }
    }


    /**
     * Synchronized with the two-argument load so a reload cannot interleave with a full load.
     */
    protected synchronized void load(ExProperties properties)
    {
        load(properties, false);
    }

    /**
     * Invoked when this service is initialized and when
     * the properties are changed at runtime.
     */
    protected synchronized void load(ExProperties properties,
        boolean onDemand)
    {
        // Create properties instance first time called
        if (currentProps == null)
            currentProps = new ExProperties();

        // If being called because we've loaded a new property block
        // we must merge new properties and reload servlets.
        if (!onDemand)
        {
            // Combine each new property group with the base properties
            currentProps.merge(properties);
        }
        else
        {
            // Reload some properties, but not the servlets
            currentProps.replace(properties);
        }

        // Determine the welcome page to display
        setWelcome(currentProps.getProperty(WELCOME, welcome));

        // Determine if access controls are being enforced
        setEnableAcls(currentProps.getProperty(ENABLE_ACLS, enableAcls));

        // Every lookup defaults to the current value, so a key absent from the properties keeps
        // its previous setting instead of the built-in default. A negative number makes its setter
        // throw, and load exits before the later settings are applied.
        setEnableServletAcls(currentProps.getProperty(
            ENABLE_SERVLET_ACLS, enableServletAcls));

        // Determine values for keep-alive function
        setKeepAliveCount(currentProps.getProperty(KEEPALIVE_COUNT,
            keepAliveCount));

        setKeepAliveTimeout(currentProps.getProperty(KEEPALIVE_TIMEOUT,
            keepAliveTimeout));

        // Determine RAM Cache values
        setRamCacheEntrySize(currentProps.getProperty(RAM_CACHE_ENTRY_SIZE,
            ramCacheEntrySize));

        setRamCacheMaxSize(currentProps.getProperty(RAM_CACHE_MAX_SIZE,
            ramCacheMaxSize));

        // Determine administration root and doc root directories
        setAdminRoot(currentProps.getProperty(ADMIN_ROOT, adminRoot));
        setDocRoot(currentProps.getProperty(DOC_ROOT_PROP, docRoot));

        // Set whether directory browsing is allowed or not
        setBrowseDirs(currentProps.getProperty(BROWSE_DIRS,
            okToBrowseDirs));

        // SERVLETS

        // HttpService implementation associated with this object
        HttpService service = (HttpService) getService();
        PropertyConfig config = getService().getConfiguration();

        try
        {
            // The servlet manager and security are built only on a full load. A partial reload
            // passes the raw argument, not the merged properties, to the existing manager.
            if (!onDemand)
            {
                servletInfo = new HttpServletManager(service);
                service.setServletManager(servletInfo);
                httpSecurityInfo = new HttpSecurity(service);
            }
            else {
                servletInfo.updateProperties(properties);
            }
        }
        catch (IOException ex)
        {
            // Failures are reported but do not stop load; the mime types are still read.
            ErrorMessages.error("Cannot load service " + 
                getName() + " properties: " + ex.getMessage());
        }
        catch (Exception ex)
        {
            ErrorMessages.error("Cannot load service " + 
                getName() + " properties", ex);
        }

        // Load the mime types
        try {
            // The mime table is replaced as a whole. If the group is missing, the previous table
            // is kept.
            mimeInfo = config.getGroupProperties(MIME_GROUP);
        }
        catch (IllegalArgumentException ex) {
            // Ignore if group does not exist
        }
    }

    /**
     * The welcome document
     */
    public String getWelcome() {
        return welcome;
    }

    public void setWelcome(String value) {
        // Null is rejected; a registered file servlet is told about the new name.
        if (value == null)
            throw new IllegalArgumentException();
        welcome = value;
        if (fileServlet != null)
            fileServlet.welcomeChanged(welcome);
    }

    public String getWelcome(ExProperties properties) {
        // Per-properties lookup that falls back to the current welcome name.
        return properties.getProperty(WELCOME, welcome);
    }


    /**
     * Should access controls be enforced?
     */
    public boolean getEnableAcls() {
        return enableAcls;
    }

    public void setEnableAcls(boolean value) {
        enableAcls = value;
    }

    /**
     * Should access controls be enforced for servlets?
     */
    public void setEnableServletAcls(boolean value) {
        enableServletAcls = value;
    }

    /**
     * Administration root directory
     */
    public String getAdminRoot() {
        return adminRoot;
    }

    public void setAdminRoot(String value) {
        adminRoot = value;
    }

    public void setDocRoot(String value) {
        docRoot = value;
    }

    public String getDocRoot() {
        return docRoot;
    }

    public int getRamCacheEntrySize() {
        return ramCacheEntrySize;
    }

    public void setRamCacheEntrySize(int size) {
        if (size < 0)
            throw new IllegalArgumentException();
        ramCacheEntrySize = size;
    }

    public int getRamCacheMaxSize() {
        return ramCacheMaxSize;
    }

    public void setRamCacheMaxSize(int size) {
        if (size < 0)
            throw new IllegalArgumentException();
        ramCacheMaxSize = size;
    }

    public int getKeepAliveCount() {
        return keepAliveCount;
    }

    public void setKeepAliveCount(int value) {
        // Zero is allowed; a count of 0 disables keep-alive, because ++numRequests < 0 is never
        // true.
        if (value < 0)
            throw new IllegalArgumentException();
        keepAliveCount = value;
    }

    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(int value) {
        // Zero is allowed and becomes an unlimited socket read timeout when keep-alive is on.
        if (value < 0)
            throw new IllegalArgumentException();
        keepAliveTimeout = value;
    }

    /**
     * Loads aliases from the property file. If this service
     * does not have a file alias section defined then the
     * aliases are not loaded.
     *
     * @return true if any aliases were loaded, false if none were.
     */
    public boolean loadFileAliases(StringMatcher matcher)
    {
        // Do not output any error messages; a missing group is not an error.
        try
        {
            // A missing group is reported as IllegalArgumentException and yields false. An
            // existing but empty group still returns true, unlike servlet aliases.
            ExProperties aliases = getService().getConfiguration().
                getGroupProperties(FILE_ALIAS_GROUP);
            if (aliases != null)
            {
                matcher.load(aliases);

                // Add an alias for the system directory
                String systemRoot = getServiceRoot() + SYSTEM_DIR;
                // For example, root "r" gives "r/system/", with '/' turned into the platform
                // separator.
                systemRoot = systemRoot.replace('/', File.separatorChar);
                try {
                    // A rejected system alias is skipped; the loaded aliases still count.
                    matcher.put(SYSTEM_DIR, systemRoot);
                } catch (REException ex) {
                }
                return true;
            }
        }
        catch (IllegalArgumentException ex)
        {
        }

        return false;
    }


    /**
     * Loads servlet aliases from the property file.  If
     * no servlet aliases exist, none are loaded.
     *
     * @return true if any aliases were loaded, false if none were.
     */
    public boolean loadServletAliases(StringMatcher matcher)
    {
        try
        {
            ExProperties aliases = getService().getConfiguration().
                getGroupProperties(SERVLET_ALIAS_GROUP);
            // An empty group counts as no servlet aliases.
            if (aliases != null && !aliases.isEmpty())
            {
                matcher.load(aliases);
                return true;
            }
        }
        catch (IllegalArgumentException ex)
        {
        }
        return false;
    }


    /**
     * Return the mime types known by this service.
     */
    public ExProperties getMimeInfo() {
        return mimeInfo;
    }

    /**
     * Should directory browsing be allowed? Defaults to false
     */
    public boolean getBrowseDirs() {
        return okToBrowseDirs;
    }

    public void setBrowseDirs(boolean value) {
        okToBrowseDirs = value;
    }

    /**
     * Return the access control lists known by this service.
     */
    public HttpSecurity getHttpSecurity() {
        return httpSecurityInfo;
    }

    public HttpServletManager getServletManager() {
        return servletInfo;
    }

    public void registerFileServlet(FileServlet servlet) {
        // Registered so that later welcome changes reach the file servlet.
        fileServlet = servlet;
    }

    private static void debug(String msg) {
    }
}
