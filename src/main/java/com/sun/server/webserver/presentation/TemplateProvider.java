package com.sun.server.webserver.presentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateProvider {
    private ServletContext context;
    private TemplateManager templateManager;
    private DefinitionManager definitionManager;

    public void init(ServletContext context) {
	this.context = context;
	this.templateManager = new TemplateManager(context);
	this.definitionManager = new DefinitionManager(context);
    }

    public void provideContent(HttpServletRequest request,
			       HttpServletResponse response,
			       StringBuffer content)
	throws IOException {

	String requestURI = request.getRequestURI();
	StringBuffer template = templateManager.getTemplate(requestURI);
	Hashtable definitions = definitionManager.getDefinitions(requestURI);

	// Read content into separate head and body buffers
	StringBuffer headContent = new StringBuffer();
	StringBuffer bodyContent = new StringBuffer();
	// Splits the supplied page into head and body text; markup outside both elements is dropped.
	getContent(new StringReader(content.toString()),
		   headContent, bodyContent,
		   request);

	// Merge template w/head,body and definitions, send back results
	byte[] b = assembleContent(headContent, bodyContent,
				   template, definitions);

	// Send it back to the client
	OutputStream os = response.getOutputStream();
	// The length is of the encoded bytes, matching exactly what is written.
	response.setContentLength(b.length);
	response.setContentType("text/html");
	os.write(b);
	os.flush();
    }

    public void provideContent(HttpServletRequest request,
			       HttpServletResponse response)
	throws IOException {

	String requestURI = request.getRequestURI();
	StringBuffer template = templateManager.getTemplate(requestURI);
	Hashtable definitions = definitionManager.getDefinitions(requestURI);

	// Read content into separate head and body buffers
	StringBuffer headContent = new StringBuffer();
	StringBuffer bodyContent = new StringBuffer();
	// Only a missing file yields 404; other I/O errors propagate.
	File file = new File(context.getRealPath(requestURI));
	try {
	    getContent(new FileReader(file), headContent, bodyContent, request);
	}
	catch (FileNotFoundException e) {
	    response.sendError(response.SC_NOT_FOUND);
	    return;
	}

	// Merge template w/head,body and definitions, send back results
	byte[] b = assembleContent(headContent, bodyContent,
				   template, definitions);

	// Send it back to the client
	OutputStream os = response.getOutputStream();
	response.setContentLength(b.length);
	String mimeType = context.getMimeType(requestURI);
	response.setContentType(mimeType);
	os.write(b);
	os.flush();
    }

    private void getContent(Reader r, StringBuffer head, StringBuffer body, 
			    HttpServletRequest request) 
	throws IOException {
	int c, c2;
	boolean insideHead = false, insideBody = false;
	BufferedReader fr = new BufferedReader(r);
	c = fr.read();
	while (c != -1) {
	    // Is it a tag?
	    if (c == '<') {
		// Collect the tag
		StringBuffer tagBuffer = new StringBuffer();
		c2 = fr.read();
		// An unterminated tag runs to end of input and is then treated as complete.
		while (c2 != '>' && c2 != -1) {
		    tagBuffer.append((char)c2);
		    c2 = fr.read();
		}
		// Process tag to see if this is a head/body or other
		String tag = tagBuffer.toString().toUpperCase();
		// Prefix tests on the upper-cased tag, so "<BODY bgcolor=x>" also matches, as does any tag
		// starting with "HEAD" or "BODY".
		if (tag.startsWith("BODY"))
		    insideBody = true;
		else if (tag.startsWith("/BODY"))
		    insideBody = false;
		else if (tag.startsWith("HEAD"))
		    insideHead = true;
		else if (tag.startsWith("/HEAD"))
		    insideHead = false;
		else {
		    // Append to the head or body appropriately
		    if (insideHead) {			
			// Tags other than head/body markers are kept only inside one of those sections, with
			// their original case.
			head.append("<" + tagBuffer + ">");
		    }
		    else if (insideBody) {
			body.append("<" + tagBuffer + ">");
		    }
		}
	    }
	    // Otherwise, it must be straight content
	    else {
		if (insideHead)
		    head.append((char)c);
		else if (insideBody)
		    body.append((char)c);
	    }
	    c = fr.read();
	}
	fr.close();
    }

    private byte[] assembleContent(StringBuffer head, StringBuffer body,
				   StringBuffer template, Hashtable definitions)
	throws IOException {
	StringBuffer response = new StringBuffer();
	int c, c2;

	// Read through template until we find a tag
	StringReader sr = new StringReader(template.toString());
	c = sr.read();
	while (c != -1) {
	    if (c == '<') {
		// Collect the tag
		StringBuffer tagBuffer = new StringBuffer();
		tagBuffer.append((char)c);
		// Collects up to and including '>', or to end of input.
		do {
		    c2 = sr.read();
		    if (c2 == -1)
			break;
		    tagBuffer.append((char)c2);
		}while (c2 != '>');

		// Process the tag
		response.append(processTag(tagBuffer, sr, definitions,
					   head, body));
	    }
	    else 
		response.append((char)c);

	    c = sr.read();
	}
	sr.close();
	
	// Return bytes of template + head + body + definitions blended together
	return response.toString().getBytes();
    }

    private String processTag(StringBuffer tagBuffer, Reader r, 
			      Hashtable definitions,
			      StringBuffer head, StringBuffer body) 
	throws IOException {

	// Grab the tags name, initialize replacement value
	String tag = tagBuffer.toString();
	String replaceValue = "";

	// Process a (<subst>) tag
	if (tag.startsWith("<subst")) {
	    // Find the name of the data and what it should be replaced with
	    int beginName = tag.indexOf("data");
	    // Takes the first quoted value after "data"; if no quote is found, this and the next lines
	    // cause substring to throw.
	    beginName = tag.indexOf("\"", beginName) + 1;
	    int endName = tag.indexOf("\"", beginName);
	    String dataName = tag.substring(beginName, endName);
	    // If this is a head or body, fill the tag appropriately
	    if (dataName.equals("BODY"))
		replaceValue = body.toString();
	    else if (dataName.equals("HEAD"))
		replaceValue = head.toString();
	    // Otherwise, look up name in definitions
	    else if (definitions.containsKey(dataName))
		replaceValue = (String)definitions.get(dataName);

	    // If the tag is not closed, look for closing subst tag
	    int tagLength = tag.indexOf("/");
	    if (tagLength == -1) {
		// Scan template for closing subst tag ignoring
		// the rest of the text in between
		int c = r.read();
		while (c != -1) {
		    if (c == '<') {
			StringBuffer endTag = new StringBuffer();
			endTag.append((char)c);
			do {
			    c = r.read();
			    if (c == -1)
				break;
			    endTag.append((char)c);
			}while(c != '>');
			// Everything up to the closing tag is consumed and discarded; with no closing tag the
			// rest of the template is lost.
			tagLength = endTag.toString().indexOf("/subst");
			if (tagLength != -1)
			    break;
		    }
		    c = r.read();
		}
	    }
	}
	else {
	    // Pass back the tag if this is an unknown tag
	    replaceValue = tag;
	}

	return replaceValue;
    }
}
