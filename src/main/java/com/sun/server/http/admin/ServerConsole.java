package com.sun.server.http.admin;

import com.sun.server.util.ErrorMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads information from stdout and stderr
 */
class ServerConsole implements Runnable {

    private BufferedReader stream;
    private String serverName;
    private boolean printToConsole = true;
    private Process process;

    ServerConsole(String name, Process process, InputStream in) {
        serverName = name;
        this.process = process;
        stream = new BufferedReader(new InputStreamReader(in));
    }

    boolean isPrintingToConsole() {
        return printToConsole;
    }

    void setPrintingToConsole(boolean flag) {
        printToConsole = flag;
    }

    // Pull from the streams if there are any
    public void run() {
        try {
            String line = null;
            // Lines are still read while printing is off, so the child process does not block on a
            // full pipe.
            while ((line = stream.readLine()) != null) {
                // Print the line with the server's name
                printToConsole(line);
            }
        } catch (IOException e) {
            ErrorMessages.warning("Server " + serverName +
                                  " IO error: " + e.getMessage());
            return;
        }
    }

    // Print a string to the console if we should
    private void printToConsole(String s) {
        if (printToConsole) {
            System.err.println(serverName + ": " + s);
        }
    }
}
