/*
 * Adapts the generic page-compile servlet to this web server by supplying default imports for
 * compiled pages and routing servlet loading, servlet calls and class loading through the server.
 * init must run first, since it sets mInfo, mErrorLog and mFileCache and the working directory
 * that loadClass reads.
 */
package com.sun.server.webserver;

import com.sun.server.http.HttpServletContext;
import com.sun.server.http.HttpServletManager;
import com.sun.server.log.TraceLog;
import com.sun.server.security.ServletSecurity;
import com.sun.server.webserver.pagecompile.PageProcessor;
import com.sun.server.webserver.pagecompile.filecache.FileCache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PageCompileServlet extends com.sun.server.webserver.pagecompile.PageCompileServlet {

    static String kPackagePrefix = "pagecompile";

	public static final String kPageCompileName = "pageCompile";

	HttpServletManager mInfo;

	TraceLog mErrorLog;

	ClassLoader mClassLoader;

	FileCache mFileCache;

	/**
	 * Takes the parent's processor and gives it this list of seven imports, so compiled pages can
	 * use these packages and classes unqualified.
	 */
	public PageProcessor getPageProcessor() {
		PageProcessor processor;

		processor = super.getPageProcessor();

		Vector v = new Vector(7);
		v.addElement("java.io.*");
		v.addElement("java.util.*");
		v.addElement("javax.servlet.*");
		v.addElement("javax.servlet.http.*");
		v.addElement("com.sun.server.webserver.pagecompile.filecache.*");
		v.addElement("com.sun.server.webserver.pagecompile.ParamsHttpServletRequest");
		v.addElement("com.sun.server.webserver.pagecompile.*");
		processor.setDefaultImports(v);

		return processor;
	}

    // Overridden methods, see PageCompileServlet.java

    public void init(ServletConfig config)
    	throws ServletException {

		super.init(config);

		// Get the HTTP service info so we can call servlets
		HttpServletContext context = (HttpServletContext)config.getServletContext();
		// The context must be an HttpServletContext and its manager an HttpServletManager, or
		// these casts throw ClassCastException.
		mInfo = (HttpServletManager)context.getService().getServletManager();
		mErrorLog = context.getService().errorLog;

		mFileCache = new FileCache(500000, 32000);

		// Set the working directory for compiled pages
		setWorkingDir(context.getService().getParameters().getServiceRoot());

		// Set the root package 
		setPackagePrefix(kPackagePrefix);
    }

    /**
     * Looks the servlet up by name in the context first. Only when that finds nothing, or name is
     * null, does it ask the manager to load it and then fetch it by name. Any loading failure is
     * logged and rethrown as a ServletException without the original cause.
     */
    public Servlet loadServlet(String name, String code,
							   String codebase, Properties initargs)
		throws ServletException {
		Servlet servlet = null;

		if (name != null)
		    servlet = getServletContext().getServlet(name);

		if (servlet == null) {
		    try {
		        mInfo.loadServlet(name, code, codebase, initargs);
			servlet = mInfo.getServlet(name);
		    } catch (Exception ee) {
		        mErrorLog.write("PageCompileServlet failed to load servlet: "
 							+ " name=" + name + " code=" + code + " codebase="
							+ codebase);
			throw new ServletException("Can't load servlet "
									 + "name=" + name + " code=" + code);
		    }
		}

		return servlet;
    }

    public void callServlet(Servlet servlet, String name, ServletRequest req,
							ServletResponse rsp)
		throws ServletException, IOException {

		OutputStream out = rsp.getOutputStream();
		// Output the page has already produced is flushed before the called servlet writes, so the
		// two outputs stay in order. The cast requires the server's HttpOutputStream.
		if (((sun.servlet.http.HttpOutputStream)out).getTotal() > 0)
		    out.flush();

		try {
			mInfo.callServletService(name, req, rsp);
		}
		catch (InstantiationException ee) {
			mErrorLog.write("PageCompileServlet failed to load servlet: "
							+ " name=" + name);
		    throw new ServletException("Can't load servlet "
									 + "name=" + name);
		}
    }

    public Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException {
		String dir = getWorkingDir();

		// With no security manager, the parent's loading is used. Otherwise the security manager,
		// which must be a ServletSecurity, supplies a loader for the working directory. That
		// loader replaces mClassLoader on every call.
		SecurityManager sm = System.getSecurityManager();
		if (sm == null)
			return super.loadClass(name, resolve);

		mClassLoader = ((ServletSecurity)sm).getClassLoader(fixFileName(dir),
										name, resolve);

		return mClassLoader.loadClass(name);
	}

	public FileCache getFileCache() {
		return mFileCache;
	}
}
