/*
 * ServletConfig backed by a given context and a Dictionary of init parameters; a null dictionary
 * behaves as an empty one.
 */
package com.sun.server.http.pagecompile;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class DictionaryServletConfig implements ServletConfig
{
    ServletContext mServletContext;
    Dictionary mInitParams;
    
    public DictionaryServletConfig(ServletContext servletContext, Dictionary initParams)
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
	if (mInitParams == null) {
	    return null;
	}

	// Values are cast to String, so a non-String value in the dictionary throws
	// ClassCastException.
	return (String)mInitParams.get(name);
    }
    
    public Enumeration getInitParameterNames()
    {
	if (mInitParams == null) {
	    // An empty Hashtable is installed so keys() can return an empty enumeration; later lookups
	    // then find a non-null dictionary.
	    mInitParams = new Hashtable();
	}

	return mInitParams.keys();
    }
}
