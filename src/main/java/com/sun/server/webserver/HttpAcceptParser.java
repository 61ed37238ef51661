/*
 * Splits an Accept-style header on commas and turns each item into a token with a quality value.
 * For example, " da, en-gb;q=0.8, en;q=0.7" gives da 1.0, en-gb 0.8 and en 0.7. A null or empty
 * header returns null, not an empty array.
 */
package com.sun.server.webserver;

import java.util.Vector;

class HttpAcceptParser
{
    public HttpAcceptParser()
    {
    }

    public HttpAcceptFields[] parse(String s)
    {
        HttpAcceptFields f[]=null;

        String s1;
        int i=0;

        Vector vec = new Vector();

        if ((s==null)||s.equals(""))
            return null;

        s1=s.trim();

        while (i!=-1)
        {
            // The loop ends once no comma is left. The last piece is parsed in the i == -1 branch,
            // after which the loop stops.
            i=s1.indexOf(',');
            if (i==-1)
            {
                HttpAcceptFields fi=parseAcceptField(s1);
                vec.addElement(fi);
            }
            else
            {
                HttpAcceptFields fi=parseAcceptField(s1.substring(0,i));
                vec.addElement(fi);
                s1=s1.substring(i+1);
            }
        }

        f= new HttpAcceptFields[vec.size()];

        for (int n=0;n<vec.size();n++)
        {
            f[n]=(HttpAcceptFields)vec.elementAt(n);
        }

        return f;
    }

    /**
    * Parse a field and return it to be included in HttpAcceptFields array.
    * @param s The string can be like audio/basic,
    * audio/basic;version=3.2.1 and audio/basic;version=3.2.1;q=0.8.
    * @return The parsed field.
    */
    private HttpAcceptFields parseAcceptField(String s)
    {
        int i=0;
        double q=1;

        String mstring=null;

        s=s.trim();

        i=s.indexOf(';');

        if (i==-1)
        {
            // An item with no parameters, such as "da", gets the default quality 1.
            return new HttpAcceptFields(s,1);
        }
        else
        {
            mstring=s.substring(0,i);
            String substr = s.substring(i+1).trim();
            i=substr.indexOf(';');

            if (i==-1)
            {
                // When there is one parameter, it is read as a quality only if it starts with 'q'.
                // substring(2) skips "q=", so "q=0.8" gives 0.8, while "level=1" leaves q at 1. A
                // value that is not a number throws NumberFormatException.
                if (substr.charAt(0)=='q')
                    q = new Double(substr.substring(2)).doubleValue();
            }
            else
            {
                String token=substr.substring(0,i);
                // When there are several parameters, the part after the second ';' is read as the
                // quality. For example, "audio/basic;version=3.2.1;q=0.8" gives the token
                // "audio/basic" with q 0.8.
                q = new Double(substr.substring(i+1).trim().substring(2)).doubleValue();
            }
        }

        return new HttpAcceptFields(mstring,q);
    }

    /**
     * Prints each field and its quality for a sample header.
     */
    public static void main(String argv[])
    {
        HttpAcceptParser parser = new HttpAcceptParser();

        HttpAcceptFields[] f=parser.parse(" da, en-gb;q=0.8, en;q=0.7");

        for (int n=0;n<f.length;n++)
        {
            System.out.println("Field:" + f[n].getStringField());
            System.out.println("Qual:" + f[n].getQuality());
        }
    }
}
