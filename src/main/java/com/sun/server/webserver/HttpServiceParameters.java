package com.sun.server.webserver;

import com.sun.server.PropertyConfig;
import com.sun.server.Service;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Web-server settings layered on the core HTTP parameters. Each setting is re-read on every load,
 * and the current field value is the fallback. A key missing from a reload therefore keeps its
 * previous value rather than the built-in default.
 */
public class HttpServiceParameters extends com.sun.server.http.HttpServiceParameters {
    /**
     * Property for enabling URL loading
     */
    private static final String ENABLE_LOADING ="enable.urlLoading";

    /**
     * Property for enabling proxy
     */
    private static final String ENABLE_PROXY = "enable.proxy";

    /**
     * Property for enabling filters
     */
    private static final String ENABLE_FILTERS = "enable.filters";

    /**
     * Property for max age of RAM cache
     */
    private static final String RAM_CACHE_MAX_AGE = "ramcache.max.age";

    /**
     * Property for enabling virtual hosts
     */
    private static final String ENABLE_VIRTUAL_HOSTS = "enable.virtualHosts";

    /**
     * Property for accept charset
     */
    private static final String ACCEPT_CHARSET = "accept.charset";

    /**
     * Property for accept language
     */
    private static final String ACCEPT_LANGUAGE = "accept.language";

    /**
     * Property for MIME extension case sensitivity
     */
    private static final String MIME_EXT_CASESENSITIVE = "mime.extension.casesensitive";

    /**
     * Default setting for the MIME extension case sensitivity flag
     */
    private static final boolean DEFAULT_MIME_EXT_CASESENSITIVE = false;

    private static final String DEFAULT_DOC_ROOT_PROP = "doc.root";
    private static final String DOC_ROOT_DEFAULT_INDICATOR = "default";

    /**
     * Default setting for URL loading
     */
    private static final boolean DEFAULT_ENABLE_LOADING = false;

    /**
     * Default setting for proxy
     */
    private static final boolean DEFAULT_ENABLE_PROXY = false;

    /**
     * Default setting for filters
     */
    private static final boolean DEFAULT_ENABLE_FILTERS = false;
 
    /**
     * 1 week (24 * 3600 * 7)
     */
    private static final int DEFAULT_RAM_CACHE_MAX_AGE = 604800;

    /**
     * Default setting for virtual hosts
     */
    private static final boolean DEFAULT_ENABLE_VIRTUAL_HOSTS = false;

    /**
     * Default setting for accept charset
     */
    private static final String DEFAULT_ACCEPT_CHARSET = "ISO-8859-1";

    /**
     * Default setting for accept language
     */
    private static final String DEFAULT_ACCEPT_LANGUAGE = "en";

    /**
     * accept group name
     */
    private static final String ACCEPT_GROUP = "accept";

    /**
     * doc group name
     */
    private static final String DOC_GROUP = "doc";

    // Parameter file extracted into specific data
    boolean enableUrlLoading = DEFAULT_ENABLE_LOADING;
    boolean enableProxy = DEFAULT_ENABLE_PROXY;
    boolean enableFilters = DEFAULT_ENABLE_FILTERS;
    long ramCacheMaxAge = DEFAULT_RAM_CACHE_MAX_AGE; 
    boolean enableVirtualHosts = DEFAULT_ENABLE_VIRTUAL_HOSTS;
    String acceptCharset = DEFAULT_ACCEPT_CHARSET;
    String acceptLanguage = DEFAULT_ACCEPT_LANGUAGE;

    /**
     * HttpServiceParameters.mimeExtCasesensitive - indicates
     * the specific mode of MIME extension handling.
     * A value of <code>true</code> forces HTTP server to treat MIME extensions
     * in a case sensitive way. A <code>false</code> value forces server to treat
     * MIME extension in a case insensitive way.
     */
    private boolean mimeExtCasesensitive = DEFAULT_MIME_EXT_CASESENSITIVE;

    private String docRootDefault;
    private ExProperties docProps = new ExProperties();
    ExProperties acceptInfo = new ExProperties();
    ProxyProperties proxyProperties;

    // default languages
    private String [] defaultLanguages;

    // default charsets
    private String [] defaultCharsets;

    // set during doc root parsing when a host specific doc root is configured
    boolean vhostHint = false;
                                                                             
    public HttpServiceParameters(Service svc) {
        // core
        super(svc);
    }

    /**
     * super.load runs first because every read below goes through currentProps. setRamCacheMaxAge
     * throws IllegalArgumentException for a negative value, and nothing here catches it. In that
     * case the doc roots, proxy and accept settings are not reloaded.
     */
    protected synchronized void load(ExProperties newProps, boolean reload) {
        // core
        super.load(newProps, reload);

        // enable loading
        setEnableUrlLoading(currentProps.getProperty(ENABLE_LOADING, enableUrlLoading));
	// enable proxy
        setEnableProxy(
		currentProps.getProperty(ENABLE_PROXY, enableProxy));
        // enable filters
        setEnableFilters(
		currentProps.getProperty(ENABLE_FILTERS, enableFilters));
        // ram cache max age
        this.setRamCacheMaxAge(
		currentProps.getProperty(
	                    RAM_CACHE_MAX_AGE, ramCacheMaxAge));
        // enable virtual hosts
        this.setEnableVirtualHosts(
                    currentProps.getProperty(ENABLE_VIRTUAL_HOSTS, enableVirtualHosts));
        // accept charset
        this.setAcceptCharset(
                    currentProps.getProperty(ACCEPT_CHARSET, acceptCharset));
        // accept language
        this.setAcceptLanguage(
                    currentProps.getProperty(ACCEPT_LANGUAGE, acceptLanguage));

        // config file specified MIME extension sensitivity
        setMimeExtCasesensitive(currentProps.getProperty(MIME_EXT_CASESENSITIVE,
                                                         mimeExtCasesensitive));
                                            
	HttpService svc  = (HttpService) getService();
	PropertyConfig config = getService().getConfiguration();

        // get the doc.root properties and apply
        try {
            // If the doc group cannot be read, the exception is swallowed and the existing doc
            // roots stay in effect.
            processDocRoots(config.getGroupProperties(DOC_GROUP));
	} catch (IllegalArgumentException e) {
            // do nothing
        }

	try {
	    // ProxyProperties is built only on the first load. Reloads reuse the same instance and
	    // only call load on it again.
	    if (!reload) {
	        if (getEnableProxy()) {
	            proxyProperties = new ProxyProperties(svc, this);
	    	    proxyProperties.load(currentProps);
	        }
	    }
	    else if (getEnableProxy()) {
		if (proxyProperties == null)
		    proxyProperties = new ProxyProperties(svc, this);
		proxyProperties.load(currentProps);
	    }
	}
	catch (Exception e) {
	    // Proxy errors are logged, not rethrown, so the accept settings below still get loaded.
	    ErrorMessages.error(
		"Cannot load service " + getName() + " properties", e);
	}

	try {
	    // acceptInfo must be replaced before parsing because both parse methods read from it. Both
	    // keys must be present: parseString trims its argument, so a missing key throws
	    // NullPointerException, which is not caught here.
	    acceptInfo = config.getGroupProperties(ACCEPT_GROUP);
	    parseDefaultLanguageString();
	    parseDefaultCharsetString();
	} catch (IllegalArgumentException e) {
            // do nothing
	}			
    }

    
    /**
     * Returns the enableUrlLoading.
     * @return boolean
     */
    public boolean getEnableUrlLoading() {
        return this.enableUrlLoading;
    }

    /**
     * Set the enableUrlLoading.
     * @param enableLoading The enableUrlLoading to set
     */
    public void setEnableUrlLoading(boolean enableLoading) {
        this.enableUrlLoading = enableLoading;
    }

    /**
     * Returns the enableVirtualHosts.
     * @return boolean
     */
    public boolean getEnableVirtualHosts() {
        return this.enableVirtualHosts;
    }

    /**
     * Set the enableVirtualHosts.
     * @param virtualHosts The enableVirtualHosts to set
     */
    public void setEnableVirtualHosts(boolean virtualHosts) {
        this.enableVirtualHosts = virtualHosts;
    }

    /**
     * Returns the enableProxy.
     * @return boolean
     */
    public boolean getEnableProxy() {
        return this.enableProxy;
    }

    /**
     * Set the enableProxy.
     * @param enableProxy The enableProxy to set
     */
    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }

    /**
     * Returns the enableFilters.
     * @return boolean
     */
    public boolean getEnableFilters() {
        return this.enableFilters;
    }

    /**
     * Set the enableFilters.
     * @param enableFilters The enableFilters to set
     */
    public void setEnableFilters(boolean enableFilters) {
        this.enableFilters = enableFilters;
    }

    // returns the enableFilters value specific to the given service vs default
    public boolean getEnableFilters(ExProperties svcProps) {
	return svcProps.getProperty(ENABLE_FILTERS, enableFilters);
    }

    /**
     * Returns the acceptCharset parameter.
     * @return String
     */
    public String getAcceptCharset()
    {
        return acceptCharset;
    }

    /**
     * Sets the acceptCharset parameter.
     * @param charset - the charset for this service.
     */
    public void setAcceptCharset(String charset)
    {
        acceptCharset = charset;
    }

    /**
     * Returns the acceptLanguage parameter.
     * @return String
     */
    public String getAcceptLanguage()
    {
        return acceptLanguage;
    }

    /**
     * Sets the acceptLanguage parameter.
     * @param lang - the language parameter.
     */
    public void setAcceptLanguage(String lang)
    {
        acceptLanguage = lang;
    }

    /**
     * Returns the document root.
     * if the hostname or IP address is provided, then the docroot
     * for that specific host will be returned, else default 
     * document root of service will be returned.
     * @param shost - hostname or IPaddress
     * @return String
     */
    public String getDocRoot(String shost)
	{
	// A null host means the service default. An empty host looks up the bare doc.root key. Any
	// other host is lowercased to match the keys stored by setDocRoot.
	if (shost == null)
		return docRootDefault;

	else	/* Force lower case shost since docrootName is 
		 * lower case from properties */
		synchronized(docProps) {  /* protect from processDocRoots */
			// This lock is shared with processDocRoots so a lookup does not run while the table is
			// being rebuilt.
			if (!shost.equals(""))
				return docProps.getProperty(DEFAULT_DOC_ROOT_PROP + '.' +
						shost.toLowerCase());
			else
				return docProps.getProperty(DEFAULT_DOC_ROOT_PROP);
		}
    }

    public long getRamCacheMaxAge() {
	return this.ramCacheMaxAge;
    }

    public void setRamCacheMaxAge(long maxAge) {
	// Zero is accepted; only negative ages are rejected. The default 604800 is 7 * 24 * 3600
	// seconds.
	if (maxAge < 0) 
	    throw new IllegalArgumentException();
        this.ramCacheMaxAge = maxAge;
    }

    /**
     * get the specific accept information for a particular host (URL host)
     */
    public ExProperties getAcceptInfo() {
	return acceptInfo;
    }

    /**
     * get the specific proxy information.
     */
    public ProxyProperties getProxyProperties() {
	return proxyProperties;
    }

    /**
     * get the default languages
     * @return default languages - order of selection
     */
    public String[] getDefaultLanguages() {
       return defaultLanguages;
    }

    // parse the default language string
    private void parseDefaultLanguageString() {
	defaultLanguages = parseString(acceptInfo.getProperty("default.languages"));
    }

    /**
     * get the default charsets
     * @return default charsets - order of selection
     */
    public String[] getDefaultCharsets() {
       return defaultCharsets;
    }

    // parse the default charset string
    private void parseDefaultCharsetString() {
	defaultCharsets = parseString(acceptInfo.getProperty("default.charsets"));
    }

    // supplementary method to parse the default languages and charsets
    private String [] parseString(String def) {
	// Splits a comma list in order. Only the whole string and the text after each comma are
	// trimmed, so whitespace before a comma is kept. For example "en, fr ,de" gives {"en", "fr ",
	// "de"}, "a,,b" gives {"a", "", "b"}, and "" gives {""}.
	def = def.trim();
	String rest = def;
	String cur;
	int i = 0;
	Vector vec = new Vector();
	while (i != -1) {
	    i = rest.indexOf(',');
	    if (i == -1) {
		    vec.addElement(rest);
	    } else {
		cur = rest.substring(0, i);
		vec.addElement(cur);
		rest = rest.substring(i + 1).trim();
	    }
	}

	// Copies the pieces in their original order, which is the order of selection.
	String[] vals = new String[vec.size()];
	for (int j = 0; j < vec.size(); j++) {
	    vals[j] = (String) vec.elementAt(j);
	}
	return vals;
    }

    // debug output hook, currently a no-op
    private static void debug(String s) {
    }


    /**
     * Rewrite the incoming file path to a normalized and absolute file name.
     */
    private String resolveFile(String path)
    {
        // Relative paths are resolved under the service root, with '/' turned into the platform
        // separator. Absolute paths are kept as given.
        File f = new File(path);
        if (!f.isAbsolute())
            f = new File(getServiceRoot(), path.replace('/', File.separatorChar));
        return f.getAbsolutePath();
    }

   
    /**
     * Process document root name and path
     */
    private void processDocRoots(ExProperties dps)
    {
        Enumeration e;
	synchronized(docProps) {  /* protect from getDocRoot */
        // Clearing the table means host roots removed from the configuration do not survive a reload.
        // docRootDefault is not reset here.
        docProps.clear();

        for (e = dps.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            setDocRoot(key, dps.getProperty(key));
        }
	}
    }

    /**
     * Set the document root.
     * @param name - name of host or null for default
     * @param path - path of document root
     */
    private void setDocRoot(String name, String path)
    {
        String dr;
        // "default" copies whatever docRootDefault holds at this moment. Which value that is
        // depends on whether doc.root came earlier in the order dps.keys() returns.
        if (path.equals(DOC_ROOT_DEFAULT_INDICATOR)) {
            dr = docRootDefault;
        } else {
            dr = resolveFile(path);            
        }

        // The doc.root key sets the service default; every other key becomes a host entry.
        if (name != null && name.equals(DEFAULT_DOC_ROOT_PROP))
            name = null;

        if (name == null) {
            docRootDefault = getCanonical(dr);
        }
        else {
            // Set once any host-specific root is seen and never cleared here.
            vhostHint = true;
            docProps.setProperty_2(name.toLowerCase(), getCanonical(dr));
        }
    }

    /**
     * Makes the path absolute only; ".." segments and links are not resolved.
     */
    private String getCanonical(String filename) {
	File f = new File(filename);
	return f.getAbsolutePath();
    }

    /**
     * Sets the MIME extension case sensitivity flag.
     * @param caseSensitive boolean value indicating if MIME extension
     * must be treated in a case sensitive way.
     */
    public void setMimeExtCasesensitive(boolean caseSensitive) {
        mimeExtCasesensitive = caseSensitive;
    }

    /**
     * Gets the MIME extension case sensitivity flag.
     * @return boolean value indicating if MIME extension must be
     * treated in case sensitive way.
     */
    public boolean getMimeExtCasesensitive() {
        return mimeExtCasesensitive;
    }
}
