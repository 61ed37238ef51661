package com.sun.server.webserver;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

class HttpAcceptLanguage extends HttpAcceptBase
{
    String[] defaultLanguages;

    public HttpAcceptLanguage(HttpServiceParameters p, String accept,
                        HttpRequest requ, HttpResponse resp)
    {
        super(p, accept, requ, resp);
        defaultLanguages=p.getDefaultLanguages();
    }

    public String[] getDefaultLanguages()
    {
        return defaultLanguages;
    }

    /**
     * Return the preferred language for a given URI, using its ".languages"
     * property or else "supported.languages", matched together with the
     * default languages. Returns null if nothing matches.
     */
    public String getBestLanguage(String reqfile)
    {
        String lang = null;
        // The leading slash is dropped so the key is the relative path, e.g. "/a.html" looks up
        // "a.html.languages".
        if (reqfile.charAt(0) == '/')
            reqfile = reqfile.substring(1);
        lang = getProperty(reqfile + ".languages");
        if (lang == null)
        {
            lang = getProperty("supported.languages");
        }
        // The per-file list wins over the server-wide one. The default languages remain candidates
        // either way.
        return getMatch(lang, defaultLanguages);
    }


}
