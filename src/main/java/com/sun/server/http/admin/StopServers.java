/*
 * Runnable that stops a ServerAdmin's child servers for the requested state, then has it stop or
 * restart this server, so both steps leave the request thread and run in that order.
 */
package com.sun.server.http.admin;

import com.sun.server.http.AdminServlet;
import com.sun.server.util.StateConstants;

import javax.servlet.ServletOutputStream;

/**
 * Stops the child servers and then changes the server state.
 **/

class StopServers implements Runnable {

    private ServerAdmin serverAdmin;
    private AdminServlet adminServlet;
    private ServletOutputStream out;
    private int newState;

    StopServers(ServerAdmin sadmin, AdminServlet adminServlet, ServletOutputStream o, int n) {
	serverAdmin = sadmin;
	this.adminServlet = adminServlet;
	out = o;
	newState = n;
    }

    public void run() {

	serverAdmin.stopChildren(adminServlet, newState);
	int nextAction = ChangeState.STOP_SERVER;
	// Only the restarting state selects RESTART_SERVER; any other value stops the server.
	if (newState == StateConstants.STATE_RESTARTING) {
	    nextAction = ChangeState.RESTART_SERVER;
	}
	serverAdmin.changeState(adminServlet, out, nextAction);
    }
}
