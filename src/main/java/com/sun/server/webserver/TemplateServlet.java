/*
 * Serves GET requests by the URI path. Paths ending in "/" or naming a directory are redirected to
 * an index.html inside them. HTML and template-content MIME types go to the template provider, and
 * all other paths go to the file provider. init must run before doGet because it creates both
 * providers and hands them the servlet context.
 */
package com.sun.server.webserver;

import com.sun.server.webserver.presentation.FileProvider;
import com.sun.server.webserver.presentation.TemplateProvider;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateServlet extends HttpServlet {
  protected ServletContext context;
  protected TemplateProvider templateProvider;
  protected FileProvider fileProvider;

  protected String welcome = "index.html";

  /**
   * Initialize.
   */
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);
    context = getServletContext();
    templateProvider = new TemplateProvider();
    fileProvider = new FileProvider();

    // Each provider is initialized with the context only after both are constructed.
    templateProvider.init(context);
    fileProvider.init(context);
  }

  /**
   * Return info.
   */
  public String getServletInfo() {
    return "Allows the use of Templates.";
  }

  /**
   * Returns content of file
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException {
    String path = req.getRequestURI();

    // For example, "/docs/" redirects to "/docs/index.html".
    if (path.endsWith("/")) {
      // Redirect to a welcome file
      sendRedirect(req, res, path + "index.html");

    }
    else if ((new File(context.getRealPath(path))).isDirectory()) {
      // Redirect with trailing /
      sendRedirect(req, res, path + "/index.html");

    }
    else if (context.getMimeType(path) != null
            && (context.getMimeType(path).startsWith("text/html")
                || context.getMimeType(path).startsWith("java-internal/template-content"))) {
      // The MIME type is looked up from the path alone, so a path with an unknown mapping falls
      // through to the file provider.
      templateProvider.provideContent(req, res);
    }
    else {
      fileProvider.provideContent(req, res);
    }
  }

  /**
   * Sends a redirect to a new URL.
   */
  protected void sendRedirect(HttpServletRequest req, HttpServletResponse res,
                              String url)
    throws IOException {
    StringBuffer rdrect = new StringBuffer();
    rdrect.append(req.getScheme());
    rdrect.append("://");
    rdrect.append(req.getServerName());

    int port = req.getServerPort();
    if (port != 80) {
      rdrect.append(":");
      rdrect.append(port);
    }
    rdrect.append(url);
    res.sendRedirect(rdrect.toString());
  }
}
