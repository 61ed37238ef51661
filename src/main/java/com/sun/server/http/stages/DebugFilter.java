/*
 * Servlet that, on each service call, prints a marker line and then dumps the request and the
 * response headers to standard output; nothing is written to the response itself.
 */
package com.sun.server.http.stages;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

/**
 * Debug servlet filter: dumps the request and the response headers
 */

public class DebugFilter extends HttpServlet {
 
    /**
     * Both casts require the server's own HttpRequest and HttpResponse types; any other request or
     * response type fails with ClassCastException.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) {
	System.out.println("*** DebugFilter: dumps");
	((HttpRequest) request).dump(System.out);
        (((HttpResponse) response).getHeaders()).dump(System.out);
    }
}
