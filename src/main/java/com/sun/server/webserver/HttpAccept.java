/*
 * Picks the response media type for a request and tests single media types against the parsed
 * Accept header held by the base class. getBestMimeType puts every value of the server's mime-info
 * table into an array and passes it to the base class's findBestMatch. isAcceptable replaces the
 * base version with a plain scan that does not look at quality.
 */
package com.sun.server.webserver;

import java.util.Enumeration;
import java.util.Hashtable;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

class HttpAccept extends HttpAcceptBase
{
    public HttpAccept(HttpServiceParameters p, String accept,
                        HttpRequest requ, HttpResponse resp)
    {
        super(p, accept, requ, resp);
    }

    public String getBestMimeType()
    {
        String mtype[];

        Hashtable ht=param.getMimeInfo();

        Enumeration e1 = ht.elements();

        // The array is sized to the table, so every value fits and sz ends equal to ht.size().
        mtype= new String[ht.size()];

        int sz=0;

        for (Enumeration e=e1; e.hasMoreElements();)
        {
            String s=(String)e.nextElement();
            mtype[sz++]=s;
        }

        // Returns the value whose accept field has the highest quality. An earlier value wins a
        // tie, and the result is null when nothing matches with a quality above 0.
        return findBestMatch(mtype);
    }

    /** Check if a MimeType is acceptable, e.g. in accept field.
    * @param mimetype The mimetype to check.
    * @return True if mimetype is acceptable.
    */
    public boolean isAcceptable(String mimetype)
    {
        HttpAcceptFields f[] = getAcceptFields();
        boolean found = false;

        for (int n = 0; n < f.length; ++n)
        {
            if (f[n].getStringField().equals("*/*"))
            {
                found = true;
                break;
            } 
            else if (f[n].getStringField().equals(mimetype))
            {
                found = true;
                break;
            }
        }

        return found;
    }
}
