/*
 * Watches one started server process on its own thread. run starts one ServerConsole thread each
 * for the process's error and output streams, then blocks until the process exits. It then calls
 * notifyServerStopped on the ServerAdmin, and after that stops both console threads.
 */
package com.sun.server.http.admin;

import com.sun.server.http.AdminServlet;

/**
 * associated the streams with the appropriate server console
 * threads
 */
class ServerWatcher implements Runnable {

    private AdminServlet adminServlet;
    private String serverName;
    private Process process;
    private Thread stdoutThread;
    private Thread stderrThread;
    private ServerAdmin serverAdmin;

    ServerWatcher(AdminServlet adminServlet, String serverName, Process process, ServerAdmin serverAdmin) {
        this.serverName = serverName;
        this.process = process;
        this.adminServlet = adminServlet;
        this.serverAdmin = serverAdmin;
    }

    // Echo the process output and report when the process exits
    public void run() {
        try {
            stderrThread = new Thread(new ServerConsole(serverName, process, process.getErrorStream()));
            stdoutThread = new Thread(new ServerConsole(serverName, process, process.getInputStream()));
            stderrThread.start();
            stdoutThread.start();
            // If this wait is interrupted, the catch below skips notifyServerStopped and leaves
            // both console threads running.
            process.waitFor();
            serverAdmin.notifyServerStopped(adminServlet, serverName, process);
            stderrThread.stop();
            stdoutThread.stop();
        }
        catch (InterruptedException e) {
            // just fall through
        }
    }
}
