/*
 * Binds the generic page compiler to this server. init must run first: it takes the servlet
 * manager, error log and local servlets directory from the HTTP service behind the context, and
 * the other methods rely on those fields. A generated servlet is looked up by name in the servlet
 * context, loaded through the manager when absent, and run through the manager too. Classes load
 * through the security manager's per-directory loader when one is installed, else through the
 * superclass. getPageProcessor adds a fixed list of default imports for generated code.
 */
package com.sun.server.http;

import com.sun.server.http.pagecompile.PageProcessor;
import com.sun.server.http.pagecompile.filecache.FileCache;
import com.sun.server.log.TraceLog;
import com.sun.server.security.ServletSecurity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import sun.servlet.http.HttpOutputStream;

/**
 * Page compile servlet bound to the HTTP service: loads and calls the
 * generated servlets through the service's servlet manager.
 */

public class PageCompileServlet 
extends com.sun.server.http.pagecompile.PageCompileServlet
{

  static String kPackagePrefix = "pagecompile";
                                        
                                        
  public static final String kPageCompileName = "pageCompile";



  /**
   * Servlet manager of the owning HTTP service; both loading and running generated servlets go
   * through it.
   */
  HttpServletManager mInfo;

  TraceLog mErrorLog;
 
  ClassLoader mClassLoader;

  FileCache mFileCache;

  public PageProcessor getPageProcessor()
  {
    // The processor from the superclass is given this import list on each call.
    PageProcessor processor = super.getPageProcessor();
    Vector defaults = new Vector(7);
    
    defaults.addElement("java.io.*");
    defaults.addElement("java.util.*");
    defaults.addElement("javax.servlet.*");
    defaults.addElement("javax.servlet.http.*");
    defaults.addElement("com.sun.server.http.pagecompile.filecache.*");
    defaults.addElement("com.sun.server.http.pagecompile.ParamsHttpServletRequest");
    defaults.addElement("com.sun.server.http.pagecompile.*");
    
    processor.setDefaultImports(defaults);

    return processor;
  }
  

  public void init(ServletConfig config)
  throws ServletException
  {
    super.init(config);
    
    HttpServletContext c;
    c = (HttpServletContext) config.getServletContext();

    mInfo = (HttpServletManager)c.getService().getServletManager();
    mErrorLog = c.getService().errorLog;

    // Built once per init with fixed size arguments; getFileCache returns this same instance.
    mFileCache = new FileCache(500000,32000);

    // The working directory is the service's local servlets directory, which loadClass also hands
    // to the security manager's loader.
    setWorkingDir(c.getService().getServletManager().getLocalServletsDir());

    setPackagePrefix(kPackagePrefix);
  }


  
  public Servlet loadServlet(String name, String code,
			     String codebase, 
			     Properties initProps) 
    throws ServletException
  {
    Servlet servlet = null;

    // reuse an already loaded servlet of that name
    if (name !=null)
      servlet = getServletContext().getServlet(name);
    
    if (servlet == null)
    {
      try
      {
 	
        // The manager loads under the given name, and the servlet is then fetched back by that
        // name; any exception is logged with name, code and codebase and rethrown as a
        // ServletException naming only name and code.
        mInfo.loadServlet(name,code,codebase,initProps);
       
        servlet = mInfo.getServlet(name);

      }
      catch (Exception e)
      {
        mErrorLog.write("PageCompileServlet failed to load servlet: "
			+" name="+name
			+" code="+code
			+" codebase="+codebase);
	throw new ServletException("Can't load servlet name="+name
				   +" code="+code);
      }
    }
    return servlet;
  }


  public void callServlet(Servlet servlet,
			  String servletName, ServletRequest request, 
			  ServletResponse response)
    throws ServletException, IOException
  {
    // The cast requires the response stream to be an HttpOutputStream; any other stream type
    // throws ClassCastException.
    OutputStream otest = response.getOutputStream();
    
    // flush the page output written so far before the servlet runs
    if ( ((HttpOutputStream)otest).getTotal() > 0 )
    {
      otest.flush();
    }

    try
    {
        // The servlet argument is not used here; the manager dispatches by servletName alone, so
        // that name must be one it holds.
        mInfo.callServletService(servletName, request, response);

    }
    catch (InstantiationException e)
    {
      mErrorLog.write("PageCompileServlet failed to load servlet: "
		      +" name="+servletName);

      throw new ServletException("Can't load servlet name="+servletName);
    }
 
  }
  

  public Class loadClass(String classToLoad) 
       throws ClassNotFoundException
  {
    String dir = this.getWorkingDir();
    // Without a security manager the superclass loader is used; with one, it must be a
    // ServletSecurity, and the loader it returns for the working directory and class replaces
    // mClassLoader on each call.
    SecurityManager s = System.getSecurityManager();

    if (s == null) {
      return super.loadClass(classToLoad);
    } else {
	mClassLoader =  ((ServletSecurity) s).getClassLoader(dir,classToLoad);
    }

    return mClassLoader.loadClass(classToLoad);
  }


  public FileCache getFileCache()
  {
    return mFileCache;
  }
}
