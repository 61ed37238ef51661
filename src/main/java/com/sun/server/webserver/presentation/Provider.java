/*
 * Contract for objects that get the servlet context once and then write each request's response.
 */
package com.sun.server.webserver.presentation;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Provider {

    public void init(ServletContext context);
    public void provideContent(HttpServletRequest request,
			       HttpServletResponse response);
}
