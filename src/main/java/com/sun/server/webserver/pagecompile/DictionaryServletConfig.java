/*
 * Adapts a Dictionary of init parameters and a ServletContext to the ServletConfig interface,
 * keeping both exactly as passed to the constructor.
 */
package com.sun.server.webserver.pagecompile;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A ServletConfig whose init parameters come from a Dictionary.
 *
 *
 */
public class DictionaryServletConfig implements ServletConfig
{
    Dictionary mInitParams;
    ServletContext mServletContext;

    public DictionaryServletConfig(ServletContext servletContext,
                                   Dictionary initParams)
    {
        mServletContext = servletContext;
        mInitParams = initParams;
    }
    
    public ServletContext getServletContext()
    {
        return mServletContext;
    }

    public String getInitParameter(String name)
    {
        // With no dictionary, every name yields null.
        if (mInitParams == null)
            return null;
        // Values must be Strings or this cast throws ClassCastException.
        return (String) mInitParams.get(name);
    }

    public Enumeration getInitParameterNames()
    {
        // A null dictionary is replaced once by an empty Hashtable, so an empty enumeration is
        // returned; later lookups still return null.
        if (mInitParams == null)
            mInitParams = new Hashtable();
        return mInitParams.keys();
    }
}
