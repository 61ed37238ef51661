package com.sun.server.webserver;

import com.sun.server.log.http.HttpLog;

import java.io.IOException;
import java.io.OutputStream;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

/** 
  * A log for the *agent_log file. This log is useful for 
  * determining which web clients the server has served and
  * which versions of clients are accessing the server. 
  * Agent logs are especially useful for sites where web client
  * incompatibilities cause problems.
  *
  * The format of the output is as follows:
  *
  * (user-agent)
  *
  * A user agent is the application the client uses to make the
  * request for the document.
  */

public class AgentLog extends HttpLog {
 
	public AgentLog() {
		super();
	}

	public AgentLog(OutputStream out) {
		super(out);
	}

	/** 
	 * This function is mainly called by the server when a 
	 * request needs to be written to the log. 
	 *
	 */
	public void write(HttpRequest req, HttpResponse res) {
		// A level of zero or below turns this log off and nothing is written.
		if (getLevel() > 0) {
            		// Writes go one at a time through this instance, so lines from concurrent
            		// requests are not interleaved.
            		synchronized (this) {
	                	try {
                    			String line = req.getHeader("User-Agent");
					// A request without a User-Agent header writes no line, not an empty one.
					if (line == null)
						return;
                    			println(line);
                    		}
				catch (IOException e) {
                    		       	System.err.println("AgentLog.write() : "+e);
				} 
			}
		}
	}
}
