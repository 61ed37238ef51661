/*
 * Runtime helpers called by generated page code. They locate the servlet registered as pageCompile
 * to load or invoke other servlets and to reach its file cache. They also encode URLs and convert
 * backquoted expressions to strings. File-cache reads made through getJHtmlSource are handed, one
 * at a time, to a single background CacheServer thread started by the static initializer.
 */
package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.PageCompileServlet;
import com.sun.server.webserver.pagecompile.filecache.ByteFileData;
import com.sun.server.webserver.pagecompile.filecache.FileCache;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class ServletUtil {
    static CacheServer cacheServer;

    static {
        // Any Throwable from creating or starting the worker is swallowed, so class initialization
        // itself does not fail here.
        try {
            cacheServer = new CacheServer();
            new Thread(cacheServer).start();
        } catch(Throwable th) {
        }
    }

    public static FileCache getFileCache(Servlet pServlet) 
        throws ServletException, IOException {
        PageCompileServlet compileServlet = (PageCompileServlet)pServlet.getServletConfig().getServletContext().getServlet("pageCompile");
        if (compileServlet == null) {
            throw new ServletException("Can't find servlet: pageCompile to retrieve file cache");
        }
        return compileServlet.getFileCache();
    }

    /**
     * Single-slot handshake on this monitor: freeSlot is true when no request is pending. A caller
     * fills the fields, clears freeSlot and done, and waits. The worker runs the read, sets done
     * and notifies. The caller then takes the result and frees the slot, so concurrent callers are
     * served strictly one after another.
     */
    public static class CacheServer implements Runnable {
        volatile boolean freeSlot = true;
        volatile boolean done = false;
        String jhtmlName;
        Servlet pServlet;
        String pEncoding;
        long pLastModified;
        ByteFileData ret;
        Exception e;

        public void run() {  
            while(true) {
                synchronized(this) {
                    // The worker sleeps while the slot is empty, and also while a finished result
                    // has not yet been collected.
                    while(freeSlot || done) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    try {
                        e = null;
                        // The result and error are cleared first so a failure never leaves the
                        // previous request's file visible.
                        ret = null;
                        ret = (ByteFileData)getFileCache(pServlet)
                            .getFile(jhtmlName, pEncoding, pLastModified);
                    } catch(Exception ee) {
                        e = ee;
                    }
                    done = true;
                    this.notifyAll();
                }            
            }
        }

        public synchronized ByteFileData getJHtmlSource(Servlet pServlet, String jhtmlName, String pEncoding, long pLastModified) 
            throws ServletException, IOException {
            while(!freeSlot) {
                try {
                    this.wait();
                } catch(InterruptedException e) {}
            }
            this.pServlet = pServlet;
            this.pEncoding = pEncoding;
            this.pLastModified = pLastModified;
            this.jhtmlName = jhtmlName;
            freeSlot = false;
            done = false;
            notifyAll();
            // wait releases the monitor, which is what lets the worker enter its synchronized
            // block.
            while (!done) {
                try {
                    this.wait();
                } catch(InterruptedException e) {}
            }
            // Result and error are copied before the slot is released. An exception that is
            // neither a ServletException nor an IOException is not rethrown, and the null result
            // is returned.
            ByteFileData f = ret;
            Exception ee = e;
            freeSlot = true;            
            notifyAll();
            if (ee instanceof ServletException)
                throw (ServletException)ee;
            if (ee instanceof IOException) 
                throw (IOException)ee;
            return f;
        }
    }

    public static ByteFileData getJHtmlSource(Servlet pServlet, String jhtmlName, String pEncoding, long pLastModified) 
        throws ServletException, IOException {
        return cacheServer.getJHtmlSource(pServlet, jhtmlName, pEncoding, pLastModified);
    }

    public static Servlet loadServlet(Servlet pServlet, String name, 
                               String code, String codebase, Properties p) 
        throws ServletException {
        PageCompileServlet pageCompileServlet = (PageCompileServlet)pServlet.getServletConfig().getServletContext().getServlet("pageCompile");
        if (pageCompileServlet == null) {
            throw new ServletException("Can't find servlet: pageCompile to load another servlet");
        }
        return pageCompileServlet.loadServlet(name, code, codebase, p);
    }

    public static void callServlet(Servlet pServlet, String name, ServletRequest req, 
                                   ServletResponse resp) 
        throws ServletException, IOException {
        PageCompileServlet pageCompileServlet = (PageCompileServlet)pServlet.getServletConfig().getServletContext().getServlet("pageCompile");
        if (pageCompileServlet == null) {
            throw new ServletException("Can't find servlet: pageCompile to invoke a servlet");
        }
        pageCompileServlet.callServlet(pServlet, name, req, resp);
    }
    
    public static String encodeURL(ServletRequest req, ServletResponse resp, 
				   String url) {
	// The response is cast to HttpServletResponse, so this assumes an HTTP response.
	HttpServletResponse httpResp = (HttpServletResponse)resp;
	return httpResp.encodeUrl(url);
    }

    /**
     * Null becomes an empty string, so a backquoted null expression prints nothing.
     */
    public static String toString(Object x) {
        if (x == null)
            return "";
        else 
            return x.toString();
    }
    /**
     * The primitive overloads let a generated ServletUtil.toString(expr) compile for any
     * expression type; a char yields the character itself rather than its numeric code.
     */
    public static String toString(char[] x) { return new String(x); }
    public static String toString(boolean x) { return (x) ? "true" : "false"; }
    public static String toString(char c) { 
        char[] x = { c }; 
        return new String(x); }
    public static String toString(int x) { return Integer.toString(x, 10); }
    public static String toString(long x) { return Long.toString(x, 10); }
    public static String toString(float x) { return Float.toString(x); }
    public static String toString(double x) { return Double.toString(x); }
}
