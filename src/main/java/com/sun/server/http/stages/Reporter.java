/*
 * Processing stage that, when the pipeline has recorded exceptions, reports the most recent one.
 * process takes the top of the exception stack and passes it to reportException. reportException
 * logs it to the service error log when one exists, then builds an HTML page and sends it as a 500
 * error with keep-alive off. The servlet name, URL, exception message and stack trace on the page
 * are each passed through escapeHtml.
 */
package com.sun.server.http.stages;

import com.sun.server.PipelineExceptions;
import com.sun.server.ProcessingStage;
import com.sun.server.ProcessingState;
import com.sun.server.Service;
import com.sun.server.http.HttpService;
import com.sun.server.log.TraceLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

public class Reporter implements ProcessingStage {

    private HttpService service;

    public void setService(Service service) {
	this.service = (HttpService)service;
    }

    public boolean handlesException() {
	return true;
    }

    public void process(ProcessingState state) throws IOException {
	// With no recorded exceptions the response is left untouched.
	if (state.getPipelineExceptions().isExceptionStackEmpty()) {
	    return;
	}

	PipelineExceptions pipelineExceptions = state.getPipelineExceptions();
	// The last index holds the most recently pushed exception; with three recorded, index 2 is
	// reported.
	Exception exception =
	    pipelineExceptions.getException(
	      pipelineExceptions.getExceptionStackLength() - 1);

	try {
	    reportException(state, exception);
	}
	catch (IOException e) {
	    // A failure while sending the error page is only printed to standard error, so process
	    // itself does not throw it.
	    e.printStackTrace();
	}
    }

    private void reportException(ProcessingState state,
				 Exception exception)
	throws IOException {
	
	String servletName = state.getTargetServlet();

	TraceLog err = this.service.getErrorLog();
	// Without an error log, the page is still sent; only the logging is skipped.
	if (err != null) {
	    // Example: an IOException with message "Broken pipe" is written at level 3, while any
	    // other exception, or an IOException with a null message, is written at level 2.
	    int verbosity = 2;
	    // a broken pipe is logged at a lower level
	    if (exception instanceof IOException) {
		if (exception.getMessage() != null
		    && exception.getMessage().indexOf("Broken pipe") != -1) {
		    verbosity = 3;
		}
	    }
	    err.write(verbosity, "Exception in servlet " + servletName);
	    err.write(exception);
	}

	HttpRequest  request = (HttpRequest) state.getRequest();
	HttpResponse response = (HttpResponse) state.getResponse();

	// write the error page
	StringBuffer msg = new StringBuffer();

	msg.append("<P>The servlet named \"<b>");
	msg.append(escapeHtml(state.getTargetServlet()));
	msg.append("</b>\", at the requested URL\n");

	String url = escapeHtml(HttpUtils.getRequestURL(request).toString());

	msg.append("<blockquote>");
	msg.append("<a href=\"");
	msg.append(url);
	msg.append("\">\n");
	msg.append(url);
	msg.append("</a>");
	msg.append("</blockquote>\n");

	// stack trace for the error page
	StringWriter stringWriter = new StringWriter();
	// The trace is captured into a string so it can be escaped and embedded in the page; closing
	// the PrintWriter flushes it into the StringWriter.
	PrintWriter  printWriter = new PrintWriter(stringWriter);
	
	exception.printStackTrace(printWriter);
	printWriter.close();

	msg.append("reported this exception:");
	msg.append("<em><blockquote>\n");
	// Falls back to toString when the message is null, so the page still names the exception.
	msg.append(escapeHtml(exception.getMessage() != null ? exception.getMessage() : exception.toString()));
	msg.append(escapeHtml(stringWriter.toString()));
	msg.append("</blockquote></em>\n");
	msg.append("<P>The administrator of this web server");
	msg.append(" should resolve this problem.");

	response.setKeepAlive(false);
	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
			   msg.toString());
    }

    // escapes text for inclusion in the HTML error page
    private static String escapeHtml(String text) {
	// null passes through; appending it to a StringBuffer then writes "null". Example: "a<b"
	// becomes "a&lt;b".
	if (text == null) {
	    return null;
	}
	// Capacity starts at the input length and grows as entities replace single characters.
	StringBuffer escaped = new StringBuffer(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    // The URL is placed inside a double-quoted href attribute, so quotes must be escaped as
	    // well as angle brackets and ampersands.
	    switch (c) {
	    case '&': escaped.append("&amp;"); break;
	    case '<': escaped.append("&lt;"); break;
	    case '>': escaped.append("&gt;"); break;
	    case '"': escaped.append("&quot;"); break;
	    case '\'': escaped.append("&#39;"); break;
	    default: escaped.append(c);
	    }
	}
	return escaped.toString();
    }

}
