package com.sun.server.http;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;

public class InvokerServlet extends HttpServlet {

    private HttpService service;
    private HttpServiceParameters params;

    public void init(ServletConfig config) throws ServletException {

        super.init(config);
        service = ((HttpServletContext) getServletContext()).getService();
        params = (HttpServiceParameters) service.getParameters();
    }

    /**
     * Handles a request by invoking the servlet named in the path info.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        req.getQueryString();
        String path = req.getPathInfo();

        // Without path info there is no servlet name to invoke.
        if (path == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Get the servlet name from the path info and
        // remove any additional path info.
        if (path.charAt(0) == '/')
            path = path.substring(1);

        int slashPos;
        String additionalPath;

        // For example, path info "/Hello/a/b" becomes servlet "Hello" with path info "/a/b".
        // "/Hello" alone leaves the path info null.
        if ((slashPos = path.indexOf('/')) != -1) {
            additionalPath = path.substring(slashPos);
            path = path.substring(0, slashPos);
        }
        else {
            additionalPath = null; // process servlet with no args
        }

        // Update the servlet request object for the future call
        // by changing the additional path info and servlet path.
        HttpRequest httpReq = (HttpRequest) req;
        // The request must be changed before the call so that the target sees its own path. This
        // cast requires the server's own HttpRequest class.
        httpReq.setPathInfo(additionalPath);
        // For example, servlet path "/servlet" becomes "/servlet/Hello".
        httpReq.setServletPath(httpReq.getServletPath() +"/"+ path);

        try {
            // The called servlet handles responding to the client.
            // The servlet manager loads the servlet if necessary.
            service.getServletManager().callServletService(path, req, res);
        }
        catch (UnavailableException ex) {
            // UnavailableException is a ServletException, so it must be caught first; here no 404
            // is sent.
            throw new InvokerException(path, ex);
        }
        catch (ServletException ex) {
            // Only a general ServletException sends a 404 before it is wrapped and rethrown.
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            throw new InvokerException(path, ex);
        }
        catch (InstantiationException ex) {
            throw new InvokerException(path, ex);
        }
        catch (Exception ex) {
            throw new InvokerException(path, ex);
        }
    }

    public String getServletInfo() {
        return "This Servlet is responsible for invoking other " +
               "servlets.";
    }

    /**
     * Sends a simple HTML status page.
     */
    // Unused at the moment
    private void
    sendStatusMessage(HttpServletResponse res, String topic)
        throws IOException
    {
        res.setContentType("text/html");
        PrintWriter out = new PrintWriter(res.getOutputStream());

        out.println("<HEAD><TITLE> Servlet Status </TITLE></HEAD><BODY>");
        out.println("<h1> Servlet Status </h1>");
        out.println("<P>" + topic);

        out.println("</body>");
        out.flush();
    }
}
