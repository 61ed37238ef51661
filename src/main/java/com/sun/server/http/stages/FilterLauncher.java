package com.sun.server.http.stages;

import com.sun.server.http.HttpService;
import com.sun.server.http.HttpServiceHandler;
import com.sun.server.util.ExProperties;
import com.sun.server.util.ThreadPool;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

/**
 * Post filter that pipes one servlet's output into a second servlet run on a pooled thread. The
 * second servlet is chosen by the response Content-Type through mimeservlets.properties, or fixed
 * by nextServletName.
 */
class FilterLauncher extends HttpServlet {

	  HttpService service;
	  ExProperties properties;
	  ThreadPool threadPool;
	  String nextServletName;

	  public void service(HttpServletRequest req, 
			      HttpServletResponse resp) 
	    throws ServletException, IOException {
	    HttpRequest request = (HttpRequest)req;
	    HttpResponse response = (HttpResponse)resp;
	    // Without a fixed next servlet, a response with no Content-Type, or with a type not in the
	    // map, passes through unfiltered.
	    if (nextServletName == null) {
	      String contentType = response.getHeaders().getHeader("Content-Type");
	      if (contentType == null) return;
	      String filterServlet = (String)properties.get(contentType);
	      if (filterServlet == null) return;
	      chainServlet(filterServlet, request, response);
	    } else {
	      chainServlet(nextServletName, request, response);
	    }
	  }


	  protected void chainServlet(String filterServlet,
				      HttpRequest request, 
				      HttpResponse response) 
	    throws ServletException, IOException {

	    // The pipe carries the output of the first servlet to the filter.
	    PipedInputStream in = new PipedInputStream();
	    // Connected at construction. The pooled thread reads in while this thread writes out;
	    // using both ends from one thread can block once the pipe buffer is full.
	    PipedOutputStream out = new PipedOutputStream(in);

	    // A copy of the input request is made, reading from the pipe.
	    HttpRequest filterRequest = (HttpRequest)request.clone();
	    filterRequest.setFilterRequest(true);
	    filterRequest.setRawInputStream(in);
	    filterRequest.setHeader("Content-Type", 
				    response.getHeaders().getHeader("Content-Type"));

	    response.setHeadersWritten();
	    // Keep-alive is off because the filtered output has no known length, so the client reads
	    // until the connection closes.
	    response.setKeepAlive(false);

	    // To create a second response which writes to the original output
	    // stream, a copy of the first is made
	    HttpResponse filterResponse = (HttpResponse)response.clone();
	    filterResponse.setRawOutputStream(response.getRawOutputStream(), true);
	    filterResponse.unsetContentLength();
	    // Finally, the first servlet response is connected to the filter stream
	    response.setRawOutputStream(out, false);

	    // The filtering servlet is run on a pooled thread and uses the two
	    // previous streams.
	    FilterRequest runReq = null;
	    // The FilterRequest constructor calls setWaitOnClose, so the connection stays open until
	    // the filter thread has run.
	    runReq = new FilterRequest(this.service, 
				       (HttpServiceHandler)request.getConnection(), 
				       filterServlet,
				       filterRequest, 
				       filterResponse);
	    try {
	      threadPool.getThread(runReq); 
	    } catch(InterruptedException e) {
	      // Reported as a ServletException when waiting for a pool thread is interrupted.
	      throw new ServletException("Internal problem: ThreadPool.getThread interrupted");
	    }
	  }

  // Constructor

  FilterLauncher(HttpService service, FilterManager filterManager) {
    this.service = service;
    this.properties = service.getConfiguration().getGroupProperties("mimeservlets.properties");
    // Pool bounds are read from FilterManager once, here; changing them later does not resize this
    // pool.
    this.threadPool = new ThreadPool(filterManager.getMinPoolThread(), filterManager.getMaxPoolThread());
  }

  // chains to a fixed servlet instead of using the MIME type mapping
  FilterLauncher(HttpService service, String nextServletName, int minThread, int maxThread) {
    this.service = service;
    // No MIME map is needed, since service() reads properties only when nextServletName is null.
    this.properties = null;
    this.nextServletName = nextServletName;
    this.threadPool = new ThreadPool(minThread, maxThread);
  }
}
