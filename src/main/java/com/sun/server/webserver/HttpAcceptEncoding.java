package com.sun.server.webserver;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

class HttpAcceptEncoding extends HttpAcceptBase
{

    public HttpAcceptEncoding(HttpServiceParameters p, String accept,
                        HttpRequest requ, HttpResponse resp)
    {
        super(p, accept, requ, resp);
    }

    /**
     * Get the best encoding for a given file and the client's accepted
     * encodings, using the file's ".encoding" property or else
     * "supported.encoding".
     * If no encoding property is available, null is returned.
     */
    public String getBestEncoding(String reqfile)
    {
        String enc=null;

        if (reqfile.charAt(0)== '/')
            reqfile=reqfile.substring(1);
        enc=getProperty(reqfile + ".encoding");
        if (enc==null)
        {
            enc=getProperty("supported.encoding");
        }
        if (enc != null)
        {
            // The single default "" stands for no encoding. It wins only if the header holds an
            // empty entry with the highest quality.
            String[] ext = new String[1];
            ext[0]= "";
            return getMatch(enc, ext);
        }
        else
        {
            return null;
        }
    }

    /**
    * Get extension given a matching content-encoding. Only a predefined set
    * of encodings can be returned
    * @param encoding The content-encoding to match.
    * @return "Z" if "compress", "gz" if "gzip", "z" if "deflate",
    * or null otherwise.
    */
    String getExtension(String encoding)
    {
        String ext=null;
        if (encoding==null)
        {
            return ext;
        }
        // Case-insensitive, e.g. "GZIP" gives "gz". Any other encoding gives null.
        if (encoding.equalsIgnoreCase("compress"))
            ext="Z";
        else if (encoding.equalsIgnoreCase("gzip"))
            ext="gz";
        else if (encoding.equalsIgnoreCase("deflate"))
            ext="z";
        return ext;
    }

}
