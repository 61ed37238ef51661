package com.sun.server.http.admin;

import com.sun.server.admin.toolkit.AdminResponse;
import com.sun.server.admin.toolkit.ServletClient;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.Tracer;
import com.sun.server.util.TracerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The command line interface to JavaServer administration.
 */
public class CommandLine {
    /**
     * Tracing is switched on in main from the admin.trace or server.verbose system properties, so
     * this tracer prints nothing until then.
     */
    private static Tracer tracer = new Tracer("CommandLine");

    /**
     * Stays null unless a session key is given; log() writes only while this is open.
     */
    private static FileWriter log = null;
    private static String lineSep =
        System.getProperty("line.separator");

    /**
     * Read the userid and password (if any) from the command line,
     * look up the port number (if any) of the server to which to
     * connect, forward the request to that server, and report
     * the text the server returns.
     */
    public static void main(String argv[]) {
        ErrorMessages.setMessagePrefix("jsadmin");

        // Commandline trace support
        String traceString = System.getProperty("admin.trace");
        // server.verbose overrides admin.trace and traces only this class.
        if (System.getProperty("server.verbose") != null) {
            traceString = "CommandLine";
        }
        if (traceString != null) {
            // Tracer names in admin.trace may be separated by commas or spaces; commas become
            // spaces before the list is handed on.
            TracerManager.setTracing(traceString.replace(',', ' '), true);
        }

        // Parse the arguments.
        ExProperties argMap = new ExProperties();
        ExProperties parmMap = new ExProperties();

        // Defaults must be set before parsing, because extractArgs accepts only switches already
        // present as keys in argMap.
        setDefaults(argMap, parmMap);
        extractArgs(argv, argMap, parmMap);

        // usage() exits, so nothing after this runs when -help is given.
        if (argMap.getProperty("-help", false)) {
            usage(true);
        }

        // Get all the parameters
        String username = argMap.getProperty("-username");
        String password = argMap.getProperty("-password");
        String host = argMap.getProperty("-host");
        String server = parmMap.getProperty("server");
        String service = parmMap.getProperty("service");
        String call = argMap.getProperty("-call");
        String sessionKey = argMap.getProperty("-sk");

        // A session key means the caller is another process rather than a person, so the run is
        // also written to the jsadmin log.
        if (sessionKey.length() > 0) {
            log = openLog();
        }

        // Turn -stop into server.stop
        if (argMap.getProperty("-stop", false)) {
            // -stop overrides any class.method and server given on the command line.
            call = "server.stop";
            server = "adminserver";
        }
        // with a session key, the admin server can only be stopped on localhost
        boolean stopCall = call.equals("server.stop") &&
            server.equals("adminserver");
        // A session key proves only a local login, so stopping the admin server with one is
        // refused for any host other than localhost.
        if (sessionKey.length() > 0 && stopCall && !host.equals("localhost")) {
            fatalError("You must log in to " + host +
                       " to execute this command.");
        }

        String className = null;
        String methodName = null;
        String[] stringArray = null;

        // parse methodName
        stringArray = parseCall(call);

        // parseCall returns null only for an empty call; usage(false) exits, so className and
        // methodName are never null afterwards.
        if (stringArray != null) {
            className = stringArray[0];
            methodName = stringArray[1];
        } else {
            error("You must provide the class and method to call.");
            usage(false);
        }

        // put out a prompt for the password, if the password is not
        // explicitly supplied.
        int promptCount = 0;
        // An empty password is treated as "not given"; an explicitly empty password cannot be
        // passed this way.
        if (password.length() == 0 && sessionKey.length() == 0) {
            String passwordFileName = argMap.getProperty("-passwordfile");
            BufferedReader in = getPasswordFile(passwordFileName);
            // A named file that cannot be read is fatal, and the user is not prompted instead.
            if (passwordFileName.length() > 0 && in == null) {
                fatalError("Cannot read password file named " +
                                        passwordFileName);
            } else {
                // Without a password file the password is prompted for
                if (in == null) {
                    // Only a prompted password earns retries. A password taken from a file keeps
                    // promptCount at 0, which gives exactly one try.
                    ++promptCount;
                }
            }
            // When in is null, readPassword reads the password from stdin. If stdin is at end of
            // input it returns null.
            password = readPassword(in);
        }

        // Traced only after the password is read; the password itself is never traced.
        trace("username " + username + ", host " + host + ", server " +
              server + ", class " + className + ", method " + methodName +
              ", args " + parmMap);

        // Now make the call.
        AdminResponse reply = null;
        int port = 0;
        URL destinationURL = null;
        try {
            // Connect to the server
            if (className.equals("server") && methodName.equals("start")) {
                // Use adminserver service to start a different server
                port = ServerAdmin.getAdminPort("adminserver");
            } else {
                // A server.start call goes to the admin server, because the target server is not
                // yet running to answer it.
                port = ServerAdmin.getAdminPort(server);
            }
            // Unable to find server so fail
            if (port == 0) {
                // fatalError exits, so port is nonzero when the URL is built.
                fatalError("Cannot find server " + server + ".");
            }

            destinationURL = new URL("http://" + host + ":" + port +
                                     "/servlet/admin");
            trace("Call URL " + destinationURL);

            // Create a client with the given URL and sent the
            // username/password and the client builds a
            // authorization header.
            ServletClient.setAuthorization(username, password);
            ServletClient client = new ServletClient(destinationURL, null);
            // This runs before any message is sent, so the authorization header can be built from
            // the server's nonce.
            client.getNonce(false);

            // Strip away parameters related to tag
            parmMap.remove("class");
            // These keys describe the call itself and must not reach the server as command
            // arguments. server is added back after login.
            parmMap.remove("method");
            parmMap.remove("server");
            parmMap.remove("service");
            parmMap.remove("Authorization");

            // Determine how to login the user
            if (sessionKey.length() == 0) {
                // Login in with username + password
                reply = client.sendMessage("", "testLogin",
                        "", null);
            } else {
                // Validate sessionKey
                reply = client.sendMessage("", "testSession",
                        sessionKey, null);
                // After a session key is accepted, the stored admin password is loaded and a
                // normal login is done with it.
                if (reply.success) {
                    // Get the readFromDisk password that is stored on this
                    // server
                    ServerAdmin.findAdminPassword(null);
                    // Login in with username + password
                    reply = client.sendMessage("", "testLogin",
                        "", null);
                } else {
                    // Rejects the key outright; there are no retries on this path.
                    fatalError("Incorrect session key provided.");
                }
            }

            // Using stored password (non-auth) can only do one try
            // otherwise 3 tries
            while (!reply.success && promptCount > 0 && promptCount < 3) {
                // This runs at most twice (promptCount 1 and 2), so the user gets three password
                // attempts in all.
                error("Cannot authenticate with this username and password.");
                promptCount++;

                ServletClient.setAuthorization(username, readPassword(null));
                reply = client.sendMessage("", "testLogin",
                                        "", null);
            }
            if (!reply.success) {
                fatalError("Cannot authenticate " +
                    "with this username and password.");
            }

            // Send the server service as an arg
            parmMap.put("server", server);

            // Perform the requested call.
            reply = client.sendMessage(service, className, methodName, parmMap);

            // Report the outcome
            if (!reply.success) {
                // Strip the "Internal problem: " prefix from the server's
                // message and make sure it ends with a period.
                String message = reply.getStatusMsg();
                // The server prefixes internal failures with this text. It is removed so that only
                // the server's reason is shown.
                String prefix = "Internal problem: ";
                if (message.startsWith(prefix)) {
                    message = message.substring(prefix.length());
                }
                if (!message.endsWith(".")) {
                    message += ".";
                }
                error(message);
            } else {
                String outText = reply.toString("\n");
                // A reply of one character or less counts as no output. A confirmation line is
                // printed instead, through the error stream.
                if (outText.length() > 1) {
                    System.out.println(outText);
                } else {
                    String quotedCall =
                        ServletClient.getCommandString(call, parmMap);
                    error(quotedCall + " succeeded");
                }
            }
        } catch (MalformedURLException ex) {
            // Raised when host makes the URL text invalid, for example a host containing illegal
            // characters.
            fatalError("Cannot create a valid URL.");
        } catch (IOException ex) {
            fatalError("Cannot send to " + destinationURL + ": " +
                ex.getMessage());
        }
        // Exit status is 0 even when the remote call reported failure; only fatal errors and usage
        // exit with 1.
        System.exit(0);
    }

    /**
     * Get the password from the given reader, or from stdin if it is null.
     */
    private static String readPassword(BufferedReader in) {
        String line = null;
        if (in == null) {
            // The password is read as plain text, so it is echoed on the terminal.
            System.out.print("Password: ");
            in = new BufferedReader(new InputStreamReader(System.in));
        }
        try {
            line = in.readLine();
        } catch (IOException e) {
            fatalError("Cannot read password: " + e.getMessage());
        }
        return line;
    }

    /**
     * Tell the user how to use the product.
     */
    private static void usage(boolean long_form) {
        // Always exits with status 1, even for -help, so callers cannot tell a help request from a
        // misuse.
        System.err.println(
"Usage: jsadmin username[/password] [-stop] [-help] [-verbose]\n" +
"       [-passwordfile < file>] [-host <host>]\n" +
"       [<class.method>] [<arg>=<value>]...");
        if (long_form) {
            System.err.println(
"\n" +
"Arguments:\n" +
"  -stop         Stop all JavaServer processes\n" +
"  -passwordfile Specify a file to read the password from\n" +
"  -host         Host to administer\n" +
"  class.method  JavaServer administration command to call\n" +
"  arg=value     Arguments to the command\n" +
"\n" +
"Examples:\n" +
"  jsadmin admin/admin -stop\n" +
"  jsadmin admin/admin service.listStates server=javaserver\n" +
"  jsadmin admin/admin properties.get server=javaserver \\\n" +
"     service=webpageservice properties=endpoint.main.port\n" +
"\n" +
"The default file for the administration password is\n" +
"<server_root>/admin/adminpass.txt.");
        }
        System.exit(1);
    }

    /**
     * Set up defaults for the parameters provided at the command line.
     */
    private static void setDefaults(ExProperties argMap,
                                    ExProperties parmMap) {
        argMap.setProperty("-help", false);
        argMap.setProperty("-stop", false);
        // setProperty_2 stores strings; setProperty above stores booleans read back with
        // getProperty(name, false).
        argMap.setProperty_2("-host", "localhost");
        argMap.setProperty_2("-passwordfile", "");
        argMap.setProperty_2("-username", "admin");
        argMap.setProperty_2("-password", "");
        argMap.setProperty_2("-call", "");
        argMap.setProperty_2("-sk", "");

        // The admin server is the target when no server=... parameter is given.
        parmMap.setProperty_2("server", "adminserver");
    }

    /**
     * Decompose the command line into switches and parameters of the
     * command. Switches begin with "-"; a leading argument without "-"
     * or "." is taken as username[/password].
     * <br><pre>
     *   jsadmin admin/admin -stop
     * </pre><p>
     *
     * @param argv the command line arguments
     * @param argMap receives the switches
     * @param parmMap receives the arg=value parameters
     */
    private static void extractArgs(String[] argv, ExProperties argMap,
                                    ExProperties parmMap) {
        String name, value;
        String arg = null;
        int ix = -1;
        int i = 0;

        if (argv.length > 0) {
            // The credential argument is recognised only in first position and only without a dot,
            // so "admin/admin" works but a class.method there is read as the call.
            if (!argv[0].startsWith("-") && argv[0].indexOf(".") == -1) {
                tracer.trace("argv[0] = " + argv[0]);
                arg = argv[0];
                String user, pass = "";
                user = arg;
                // The text is split at the first slash. "admin" alone gives an empty password,
                // which later causes a prompt.
                if ((ix = arg.indexOf((int)'/')) != -1) {
                    user = arg.substring(0, ix);
                    pass = arg.substring(ix + 1);
                }
                argMap.setProperty_2("-username", user);
                argMap.setProperty_2("-password", pass);
                i++;
            }
        }

        while (i < argv.length) {
            arg = argv[i];
            tracer.trace("argv[" + i + "] = " + arg);
            if (arg.startsWith("-")) {
                // Only switches seeded in setDefaults are accepted; any other dash argument ends
                // the run through usage.
                if (argMap.containsKey(arg)) {
                    if (arg.equals("-help")) {
                        argMap.setProperty_2(arg, "true");
                    } else if (arg.equals("-stop")) {
                        argMap.setProperty_2(arg, "true");
                    } else {
                        // Every known switch except -help and -stop takes the next argument as its
                        // value, so "-host -stop" sets the host to "-stop".
                        if (++i >= argv.length) {
                            System.err.println("Missing argument for " +
                                               arg + ".");
                            usage(false);
                        }
                        tracer.trace("argv[" + i + "] = " + argv[i]);
                        argMap.setProperty_2(arg, argv[i]);
                    }
                } else {
                    System.err.println("Cannot process switch " + arg + ".");
                    usage(false);
                }
            } else if ((ix = arg.indexOf("=")) != -1) {
                name = arg.substring(0, ix);
                // arg and argv[i] are the same string here; the text is split at the first '=', so
                // values may contain '='.
                value = argv[i].substring(ix + 1);
                if (name != null && value != null) {
                    parmMap.setProperty_2(name, value);
                }
            } else if (arg.indexOf(".") != -1) {
                // A later class.method replaces an earlier one; only the last is kept.
                argMap.setProperty_2("-call", arg);
            } else {
                System.err.println("Cannot process argument " + arg + ".");
                usage(false);
            }
            i++;
        }
        return;
    }

    /**
     * Given full method name of class and method, parse
     * the class and method as the elements of an array
     *
     * @param call class and method name
     * @return An array containing first the class name
     * then the method name, or null if call is empty
     */
    private static String[] parseCall(String call) {
        String[] stringArray = null;

        if (call.length() > 0) {
            stringArray = new String[2];
            // The split is at the last dot, so "a.b.c" gives class "a.b" and method "c". A call
            // without a dot gives an empty method.
            int ix = call.lastIndexOf(".");
            if (ix == -1) {
                stringArray[0] = call;
                stringArray[1] = "";
            } else {
                stringArray[0] = call.substring(0, ix);
                stringArray[1] = call.substring(ix + 1);
            }
        }
        return stringArray;
    } // end of parseCall


    /**
     * Open the named password file for reading.
     *
     * @param inputFileName name of the file containing the password
     * @return BufferedReader of the file, or null if it cannot be read
     */
    private static BufferedReader getPasswordFile(
                                    String inputFileName) {
        BufferedReader in = null;

        if (inputFileName != null && inputFileName.length() > 0) {
            try {
                File file = new File(inputFileName);
                // An unreadable or missing file yields null, which the caller treats as a fatal
                // error.
                if (file.canRead()) {
                    in = new BufferedReader(new FileReader(file));
                }
            } catch (IOException ioe) {
                in = null;
            }
        }
        return in;
    }

    /**
     * Open the log file for the command line jsadmin
     */
    private static FileWriter openLog() {
        FileWriter log = null;
        try {

            // Opened in append mode. If server.root is unset, the path begins with "null".
            log = new FileWriter(
                                   System.getProperty("server.root") +
                                   File.separatorChar + "logs" +
                                   File.separatorChar + "adminserver" +
                                   File.separatorChar + "jsadmin_log", true);
        } catch (IOException e) {
            log = null;
        }
        return log;
    }

    /**
     * Print trace and log
     */
    private static void trace(String msg) {
        tracer.trace(msg);
        log(msg);
    }

    /**
     * Print error and log
     */
    private static void error(String msg) {
        ErrorMessages.message(msg);
        log(msg);
    }

    /**
     * Print error and exit
     */
    private static void fatalError(String msg) {
        error(msg);
        System.exit(1);
    }

    /**
     * Write a line to the jsadmin log, if it is open
     */
    private static void log (String msg) {
        if (log != null) {
            try {
                // Write failures are ignored, so logging can never stop the command.
                log.write(msg + lineSep);
                log.flush();
            } catch (IOException e) {
            }
        }
    }
}
