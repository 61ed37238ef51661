package com.sun.server.webserver;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

class HttpAcceptCharset extends HttpAcceptBase
{
    String[] defaultCharsets;

    public HttpAcceptCharset(HttpServiceParameters p, String accept,
                        HttpRequest requ, HttpResponse resp)
    {
        super(p, accept, requ, resp);
        defaultCharsets=p.getDefaultCharsets();
    }

    public String[] getDefaultCharsets()
    {
        return defaultCharsets;
    }

    /**
     * Get the best charset for the given file, using its ".charsets"
     * property or else "supported.charsets", matched together with the
     * default charsets. Returns null if nothing matches.
     */
    public String getBestCharset(String reqfile)
    {
        String charset=null;
        // The leading slash is dropped so the key is the relative path, e.g. "/docs/a.html" looks
        // up "docs/a.html.charsets".
        if (reqfile.charAt(0)== '/')
            reqfile=reqfile.substring(1);
        charset=getProperty(reqfile + ".charsets");
        if (charset==null)
        {
            charset = getProperty("supported.charsets");
        }
        // The per-file list wins over the server-wide one. The default charsets remain candidates
        // either way.
        return  getMatch(charset, defaultCharsets);
    }
}
