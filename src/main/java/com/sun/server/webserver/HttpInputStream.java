/*
 * Gives package code the raw stream that the servlet input stream wraps.
 */
package com.sun.server.webserver;

import java.io.InputStream;

class HttpInputStream extends sun.servlet.http.HttpInputStream
{
    InputStream getRawInputStream()
    {
        return in;
    }
}
