package com.sun.server.webserver;

import com.sun.server.util.ExProperties;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

/**
 * Shared base for Accept* header handling. Holds the parsed header entries and the accept-info
 * properties that list the alternatives available for each file.
 */
public class HttpAcceptBase
{
    protected HttpServiceParameters param;
    HttpAcceptFields[] fields;
    ExProperties prop;

    public HttpAcceptBase(HttpServiceParameters p, String accept,
                        HttpRequest requ, HttpResponse resp)
    {
        HttpAcceptParser parser = new HttpAcceptParser();

        // fields is null when the header is missing or empty, because the parser returns null
        // then.
        fields = parser.parse(accept);

        param = p;
        prop = param.getAcceptInfo();
    }

    protected String getProperty(String s)
    {
        return prop.getProperty(s);
    }

    protected HttpAcceptFields[] getAcceptFields()
    {
        return fields;
    }

    /** Find the best match.
    * @param s Array of Strings to search in.
    * @return The best match or null if non was found.
    */
    protected String findBestMatch(String s[])
    {
        // Only a strictly higher q replaces the match, so on ties the earlier candidate wins.
        // Entries with q=0 never match, since maxQuality starts at 0. Example: candidates {en, da}
        // with header "da, en;q=0.7" give en at 0.7, then da at 1.0, so the result is "da".
        String match = null;
        double maxQuality = 0;

        for (int n = 0; n < s.length; ++n)
        {
            for (int i = 0; i < fields.length; ++i)
            {
                if (s[n].equalsIgnoreCase(fields[i].getStringField())
                  && (fields[i].getQuality() > maxQuality))
                {
                    match = s[n];
                    maxQuality = fields[i].getQuality();
                }
            }
        }
        return match;
    }

    /** Check if a field is acceptable, e.g. in accept field.
    * @param field The field to check.
    * @return True if field is acceptable.
    */
    public boolean isAcceptable(String field)
    {
        // True only if the header lists the field, ignoring case, with q above 0.
        String[] s=new String[1];
        s[0]=field;
        if (findBestMatch(s) != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Splits on commas and trims each following piece at the front only. Example: "a, b ,c" gives
     * {"a", "b ", "c"}, and "" gives {""}.
     */
    protected String[] parseString(String s2)
    {
        String s3[], s4;

        Vector vec = new Vector();
        s4 = s2.trim();
        int kk=0;

        while (kk != -1)
        {
            kk=s4.indexOf(',');
            if (kk==-1)
            {
                vec.addElement(s4);
            }
            else
            {
                vec.addElement(s4.substring(0,kk));
                s4=s4.substring(kk+1).trim();
            }
        }

        s3= new String[vec.size()];

        for (int n=0;n<vec.size();n++)
        {
            s3[n]=(String)vec.elementAt(n);
        }

        return s3;
    }

    /**
    * Find the best match among the default resources and the resources
    * listed in a comma-separated string.
    * @param s A comma-separated list of further resources, or null.
    * @param defresources An array of strings describing the default
    * resources.
    * @return The best matching resource, or null if none matches.
    */
    protected String getMatch(String s, String defresources[])
    {
        String resources[];
        String requested[]=null;
        String reqstr=null;

        resources = null;

        // Defaults are placed before the listed resources, so on equal quality a default wins.
        if (s!=null)
        {
            requested=parseString(s);
        }

        if ( s!=null )
        {
            resources= new String[defresources.length + requested.length];
            int pos=0;
            for (int i = 0; i < defresources.length; ++i)
                resources[pos++] = defresources[i];
            for (int i = 0; i < requested.length; ++i)
                resources[pos++] = requested[i];
        } else
        {
            resources=defresources;
        }

        return findBestMatch(resources);
    }




    /**
     * Compose requested file name, not using qvalue, but rather setting
     * response headers accordingly.
     */
    public static int composePathInfo(HttpServletRequest req,
                                        HttpServletResponse res)
                                    throws IOException
    {
        int rc=0;
        HttpServiceRequest sreq = (HttpServiceRequest) req;
        String reqFile=sreq.getPathInfo();
        // Charset and encoding are looked up under the original path, not one already carrying a
        // language suffix.
        String origReqFile=reqFile;

        HttpAcceptLanguage acceptLanguage = sreq.getAcceptLanguage();
        HttpAcceptCharset acceptCharset = sreq.getAcceptCharset();
        HttpAcceptEncoding acceptEncoding = sreq.getAcceptEncoding();

        if (acceptLanguage!=null)
        {
            String[] languages=acceptLanguage.getDefaultLanguages();

            // A null default list, or one containing "*", turns off negotiation for that header.
            if (!acceptAll(languages))
            {
            
                String fileLang = acceptLanguage.getBestLanguage(reqFile);
                if (fileLang==null)
                {
                    res.sendError(res.SC_NOT_ACCEPTABLE);
                    return -1;
                }
                else
                {
                                                
                    // A default value needs no suffix, so the unsuffixed file is served.
                    if (!isDefault(fileLang, languages))
                    {
                        reqFile = reqFile+ '.'+ fileLang;
                        rc=1;
                    }
                }
            }
             
        }

        if (acceptCharset!=null)
        {
            String[] charsets  = acceptCharset.getDefaultCharsets();

            if (!acceptAll(charsets))
            {

                String fileCharset = acceptCharset.getBestCharset(origReqFile);

                if (fileCharset==null)
                {
                    res.sendError(res.SC_NOT_ACCEPTABLE);
                    return -1;
                }
                else
                {
                    if (!isDefault(fileCharset, charsets))
                    {
                        reqFile = reqFile + '.' + fileCharset;
                        rc=1;
                    }
                }
            }
            
        }
        
    
        
        // Encoding never causes 406: no match or an unknown encoding leaves the name unchanged.
        if (acceptEncoding!=null)
        {
           String fileExt= acceptEncoding.getBestEncoding(origReqFile);
           String ext=acceptEncoding.getExtension(fileExt);
           if (ext!=null)
           {
               res.setHeader("Content-Encoding", fileExt);
               reqFile=reqFile+'.'+ext;
               rc=1;
           }
        }

        if (rc==1)
        {
            sreq.setPathInfo(reqFile);
            // Vary is sent only when the path was rewritten.
            res.setHeader("Vary","Accept, Accept-Charset, Accept-Language, Accept-Encoding");
            return 1;
        }
        return 0;
     }

    /**
     * Check if string is in the set.
     * @param s String to check.
     * @param set Array of strings.
     * @return True if string is present in the array.
     */
    private static boolean isDefault(String s, String[] set)
    {
        boolean found=false;
        for (int n=0;n<set.length;n++)
        {
            // Exact, case-sensitive comparison.
            if (s.equals(set[n]))
                found=true;
        }
        return found;
    }

    /**
     * Returns true if * appears in supplied array.
     */
    private static boolean acceptAll(String[] s)
    {
        // A null list counts as accepting everything.
        if (s==null)
        {
            System.out.println("is null");
            return true;
        }
        for (int n=0; n<s.length;n++)
        {
            if (s[n].equals("*"))
                return true;
        }
        return false;
    }

}
