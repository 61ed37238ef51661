package com.sun.server.http;

import com.sun.server.ServletContextImpl;
import com.sun.server.util.StringMatcher;

/**
 * A servlet context for the HTTP service. This adds aliases to the
 * servlet context.
 */
public class HttpServletContext extends ServletContextImpl {
    /**
     * This context's own alias copy is loaded once in the constructor and is not reloaded here
     * when the configuration changes.
     */
    private StringMatcher fileAliases = new StringMatcher();
    private boolean fileAliasesExist = false;

    HttpServletContext(HttpService service, HttpServletManager manager) {
        super(service, manager);

        HttpServiceParameters params = (HttpServiceParameters)
            service.getParameters();
        fileAliasesExist = params.loadFileAliases(fileAliases);
    }

    public String getRealPath(String virtualPath) {
        if (fileAliasesExist)
            return getService().getRealPath(virtualPath, fileAliases);
        else
            return getService().getRealPath(virtualPath, null);
    }

    /**
     * MIME types come from the service's mime table, not from the superclass.
     */
    public String getMimeType(String file) {
        // Resolved by the service rather than the superclass
        return getService().getMimeType(file);
    }

    /**
     * Get the HTTP service associated with this context.
     */
    public HttpService getService() {
        return (HttpService) service;
    }

    /**
     * Get the HTTP service's parameters
     */
    public HttpServiceParameters getParameters() {
        return (HttpServiceParameters)
            ((HttpService) service).getParameters();
    }

    /**
     * Expose the file aliases
     */
    public StringMatcher getFileAliases() {
        if (fileAliasesExist)
            return fileAliases;
        else
            return null;
    }
}
