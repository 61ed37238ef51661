/*
 * Document chunk for a servlet tag. It keeps the tag's attributes and param values, and when
 * serviced asks the owning ServerSideInclude to run the named servlet with them. Attributes other
 * than name and code become the Properties passed on loading. A servlet failure is written into
 * the page instead of ending the response.
 */
package com.sun.server.http.ssi;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Servlet invocation chunk on ParsedDocument.
 */
public class ServletChunk extends DocumentChunk {

    Hashtable attrs;
    Hashtable params;
    Properties props;


    /**
     * Pairs are appended with no separator between them.
     */
    public String toString(){
	StringBuffer sb = new StringBuffer();

	sb.append("servlet[ ");
	Enumeration keys = attrs.keys();
	while (keys.hasMoreElements()) {
	    String key = (String)keys.nextElement();
	    sb.append(key + "=" + attrs.get(key));
	}
	sb.append("]");

	sb.append("\tinit: ");
	keys = params.keys();
	while (keys.hasMoreElements()) {
	    String key = (String)keys.nextElement();
	    sb.append(key + "=" + params.get(key));
	}

	return sb.toString();
    }


    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	try {
	    getServlet().callServletService((String)attrs.get("name"), 
					    (String)attrs.get("code"), 
					    (String)attrs.get("codebase"), 
					    req, res, props, params);
	}
	catch (ServletException e) {
	    // Included servlet errors become HTML in the page, so the rest of the document is still
	    // served.
	    PrintWriter out = res.getWriter();
	    out.println("<p><strong>Included Servlet Error</strong>: name=" + attrs.get("name") + ", code=" + attrs.get("code") + ", base=" + attrs.get("codebase") + " failed: ");
	    out.println("<pre>");
	    e.printStackTrace(out);
	    out.println("</pre>");
	}
    }
    

    public ServletChunk(ParsedDocument doc, Hashtable attrs, Hashtable params){
	super(doc);
	this.attrs = attrs;
	this.params = params;
	props = new Properties();

	Enumeration keys = attrs.keys();
	while (keys.hasMoreElements()) {
	    String key = (String)keys.nextElement();
	    // codebase is not excluded, so it is passed both as an argument and in props.
	    if (!key.equals("name") && !key.equals("code"))
		props.put(key, attrs.get(key));
	}
    }
}
