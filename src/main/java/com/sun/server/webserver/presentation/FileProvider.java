/*
 * Sends a static file named by the request URI to the client. init must run first, because the
 * context maps the URI to a file and supplies its MIME type. A missing file gets a 404 and nothing
 * else.
 */
package com.sun.server.webserver.presentation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileProvider {
    private ServletContext context;

    public void init(ServletContext context) {
	this.context = context;
    }

    public void provideContent(HttpServletRequest request,
			       HttpServletResponse response)
	throws IOException {

	String uriPath = request.getRequestURI();
	File f = new File(context.getRealPath(uriPath));

	if (!f.exists()) {
	    response.sendError(response.SC_NOT_FOUND);
	    return;
	}

	BufferedInputStream is = new BufferedInputStream(new FileInputStream(f));
	OutputStream os = response.getOutputStream();

	// Transfer the file a block at a time.
	long nwritten = 0;
	long filelen = f.length();
	byte b[] = new byte[1024];
			
	// Write the headers
	String mimeType = context.getMimeType(uriPath);
	response.setContentType(mimeType);
	response.setContentLength((int)filelen);

	// Counts the bytes actually read rather than assuming full blocks, and stops early at end of
	// stream; a 2500-byte file needs at least three reads.
	for (nwritten = 0; nwritten < filelen;) {
	    int ntransfer = is.read(b, 0, b.length);
	    if(ntransfer == -1) break;

	    nwritten += ntransfer;
	    os.write(b, 0, ntransfer);
	}

	is.close();
	os.flush();
    }
}
