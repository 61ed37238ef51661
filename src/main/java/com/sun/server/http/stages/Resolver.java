/*
 * Processing stage that maps the request path to a target servlet through the connection's servlet
 * alias table. It sets the request's servlet path and path info from the match and records the
 * target on the processing state. A comma-separated target names a chain: the first name becomes
 * the target servlet and each later name is added as a post filter. An unmatched path gets a 400
 * and a disabled match a 503, each followed by a ServletException.
 */
package com.sun.server.http.stages;

import com.sun.server.ProcessingStage;
import com.sun.server.ProcessingState;
import com.sun.server.Service;
import com.sun.server.http.HttpServiceHandler;
import com.sun.server.util.StringMatchResult;
import com.sun.server.util.TypeUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

public class Resolver implements ProcessingStage {

  public void setService(Service service)
  {
  }
  
  public boolean handlesException() {
    return false;
  }


  public void process(ProcessingState state)
    throws ServletException, IOException
  {
    // Quick check to see if we were already resolved
    
    if (state.hasBeenResolved()) {
      return;
    }

    HttpRequest request = (HttpRequest)state.getRequest();
    HttpResponse response = (HttpResponse)state.getResponse();
    
    String requestPath = request.getRequestPath().toString();

    String target = null;
    StringMatchResult match = null;
    
    HttpServiceHandler cxn = (HttpServiceHandler)request.getConnection(); 
    match = cxn.getServletAliases().match(requestPath);
    
    if (match == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      throw new ServletException("No target servlet");
    }

    if (match.isDisabled()) {
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      throw new ServletException("Target servlet disabled by rule");
    }

    target = (String)match.getTarget();

    String matchedPath = match.getMatchedPath();
    String restOfPath = match.getRest();

    // A "*" pattern is handled like a "/" pattern.

    if(matchedPath.charAt(0) == '*') {
      // Example: matched pattern "*.shtml" with rest "/a/b" gives rest "a/b.shtml"; the first
      // character of the rest is dropped, the pattern minus its '*' is appended, and the match is
      // then treated as "/".
      restOfPath = new StringBuffer(restOfPath.substring(1)).append(matchedPath.substring(1)).toString();
      matchedPath = "/";
    }

    if(matchedPath.equals("/")) {
      int plen = requestPath.length();
      int rlen = restOfPath.length();
      // For a "/" match no servlet path is set. If the rest equals the request path minus its
      // leading slash, the whole path becomes path info; otherwise "/" is prefixed to the rest.
      // Example: path "/x/y" and rest "x/y" differ in length by 1 and match from index 1, so path
      // info is "/x/y".
      if(plen - rlen == 1 && requestPath.charAt(0) == '/'
	 && requestPath.regionMatches(1, restOfPath, 0, rlen)){
	request.setPathInfo(requestPath);
      } else {
	request.setPathInfo(new StringBuffer("/").append(restOfPath).toString());
      }
    } else {
      request.setServletPath(matchedPath);
      // An empty remainder gives null path info rather than an empty string.
      request.setPathInfo(restOfPath.length() > 0 ? restOfPath : null);
    }

    // Check for filters ...
    if(target.indexOf(",") != -1) {
      // Example: target "a,b,c" makes "a" the target servlet and adds "b" then "c" as post
      // filters, in that order.
      String[] targets = TypeUtil.stringToArray(target, ",");
      state.setTargetServlet(targets[0]);
      for(int i = 1; i < targets.length; i++) {
	state.addPostFilter(targets[i]);
      }
    } else {
      state.setTargetServlet(target);
    }
  }
}
