/*
 * Serves a servlet's configuration from the context and Properties given to the constructor,
 * answering init-parameter queries straight from that Properties object.
 */
package com.sun.server;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

//------------------------------------------------------------------------
//
// Module:      ServletConfigImpl.java
//
// Description: Implements simple ServletConfig.
//
//------------------------------------------------------------------------

public class ServletConfigImpl implements ServletConfig {

  private ServletContext servletContext;
  private Properties initProperties;

  //------------------------------------------------------------------------
  public ServletContext getServletContext() 
  //------------------------------------------------------------------------
  {
    return servletContext;
  }


  //------------------------------------------------------------------------
  public String getInitParameter(String name)
  //------------------------------------------------------------------------
  {
    // Returns null for an unknown name; Properties.getProperty also looks in the object's
    // defaults.
    return initProperties.getProperty(name);
  }

  //------------------------------------------------------------------------
  public Enumeration getInitParameterNames ()
  //------------------------------------------------------------------------
  {
    // keys() lists only entries stored directly, so a name that getInitParameter finds through
    // defaults does not appear here.
    return initProperties.keys();
  }

  //------------------------------------------------------------------------
  // Method:      constructor
  //------------------------------------------------------------------------

  public ServletConfigImpl(ServletContext servletContext,
			   Properties initProperties) {

    this.servletContext = servletContext;
    // Kept by reference, so later changes to the Properties are seen by both parameter methods.
    this.initProperties = initProperties; 

  }

}
