package com.sun.server.http.admin;

import com.sun.server.util.StateConstants;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores the state of a server.
 */
class ServerState {

    private String serverName;
    private Process child;
    private int state;

    // A hashtable to store the server state objects
    private static Hashtable states = new Hashtable();

    ServerState(String serverName, Process child, int state) {
        this.serverName = serverName;
        this.child = child;
        this.state = state;
    }

    /**
     * Retrieves the name of the server.
     */
    String getServerName() {
        return this.serverName;
    }

    /**
     * Retrieves the process controlling this server.
     * @return the child process (may be null).
     */
    Process getChild() {
        return this.child;
    }

    /**
     * Sets the child process.
     * @param the child Process associated with the server.
     */
    void setChild(Process p) {
        child = p;
    }

    /**
     * Retrieves the service state.
     * @return the state constant
     */
    int getState() {
        return this.state;
    }

    /**
     * Sets the service state
     * @param state the state constant
     */
    void setState(int state) {
        this.state = state;
    }

    /**
     * Gets the specified serverState from the hashtable of states.
     * @serverName the name of the server.
     */
    static ServerState get(String serverName) {
        return (ServerState)ServerState.states.get(serverName);
    }

    /**
     * Puts a new serverState for the server in the hashtable, replacing
     * any existing one.
     * @param serverName a string representing the server.
     * @param child the Process associated with the server.
     * @param the service state of the server.
     */
    static void put(String serverName, Process child, int state) {
        ServerState server = new ServerState(serverName, child, state);
        ServerState.states.put(serverName, server);
    }

    /**
     * Gets the service names of the keys in the hashtable
     * @return an enumeration of the server names.
     */
    static Enumeration getServerNames() {
        return ServerState.states.keys();
    }

    /**
     * Gets the number of services in the hashtable
     * @return the size of the hashtable
     */
    static int size() {
        return ServerState.states.size();
    }

    static int getState(String serverName) {
        // Get the server's state from the hashtable if it is there
        ServerState server = ServerState.get(serverName);
        if (server == null) {
            // An unknown server is registered as stopped and with no process. Later calls then find
            // the entry.
            ServerState.put(serverName, null, StateConstants.STATE_STOPPED);
            return StateConstants.STATE_STOPPED;
        } else {
            return server.getState();
        }
    }

    static void setState(String serverName, int state) {
        // Get the server's state from the hashtable if it is there
        ServerState server = ServerState.get(serverName);
        if (server == null) {
            ServerState.put(serverName, null, state);
        } else {
            server.setState(state);
        }
    }

    static Process getChild(String serverName) {
        // Get the server's state from the hashtable if it is there
        ServerState server = ServerState.get(serverName);
        if (server == null) {
            return null;
        } else {
            return server.getChild();
        }
    }

    static void setChild(String serverName, Process p) {
        // Get the server's state from the hashtable if it is there
        ServerState server = ServerState.get(serverName);
        if (server == null) {
            // A server first seen through setChild is registered with the unknown state.
            ServerState.put(serverName, p, StateConstants.STATE_UNKNOWN);
        } else {
            server.setChild(p);
        }
    }

    static int getActiveCount() {
        int active = 0;
        for(Enumeration e = ServerState.states.elements(); e.hasMoreElements(); ) {
            // increment if it is running
            Process p = ((ServerState)e.nextElement()).getChild();
            if (ServerState.isProcessRunning(p)) {
                active++;
            }
        }
        return active;
    }

    /**
     * Process has no "is alive" call here. exitValue() throws IllegalThreadStateException while
     * the process is still running, so a null or exited process counts as not running.
     */
    static boolean isProcessRunning(Process p) {
        if (p == null) {
            return false;
        }

        // Check to see if the process has died...
        try {
            p.exitValue();
            return false;
        }
        catch (IllegalThreadStateException e) {
            return true;
        }
    }
}
