/*
 * Answers an error by sending a per-status HTML page from a configured error directory. init
 * resolves that directory, which defaults to "/system/errors/", into a real path using the service
 * root and file aliases. service then looks for a page named after the status code already set on
 * the response. If the page exists, service streams it as text/html, and for HEAD it sends headers
 * only. Otherwise it falls back to sendError with the same code.
 */
package com.sun.server.webserver;

import com.sun.server.http.HttpServletContext;
import com.sun.server.util.StringMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import sun.servlet.http.HttpResponse;

/**
 * This Servlet provides support for customizable error handling
 */

public class ErrorServlet extends HttpServlet {
    private File errdir;
    private String errorDirectory;
    private HttpService sv;

    public void init(ServletConfig config) throws ServletException{
       super.init(config);
       errorDirectory = getInitParameter("error.directory");
       HttpServletContext ctx = 
	(HttpServletContext)config.getServletContext();
       sv = (HttpService)ctx.getService();

       if (errorDirectory == null)
	 errorDirectory = new String("/system/errors"+File.separatorChar);

       StringMatcher fa = ctx.getFileAliases();
       synchronized (this) {
	 errorDirectory = 
	   sv.getRealPath(errorDirectory, 
			  sv.getParameters().getServiceRoot(), 
			  fa);
       }

       if (errorDirectory != null)
        errdir = new File(errorDirectory);
       // A missing directory is only logged; init still succeeds, and every later request without
       // a matching page falls back to sendError.
       if ((errorDirectory == null) || !errdir.isDirectory()) {
        log("Customizable Error directory " + 
		errorDirectory + " does not exist"); 
       }
    }

    public void service(HttpServletRequest req, HttpServletResponse res)
       throws IOException {

       InputStream in = null;
       OutputStream out = null;
       int sCode = ((HttpResponse)res).getStatus();
       
       // The code is appended straight to the directory string, so status 404 with ".../errors/"
       // yields ".../errors/404.html"; this relies on the directory ending in a separator.
       File f = new File(errorDirectory + sCode + ".html");

       if (f.exists()) { 
        out = res.getOutputStream();
        res.setContentType("text/html");
        in = new FileInputStream(f);
        try {
	  HttpUtils.getRequestURL(req);
	  res.setContentLength((int)(f.length()));
          if (!req.getMethod().equals("HEAD"))
           copy(in, out);
	  else {
	    res.setStatus(sCode);
	    out.flush();
	  }
        }
        catch (IOException e) {
	  // A read or write failure while sending the page falls back to the container's default error
	  // for the same status.
	  res.sendError(sCode, null); //just send null
        }
        finally {
	  if (in != null)
	    try {
		in.close();
	    } catch (Throwable ignore) {} 
        }
      }
      else {
        res.sendError(sCode, null);
      }
   }

   public String getServletInfo() {
     return "This Servlet provides support for customized error handling.";
   }
   
   /**
    * Copies in 512-byte chunks until end of stream, then flushes; neither stream is closed here.
    */
   private void copy(InputStream in, OutputStream out) throws IOException {
      byte []buffer = new byte[512];
      while (true) {
        int len = in.read(buffer, 0, buffer.length);
        if (len == -1)
	  break;
        out.write(buffer, 0, len);
      }
      out.flush();
   }
}
