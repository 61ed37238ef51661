/*
 * Prints the session value named by the variable attribute without ever creating a session. When
 * there is no session or no value, it prints the default attribute, or a fixed message if that is
 * missing. With no variable attribute it logs an error and prints the errmsg option or a fixed
 * message.
 */
package com.sun.server.http.ssi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Get info on session. &lt;!--#session variable=request_id--&gt;
 */
public class SessionCommand extends Command {

    public void service(ExecOptions op, HttpServletRequest req, HttpServletResponse res) throws IOException {
	 HttpSession session = req.getSession(false); // do not create
	 String value = null, variable = (String)attrs.get("variable");

	 if (variable == null) {
	     errlog("no \"variable\" attribute defined in session command.");
	     value = op.getOption("errmsg");
	     if (value == null)
		 value = "Error in session command (no variable attribute)";
	     res.getWriter().print(value);
	     return;
	 }

	 // session not available !

	 if (session == null) {
	     if ((value = (String)attrs.get("default")) == null)
		 value = "No default session value provided";
	 }

	 // session value 

	 else {
	     Object result = session.getValue(variable);
	     if (result == null) {
		 if ((value = (String)attrs.get("default")) == null) 
		     value = "No default session value provided";
	     }
	     else
		 value = result.toString();
	 }

	 res.getWriter().print(value);
    }
}
