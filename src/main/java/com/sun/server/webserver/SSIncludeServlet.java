package com.sun.server.webserver;

import com.sun.server.http.HttpServletContext;
import com.sun.server.http.HttpServletManager;
import com.sun.server.log.TraceLog;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the main servlet for executing Server Side Include commands.
 * @see HttpAcceptBase
 * @see SSIncludeServletRun
 * @see HttpService
 */
public class SSIncludeServlet extends HttpServlet {

    /**
     * All three fields are set in init and shared by every request.
     */
    HttpServletContext context;
    HttpServletManager info;
    TraceLog errorLog;

    public void
    init( ServletConfig config ) throws ServletException {
	super.init( config );
	context = ( HttpServletContext )config.getServletContext();

	info = ( HttpServletManager )context.getService().getServletManager();
	errorLog = ( ( HttpService )context.getService() ).errorLog;
    }

    /**
     * This service is like HttpServlet, but properly services the
     * PUT/DELETE methods.
     */
    public void
    service( HttpServletRequest req, HttpServletResponse resp )
                             throws ServletException, IOException {
        // Method names are matched case-sensitively. Anything other than these five goes to
        // HttpServlet.service.
        if ( req.getMethod().equals("GET") )
            doGet( req, resp );
        else if ( req.getMethod().equals("HEAD") )
            doHead( req, resp );
        else if ( req.getMethod().equals("POST") )
            doPost( req, resp );
        else if ( req.getMethod().equals("PUT") )
            doPut( req, resp );
        else if ( req.getMethod().equals("DELETE") )
            doDelete( req, resp );
        else
            super.service( req, resp );
    }

    /**
     * HEAD requests are handled like GET requests.
     */
    public void
    doHead( HttpServletRequest req, HttpServletResponse resp )
                              throws ServletException, IOException {

        // HEAD takes the same path as GET, through a fresh SSIncludeServletRun.
        doService( req, resp );
    }

    /**
     * Handles GET requests
     */
    public void
    doGet( HttpServletRequest req, HttpServletResponse resp )
                              throws ServletException, IOException {

        doService( req, resp );
    }


    /**
     * Handles POST requests
     */
    public void
    doPost( HttpServletRequest req, HttpServletResponse resp )
                               throws ServletException, IOException {

        // POST is also treated like GET.
        doService( req, resp );
    }
 
    /**
     * Handles the HTTP <code>DELETE</code> method.
     * @param req the servlet request
     * @param resp the servlet response
     * @exception ServletException if an input or output error occurs
     * @exception IOException if an input or output error occurs
     */
    public void
    doDelete( HttpServletRequest req, HttpServletResponse resp )
                                throws ServletException, IOException {

        doPutDelete( req, resp );
    }

    /**
     * Handles the HTTP <code>PUT</code> method.
     * @param req the servlet request
     * @param resp the servlet response
     * @exception ServletException if an input or output error occurs
     * @exception IOException if an input or output error occurs
     */
    public void
    doPut( HttpServletRequest req, HttpServletResponse resp )
                                throws ServletException, IOException {

        doPutDelete( req, resp );
    }

    public void
    doPutDelete( HttpServletRequest req, HttpServletResponse resp )
                               throws ServletException, IOException {
        
        // A result of -1 ends handling here without any reply being written in this method.
        int ret = HttpAcceptBase.composePathInfo( req, resp );
        if ( ret == -1 )
            return;        

        String pathInfo = req.getPathInfo();        
        String translated = req.getPathTranslated();

        // A request that maps to no file path is refused with 403 rather than 404.
        if (translated == null) {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN );
            return;
        }

        File file = new File( translated );
        // Only DELETE requires an existing file; a PUT may name a file that is not there yet.
        if (req.getMethod().equals("DELETE") && !file.exists()) {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }

        FileServlet fs = ( (FileServlet)context.getServlet("file" ) );
        // The work is handed to the servlet registered as "file". For a missing file,
        // lastModified() passes 0.
        fs.getFileOps().handlePutDeleteRequest( req, resp, pathInfo, translated, file, file.lastModified() );
    }

    private void
    doService( HttpServletRequest req, HttpServletResponse resp )
                             throws ServletException, IOException {
        
        // Each request gets its own runner, so no per-request state lives in this servlet.
        SSIncludeServletRun ssRun = new SSIncludeServletRun( context, info, errorLog );

        ssRun.run(req, resp);
    }    
}
