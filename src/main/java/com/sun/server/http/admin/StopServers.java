package com.sun.server.http.admin;

import com.sun.server.http.AdminServlet;

import javax.servlet.ServletOutputStream;

/**
 * Stops the child servers and then changes the server state.
 **/

class StopServers implements Runnable {

    private ServerAdmin serverAdmin;
    private AdminServlet adminServlet;
    private ServletOutputStream out;
    private int newState;

    StopServers(ServerAdmin sadmin, AdminServlet ader, ServletOutputStream o, int n) {
	serverAdmin = sadmin;
	adminServlet = ader;
	out = o;
	newState = n;
    }

    public void run() {

	serverAdmin.stopChildren(adminServlet, newState);
	int nextState = 0;
	if (newState == 4) {
	    nextState = 2;
	}
	serverAdmin.changeState(adminServlet, out, nextState);
    }
}
