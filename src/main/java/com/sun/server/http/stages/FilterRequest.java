package com.sun.server.http.stages;

import com.sun.server.http.HttpService;
import com.sun.server.http.HttpServiceHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

/**
 * Runs a filtering servlet on a pool thread, then releases the connection that was held open for
 * it.
 */
class FilterRequest implements Runnable {

  HttpService service;
  String servletName;
  HttpServiceHandler serviceHandler;
  FilterRequest next;
  HttpRequest request;
  HttpResponse response;
  
  public void run() {
    try {
      this.service.getServletManager().callServletService(this.servletName,
							  this.request,
							  this.response);
      // flush what the filtering servlet has written
      this.response.finish();
    } 
    catch(Exception e) {
      // On failure the error is logged and a 500 is attempted; an IOException from sendError is
      // ignored so the finally block still signals close.
      this.service.getErrorLog().write(2, "Filtering exception: " + e.getMessage());
      this.service.getErrorLog().write(2, e);
      try {
	this.response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
				"Servlet filtering failed");
      }
      catch(IOException e2) {
      }
    }
    finally {
      // the serviceHandler was kept open for the filtering servlet, which
      // has now finished
      this.serviceHandler.signalToClose();
    }
  }

  // Constructor

  FilterRequest(HttpService service, 
		HttpServiceHandler handler,
		String servletName,
		HttpRequest request, 
		HttpResponse response) {
    // Every FilterRequest built must be run, since only run() signals the handler to close.
    this.service = service;
    this.serviceHandler = handler;
    this.servletName = servletName;
    this.request = request;
    this.response = response;
    // keep the connection open until the filtering servlet has run
    this.serviceHandler.setWaitOnClose();
  }
}
