package com.sun.server.webserver.pagecompile;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/******************************************************************************
 * An override of HTTPServletRequest which extends it with a method to
 * allow the user to specify arbitrary parameters from java.
 *
 * It is up to the implementation of this class to decide which method
 * calls are overriden to provide its functionality to the servlet
 * code.  It is assumed that the following methods would be overriden
 * in some way, by this method:
 *
 *  <li>ServletRequest.getParameter(String)
 *  <li>ServletRequest.getAttribute(String)
 *  <li>ServletRequest.getParameterValues(String)
 *
 ******************************************************************************/

public class ParamsHttpServletRequest extends FilterHttpServletRequest {

    /** A dictionary or null */
    protected Dictionary mParams;

    /** The String which contains data to return in getPathInfo()*/
    protected String mPathInfo;

    /** The String which contains data to return in getPathTranslated()*/
    protected String mPathTranslated;

    /** The String which contains info on the base directory */
    protected String mBaseDirectory;

    /************************************************
     * A filter around the incomming HttpServletRequest to override some
     * methods.
     *************************************************/

  public ParamsHttpServletRequest (HttpServletRequest request, Dictionary params) {
      super(request);
      mParams = params;
  }

    /******************************************************************
     * Allow the given params to override ServletRequest Params.
     * @param name is the name of the parameter in the script.
     * @return A parameter or null
     ******************************************************************/

    public String getParameter (String name) {
        String value = null;

        // Given params override request params of the same name; a null dictionary means the
        // request is used unchanged.
        if (mParams != null) {
            value = (String) mParams.get(name);
        }
        return (value == null ? super.getParameter(name) : value);
    }

    public Enumeration getParameterNames() {
      if (mParams != null) {
        // We have to create a newly allocated hash table with
        // this and any parent parameters in it...
        Hashtable h = new Hashtable();
        // Names from the request and from the given params are merged into one table, so a name in
        // both appears once.
        Enumeration superN = super.getParameterNames();
        
        while(superN.hasMoreElements()) {
          String name = (String) superN.nextElement();
          // getParameter can return null here, which a Hashtable rejects with an exception.
          h.put(name, getParameter(name));
        }

        superN = mParams.keys();

        while(superN.hasMoreElements()) {
          String name = (String) superN.nextElement();
          h.put(name, getParameter(name));
        }
        
        return h.keys();
      }
      else {
        // if we have nothing to add, we don't have to look at super
        return super.getParameterNames();
      } 
    } 

    /***************************************************************
     *set the data returned by getPathInfo()
     ***************************************************************/

  public void setPathInfo (String pathInfo) {
    mPathInfo = pathInfo;
  }

    /***************************************************************
     *set the data returned by getPathTranslated()
     ***************************************************************/

  public  void setPathTranslated (String pathInfo) {
    mPathTranslated = pathInfo;
  }

    /***************************************************************
     * @return the data set with setPathInfo or the super's
     *         version if null
     ***************************************************************/

  public String getPathInfo () {
      // A null path info falls through to the wrapped request, so it can't be used to clear the
      // value.
      return (mPathInfo != null ? mPathInfo : super.getPathInfo());
  }

  public String getPathTranslated () {
      return (mPathTranslated != null ? mPathTranslated : super.getPathTranslated());
  }

    /** Set the Base Directory in this Service */
    public void setBaseDirectory (String baseDirectory) {
        mBaseDirectory = baseDirectory;
    }

    public Object getAttribute(String name) {
        // Only the "BaseDirectory" attribute is overridden, and only after setBaseDirectory has
        // given it a non-null value.
        if (name.equals("BaseDirectory") && mBaseDirectory != null)
            return mBaseDirectory;
        else
            return super.getAttribute(name);
    }
}
