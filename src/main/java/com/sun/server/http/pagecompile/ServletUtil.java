package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.filecache.FileCache;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Various routines that should get called in servlets. These routines are usually
 * used for automatically generated code.
 * <p><b>WARNING:</b>The methods declared here are dependant on the PageCompileServlet
 * class. Only use the methods of this class if you know what your doing (and are ready
 * for the implications of doing so).
 */
public class
ServletUtil {
  /**
   * Return the file cache in use by the PageCompileServlet associated with this servlet.
   * @param servlet the servlet to be used by
   * @return the FileCache in use by the PageCompileServlet.
   * @exception ServletException if there is a problem finding a servlet
   *  named "pageCompile" from getServletContext().getServlet()
   * @exception IOException if there is a problem reading from the file system
   */
  public static FileCache getFileCache(Servlet servlet) 
      throws ServletException, IOException
  {
    com.sun.server.http.PageCompileServlet compiler =
        (com.sun.server.http.PageCompileServlet)
        servlet.getServletConfig().getServletContext().getServlet("pageCompile");

    if (compiler == null) {
      throw new javax.servlet.ServletException("Can't find servlet: pageCompile to retrieve file cache");
    } else {
      return compiler.getFileCache();
    }
  }

  /**
   * Loads a servlet by using the PageCompileServlet associated with this servlet.
   * @param servlet the servlet to be used by
   * @return the servlet that was loaded
   * @param servletName the name of the servlet (used to cache if the name is non-null)
   * @param servletClass the name of the class to be loaded as a servlet
   * @param codebase the directory/file to be used in the classpath to find the servlet
   * @param initParams the parameters to be passed to the servlet when init() is called
   * @exception ServletException if there is a problem finding the servlet
   *  named "pageCompile" in the servlet context, or if the class could not be loaded as
   *  a servlet
   */
  public static Servlet loadServlet(Servlet servlet, String servletName, String servletClass,
                                    String codebase, Properties initParams)
      throws ServletException
  {
    com.sun.server.http.PageCompileServlet compiler =
        (com.sun.server.http.PageCompileServlet)
        servlet.getServletConfig().getServletContext().getServlet("pageCompile");

    if (compiler == null) {
      throw new javax.servlet.ServletException("Can't find servlet: pageCompile to load another servlet");
    } else {
      return compiler.loadServlet(servletName, servletClass,
                                  codebase, initParams);
    }
  }

  /**
   * Calls a servlet.
   * @param servlet the servlet to be used by
   * @param servletName the name of the servlet (used to cache if the name is non-null)
   * @param req the servlet request
   * @param res the servlet response
   * @exception ServletException if there is a problem finding a servlet
   *  named "pageCompile" from getServletContext().getServlet()
   * @exception IOException if the method in the servlet throws an IOException
   */
  public static void callServlet(Servlet servlet, String servletName,
                                 ServletRequest req, ServletResponse res)
      throws ServletException, IOException
  {
    com.sun.server.http.PageCompileServlet compiler =
        (com.sun.server.http.PageCompileServlet)
	servlet.getServletConfig().getServletContext().getServlet("pageCompile");

    if (compiler == null) {
      throw new javax.servlet.ServletException("Can't find servlet: pageCompile to invoke a servlet");
    } else {
      compiler.callServlet(servlet, servletName,
	                   req, res);
    }
  }

  /**
   * Encodes a URL using HttpServletResponse.encodeUrl().
   * @param req the servlet request
   * @param res the servlet response
   * @param uri the uri to be encoded
   * @return the encoded URI
   * @exception ClassCastException if the response is not a HttpServletResponse
   */
  public static String encodeURL(ServletRequest req, ServletResponse res,
                                 String uri)
  {
    // The cast fails with ClassCastException for any response that is not an HttpServletResponse.
    Object httpRes;
    httpRes = (HttpServletResponse) res;
    return ((HttpServletResponse)httpRes).encodeUrl(uri);
  }
  
  /**
   * Generated code wraps each backquoted expression in these overloads. A null object prints as an
   * empty string, and primitive values are printed in decimal form.
   */
  public static String toString(Object obj)
  {
    if (obj == null) return "";
    else return obj.toString();
  }

  public static String toString(char []buf)
  {
    return new String(buf);
  }

  public static String toString(boolean value)
  {
    return value ? "true" : "false";
  }
  
  
  public static String toString(char value)
  {
    char[] chars = new char[1];
    chars[0] = value;
    return new String(chars);
  }

  public static String toString(int value)
  {
    return Integer.toString(value, 10);
  }

  public static String toString(long value)
  {
    return Long.toString(value, 10);
  }

  public static String toString(float value)
  {
    return Float.toString(value);
  }

  public static String toString(double value)
  {
    return Double.toString(value);
  }

}
