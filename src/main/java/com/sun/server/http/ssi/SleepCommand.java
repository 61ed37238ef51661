/*
 * Pauses output for the milliseconds given in the ms attribute.
 */
package com.sun.server.http.ssi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sleep command : &lt;!--#sleep ms=200--&gt;
 */
public class SleepCommand extends Command {

    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
	// Flushes first so that output written so far reaches the client before the pause.
	res.getWriter().flush();

	String ms = (String)attrs.get("ms");
	if (ms != null) 
	    try {
		Thread.currentThread().sleep(Long.parseLong(ms));
	    }
	    catch (Exception e) {
	    }
    }
}
