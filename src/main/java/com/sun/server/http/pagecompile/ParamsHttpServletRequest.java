package com.sun.server.http.pagecompile;

import java.util.Dictionary;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 *  Extends FilterHttpServletRequest to allow "virtual" parameters 
 *  to be set in the given request. 
 */

public class ParamsHttpServletRequest extends FilterHttpServletRequest {

  protected Dictionary mParams;	// [Object key -> Object value]
  protected String mPathInfo;	// If non-null, return this as the
				// path info
  protected String mPathTranslated; // If non-null, return this as the
				    // path translated
  protected String mBaseDirectory;  // If non-null, return this as the
				    // getAttribute ("BaseDirectory"), overriding
				    // the default.

  public ParamsHttpServletRequest (HttpServletRequest req, Dictionary params) {
    super (req);
    mParams = params;
  }

  /**
   *  Return the given parameter.  First looks in the parameters that 
   *  have been set, then looks in HttpServletRequest's getParameter ()
   */
  
  public String getParameter (String name) {
    String value = null;

    // Values set here take precedence over the request's own. They must be Strings or the cast
    // fails, and a missing key falls back to the wrapped request.
    if (mParams != null)
      value = (String) mParams.get(name);
    
    if (value == null)
      return super.getParameter (name);
    else
      return value;
  }

  public Enumeration getParameterNames () {
    // When params are set, only their names are listed, although getParameter still finds the
    // wrapped request's parameters.
    if (mParams != null)
      return mParams.keys();
    else
      return super.getParameterNames ();
  }

  /**
   *  Sets the string that will be returned as the path info.
   */
  
  public void setPathInfo (String newPathInfo) {
    mPathInfo = newPathInfo;
  }

  /**
   *  If setPathInfo has been called, then return whatever's been
   *  set.  Otherwise return super's path info.
   */
  
  public String getPathInfo () {
    if (mPathInfo != null)
      return mPathInfo;
    else
      return super.getPathInfo ();
  }

  /**
   *  Sets the string that will be returned as the path translated
   */
  
  public void setPathTranslated (String newPathTranslated) {
    mPathTranslated = newPathTranslated;
  }

  /**
   *  If setPathTranslated has been called, then return whatever's been
   *  set.  Otherwise return super's path translated.
   */
  
  public String getPathTranslated () {
    if (mPathTranslated != null)
      return mPathTranslated;
    else
      return super.getPathTranslated ();
  }

  /**
   *  Sets the value returned for the "BaseDirectory" attribute.
   */

  public void setBaseDirectory (String baseDir) {
    mBaseDirectory = baseDir;
  }

  
  public Object getAttribute (String attName) {
    // Only the exact name "BaseDirectory" is overridden, and only once setBaseDirectory has been
    // given a non-null value.
    if (attName.equals ("BaseDirectory") && mBaseDirectory != null)
      return mBaseDirectory;
    else
      return super.getAttribute (attName);
  }
}
