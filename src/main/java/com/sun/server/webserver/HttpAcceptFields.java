/*
 * Holds one parsed accept entry, its token text and its quality, both fixed when it is built.
 */
package com.sun.server.webserver;

class HttpAcceptFields
{
    private String s;
    private double q;

    public HttpAcceptFields(String s, double q)
    {
        this.s = s;
        this.q = q;
    }

    public String getStringField()
    {
        return s;
    }

    public double getQuality()
    {
        return q;
    }

}
