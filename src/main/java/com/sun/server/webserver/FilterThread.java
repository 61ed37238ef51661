/*
 * Runs one servlet of a filter chain on its own thread: init stores the servlet manager, servlet
 * name, request and response, and run calls that servlet and finishes the response. init must be
 * called before start, since run reads the fields it sets.
 */
package com.sun.server.webserver;

import com.sun.server.http.HttpServletManager;
import com.sun.server.util.ErrorMessages;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

class FilterThread extends Thread {
    HttpService service;
    String servletName;
    HttpServiceRequest req;
    HttpServiceResponse res;
    HttpServletManager info;

    FilterThread(HttpService service) {
	this.service = service;
    }

    void init(HttpServletManager info, String servletName, 
	      HttpServiceRequest req, HttpServiceResponse res) 
        throws IOException {
	this.req = req;
	this.res = res;
	this.servletName = servletName;
	this.info = info;
    }

    public void run() {
	try {
	    info.callServletService(servletName, req, res);	
	    res.finish();
	}
	catch (Exception e) {
	    try {
		res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                    "filter manager cannot chain servlets");
	    }
	    catch (Exception ex) {}
            // The handler is signalled to close even when sending the error response failed.
            res.getHandler().signalToClose();               
	    ErrorMessages.error("filter launched by filter manager " + 
				"threw exception in service", e);
	}
    }
}
