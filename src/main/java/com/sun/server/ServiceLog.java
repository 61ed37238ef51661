/*
 * Builds and maintains one named service log from the properties that share the prefix "log." plus
 * the name. It creates a Log object from a configured class name, chooses an output stream from
 * the destination property (stdout, stderr, socket, plain file, rolling file, or an OutputStream
 * class named by that property), and attaches the stream to the log. The object registers as an
 * observer of the PropertyConfig. When an update carries any key with the prefix, it merges the
 * update and rebuilds the output while keeping the same Log instance. Required keys are read
 * through helpers that throw IOException when a key is absent, so an incomplete configuration
 * makes construction fail.
 */
package com.sun.server;

import com.sun.server.log.Log;
import com.sun.server.log.LogOutputStream;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

class ServiceLog implements Observer {

    private String      name;
    private String      serviceRoot;
    private ExProperties    props;
    private String      destination;
    private String      fileName;
    private String      host;
    private int     port;
    /**
     * Created once, on the first configuration, and reused by every reconfiguration; update also
     * locks on it.
     */
    private Log     log;
    private OutputStream    logOutput;
    /**
     * Prefix such as "log.access", from which setPropertyNames derives every other key name.
     */
    private String      logNameProp;
    /**
     * Prefix plus the destination value, e.g. "log.access.file"; destination-specific keys live
     * under it.
     */
    private String      logDestProp;
    private String      fileProp;
    private String      rolloverProp;
    private String      bufferProp;
    private String      hostProp;
    private String      portProp;
    private String      classProp;
    private String      levelProp;
    private String      optionsProp;
    private String      destProp;
    private String      flushProp;

    /**
     * The prefix is set before the properties are filtered by it. The log is configured before the
     * observer is registered, so update is not reached while log is still null.
     */
    ServiceLog(String name, PropertyConfig conf, String serviceRoot)
        throws IOException {
        this.name = name;
        this.logNameProp = new StringBuffer("log.").append(getName()).toString();
        this.props = conf.getMatchingProperties(logNameProp);
        this.serviceRoot = serviceRoot;
        configureLog(false);
        conf.addObserver(this);
    }

    String getName() {
        return this.name;
    }

    Log getLog() {
        return this.log;
    }

    /**
     * Only file-based destinations report a file name; getHost and getPort follow the same
     * pattern, giving null or -1 unless the destination is "socket".
     */
    String getFileName() {
        if (destination.equals("rolling_logfile") ||
            destination.equals("file")) {
            return this.fileName;
        } else {
            return null;
        }
    }

    String getHost() {
        if (destination.equals("socket")) {
            return this.host;
        } else {
            return null;
        }
    }

    int getPort() {
        if (destination.equals("socket")) {
            return this.port;
        } else {
            return -1;
        }
    }

    public void update(Observable o, Object arg) {
        synchronized(log) {
            ExProperties newProps = (ExProperties)arg;
            Enumeration e = newProps.propertyNames();
            boolean found = false;
            for (; e.hasMoreElements(); ) {
                String name = (String)e.nextElement();
                if (name.startsWith(logNameProp)) {
                    found = true;
                    break;
                }
            }
            // Updates with no key under this log's prefix are ignored.
            if (found) {
                props.merge(newProps);
                try {
                    // Pending output is flushed before configureLog replaces the stream; passing
                    // true keeps the existing Log instance.
                    log.flush();
                    configureLog(true);
                } catch (IOException ex) {
                    // Observer.update cannot throw a checked exception, so the failure is reported
                    // instead of propagated.
                    ErrorMessages.error("Cannot configure log from an administrative update", ex);
                }
            }
        }
    }

    void close() {
        log.flush();
        log.close();
    }

    /**
     * Host and port come from keys such as "log.access.socket.host" and "log.access.socket.port".
     * Log output is the connected socket's stream.
     */
    private void createSocketLog() throws IOException {
        try {
            this.host = getProperty(hostProp);
            this.port = getIntProperty(portProp);
            Socket sock = new Socket(host, port);
            logOutput = sock.getOutputStream(); 
        } catch (UnknownHostException ex) {
            throw new IOException("output hostname not found for log");
        }
    }

    private void createFileLog() throws IOException {
        fileName = getProperty(fileProp);
        fileName = resolveFile(fileName);
        // Parent directories are created first so that opening the FileOutputStream does not fail
        // on a missing directory; opening it this way truncates an existing file.
        File dir = new File(new File(fileName).getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        logOutput = new FileOutputStream(fileName);
    }

    private void createRollingLog() throws IOException {
        fileName = getProperty(fileProp);
        fileName = resolveFile(fileName);
        // Rollover, buffer and flush time are all required. A value of -1 counts as unset and
        // throws.
        int rollover = getIntProperty(rolloverProp);
        int bufferSize = getIntProperty(bufferProp);
        int flushTime = getIntProperty(flushProp);
        logOutput = new LogOutputStream(new File(fileName), rollover,
                                        bufferSize, flushTime);
    }

    /**
     * Any destination value other than the five known names is taken as the name of an
     * OutputStream class. The class is built through its no-argument constructor, and a class that
     * is not an OutputStream fails with a ClassCastException.
     */
    private void createUserSpecifiedLog() throws IOException {
        String className = getProperty(destProp);
        try {
            Class logClass = Class.forName(className);
            logOutput = (OutputStream) logClass.newInstance();
        } catch (ClassNotFoundException ex) {
            throw new IOException("Cannot find format class " + className);
        } catch (InstantiationException ex) {
            throw new IOException("Cannot instantiate format class " +
                                  className + ": " + ex.getMessage());
        } catch (IllegalAccessException ex) {
            throw new IOException("Access not allowed to format class " + className);
        }
    }

    private void createLogClass(String className) throws IOException {
        try {
            Class logClass = Class.forName(className);
            log = (Log) logClass.newInstance();

            // The time zone switches to GMT only for the exact value "GMT"; any other value, or
            // none, leaves the default.
            String logTime = props.getProperty("log.time", "local");
            if (logTime.equals("GMT")) {
                log.useGMT(true);
            }
        } catch (ClassNotFoundException ex) {
            throw new IOException("Cannot find log class " + className);
        } catch (InstantiationException ex) {
            throw new IOException("Cannot instantiate log class " +
                                  className + ": " + ex.getMessage());
        } catch (IllegalAccessException ex) {
            throw new IOException("Access not allowed to log class " + className);
        }
    }

    protected void configureLog(boolean reconfigure) throws IOException {
        // Re-derives the key names each time, since the destination, and with it every
        // destination-specific key, may have changed in an update.
        setPropertyNames();

        String className = getProperty(classProp);
        if (!reconfigure) {//at reconfiguration time keep the existing log instance
            createLogClass(className);
        }
        // A missing level reads as -1. Level 0 detaches the output stream and skips options and
        // destination entirely.
        int level = props.getProperty(levelProp, -1);
        log.setLevel(level);
        if (level == 0) {
            log.setOutputStream(null);
            return;
        }
        String options = props.getProperty(optionsProp);
        log.setOptions(options);

        if (destination.equals("stdout")) {
            logOutput = System.out;
        } else if (destination.equals("stderr")) {
            logOutput = System.err;
        } else if (destination.equals("socket")) {
            createSocketLog();
        } else if (destination.equals("file")) {
            createFileLog();
        } else if (destination.equals("rolling_logfile")) {
            createRollingLog();
        } else {
            createUserSpecifiedLog();
        }
        log.setOutputStream(logOutput);
    }

    /**
     * A relative name is placed under serviceRoot: "logs/access" with root "/srv" becomes
     * "/srv/logs/access" on Unix. Absolute paths are kept as given.
     */
    private String resolveFile(String fileName) throws IOException {
        //Use the File separator rather than '/'.
        fileName = fileName.replace('/', File.separatorChar);
        File file = new File(fileName);
        if (!file.isAbsolute())
            file = new File(serviceRoot, file.getPath());
        fileName = file.getPath();
        return fileName;
    }

    private void debug(String s) {
    }

    private void setPropertyNames() throws IOException {
        classProp = this.logNameProp + ".formatclass";
        levelProp = this.logNameProp + ".level";
        optionsProp = this.logNameProp + ".options";
        destProp = this.logNameProp + ".destination";
        // Throws if the destination key is missing, so every log must name a destination, even if
        // its level is later 0.
        this.destination = getProperty(destProp);
        this.logDestProp = this.logNameProp + "." + destination;
        flushProp = this.logDestProp + ".flushtime";

        fileProp = this.logDestProp + ".filename";

        rolloverProp = this.logDestProp + ".rollover";
        bufferProp = this.logDestProp + ".buffer";

        hostProp = this.logDestProp + ".host";
        portProp = this.logDestProp + ".port";
    }

    /**
     * Turns a missing key into an IOException naming the key.
     */
    private String getProperty(String key) throws IOException {
        String val = props.getProperty(key);
        if (val == null) {
            throw new IOException(key + " not set");
        }
        return val;
    }

    private int getIntProperty(String key) throws IOException {
        // -1 doubles as the not-set marker, so a configured value of -1 is also rejected.
        int val = props.getProperty(key, -1);
        if (val == -1) {
            throw new IOException(key + " not set");
        }
        return val;
    }
}
