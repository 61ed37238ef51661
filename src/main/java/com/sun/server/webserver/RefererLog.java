package com.sun.server.webserver;

import com.sun.server.log.http.HttpLog;

import java.io.IOException;
import java.io.OutputStream;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

/**
 * Subclass of HttpLog for Logging referer
 *
 * @see         com.sun.server.log.http.HttpLog
 */
public class RefererLog extends HttpLog {

    /** Default constructor. */
    public RefererLog() {
        super();
    }

    /** Constructs an RefererLog writing to the specified output stream. */
    public RefererLog(OutputStream os) {
        super(os);
    }

    /**
     * Writes the referer and the requested URI, without its query string,
     * as "referer -> uri" when the log level is above zero.
     * @param request The request from the client
     * @param response The response sent to client
     */
    public void write(HttpRequest request, HttpResponse response) {

        // The level is checked before taking the lock; at level 0 or below nothing is written.
        if (getLevel() > 0)
            synchronized(this) {
	try {
            String from = request.getHeader("Referer");
            String to = request.getRequestURI();
            // The query string is dropped, e.g. "/a/b?x=1" is logged as "/a/b".
            int index = to.indexOf("?");
            if (index != -1)
              to = to.substring(0,index);

            // Requests without a Referer header write nothing.
            if (from == null || to == null)
              return;

            println(from + " -> " + to);
	} catch (IOException e) {
	    // Write failures are reported on stderr and never reach the caller.
	    System.err.println("RefererLog.write() : " + e);
	}
      }
    }
}
