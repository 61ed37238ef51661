/*
 * Turns a request body into template content. When body data is ready, request headers outside a
 * deny list are copied onto the response, and the body is read as text. Request, response and text
 * then go to the inherited templateProvider. Otherwise an HTML error page is written.
 */
package com.sun.server.webserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
Passes the incoming content and the allowed request headers
to the server side template
*/
public class TemplateFilter extends TemplateServlet {

	/**
	 * Fills the deny list once per instance, so every later service call checks against the same
	 * entries.
	 */
	public TemplateFilter() {
		dontPassHeaders.addElement("Cookie");
		dontPassHeaders.addElement("Content-Length");
		dontPassHeaders.addElement("Content-Type");
		dontPassHeaders.addElement("Accept");
		dontPassHeaders.addElement("Accept-Charset");
		dontPassHeaders.addElement("Accept-Encoding");
		dontPassHeaders.addElement("Accept-Language");
		dontPassHeaders.addElement("Authorization");
		dontPassHeaders.addElement("Expect");
		dontPassHeaders.addElement("From");
		dontPassHeaders.addElement("Host");
		dontPassHeaders.addElement("If-Modified-Since");
		dontPassHeaders.addElement("If-Match");
		dontPassHeaders.addElement("If-None-Match");
		dontPassHeaders.addElement("If-Range");
		dontPassHeaders.addElement("If-Unmodified-Since");
		dontPassHeaders.addElement("Max-Fowards");
		dontPassHeaders.addElement("Proxy-Authentication");
		dontPassHeaders.addElement("User-Agent");
		dontPassHeaders.addElement("Referer");
		dontPassHeaders.addElement("TE");
	}

	protected Vector dontPassHeaders = new Vector();
	
	public String getServletInfo() {
		return "Allows the Template system to be used in a chain.";
	}

		public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		StringBuffer template = new StringBuffer();
		char[] chars = new char[1024];

		InputStreamReader r = new InputStreamReader(req.getInputStream());
		// ready() only reports characters readable without blocking, so a body that has not
		// arrived yet takes the error branch.
		if (r.ready()) {
			Enumeration e = req.getHeaderNames();
			while (e.hasMoreElements()) {
				String header = (String)e.nextElement();
				if (headerAllowed(header)) {
					// Headers are set before the body is read, so they are already on the response
					// when the provider runs.
					res.setHeader(header, req.getHeader(header));
				}
			}
			
			int index = 0;
			// Reads in 1024-char chunks until read returns -1; a 2500-char body arrives as 1024,
			// 1024 and 452.
			while (index != -1) {
				index=r.read(chars,0,chars.length);
				if (index != -1)
					template.append(chars,0,index);
			}
		
			templateProvider.provideContent(req, res, template);
		} else {
			res.setContentType("text/html");
			PrintWriter report = res.getWriter();
			report.println("<H1>Filter Error:</H1>");
			report.println("<P>The Template Filter is designed only to be" +
				"used as part of a chain, not a stand aloneservlet");
		}
	}


	/**
	Determines if the given request header should be copied to the response or not.
	*/
	protected boolean headerAllowed(String header) {
		// Vector.contains compares with String.equals, so the match is exact and case-sensitive:
		// "cookie" would still be copied.
		if (dontPassHeaders.contains(header))
			return false;
		else 
			return true;
	}

}
