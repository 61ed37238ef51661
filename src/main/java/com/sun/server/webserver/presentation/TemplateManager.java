/*
 * Finds the page template for a request by walking from the request URI toward the root and using
 * the first readable default.template file. The loaded text starts with a comment naming the file.
 * If no level yields a template, a built-in one with HEAD and BODY subst placeholders is returned,
 * so the result is never null.
 */
package com.sun.server.webserver.presentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.servlet.ServletContext;

public class TemplateManager {
    private ServletContext context;

    private static String defaultStyleName = "default";
    private static String templateExtension = ".template";

    public TemplateManager(ServletContext context) {
	this.context = context;
    }

    public StringBuffer getTemplate(String requestURI) {
	String currentPath = requestURI;
	File templateFile = null;
	StringBuffer template = null;
	// A file that exists but can't be read makes loadTemplate return null, so the walk moves on to
	// the parent path.
	while ((template == null) && (currentPath != null)) {
	    if (currentPath.endsWith("/"))
		templateFile = new File(context.getRealPath(currentPath) + 
					defaultStyleName +
					templateExtension);
	    else
		templateFile = new File(context.getRealPath(currentPath) +
					File.separator + defaultStyleName +
					templateExtension);
	    // Read the template in if file exists
	    if (templateFile.exists()) {
		template = loadTemplate(templateFile);
	    }
	    // Chop off the last portion of the URI path
	    if (template == null)
		currentPath = chopUriPath(currentPath);
	}
	
	// We must have a template at this point, fetch the default if not
	if (template == null) {
	    template = new StringBuffer("<!-- Default Template -->\n\n");
	    template.append("<HTML>\n<HEAD>\n<subst data=\"HEAD\"/>\n</HEAD>\n");
	    template.append("<BODY>\n<subst data=\"BODY\"/>\n</BODY>\n<HTML>\n");
	}

	return template;
    }

    /**
     * Parent rule: "/a/b" gives "/a", then "/", then null, which ends the walk.
     */
    protected String chopUriPath(String uri) {
	String choppedPath = null;
	if (uri.length() > 1) {
	    int lastSlashIndex = uri.lastIndexOf("/");
	    if (lastSlashIndex > 1)
		choppedPath = uri.substring(0, lastSlashIndex);
	    else
		choppedPath = "/";
	}
	return choppedPath;
    }
    
    private StringBuffer loadTemplate(File f) {
	String comment = "<!-- Java Web Server Template: " + f + " -->";
	StringBuffer template = new StringBuffer();
	try {
	    BufferedReader fr = new BufferedReader(new FileReader(f));

	    // Seeding line with the comment makes the first loop pass emit it. readLine drops line
	    // terminators, so every line, the last included, ends with a single "\n".
	    String line = comment;
	    while (line != null) {
		template.append(line + "\n");
		line = fr.readLine();
	    }
	    
	    fr.close();
	}catch (Exception e) {
	    return null;
	}
	return template;
    }

}
