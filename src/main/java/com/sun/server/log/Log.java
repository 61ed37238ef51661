package com.sun.server.log;

import com.sun.server.util.ErrorMessages;
import com.sun.server.util.TypeUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Base class of the server's logs. A log writes text to an output
 * stream, has a level (0 turns it off), an option list taken from
 * the "log.<name>.options" setting and a flag for GMT time stamps.
 * Subclasses such as TraceLog and HttpLog decide how entries look.
 *
 * The class also holds the process wide error and event logs. Until
 * they are set, the error log is a TraceLog on System.err and the
 * event log is a NullTraceLog, so code that runs before the process
 * logs are configured can still log.
 */
public class Log {

    /**
     * The process error log, or null until set or first asked for.
     */
    private static TraceLog errorLog;

    /**
     * The process event log, or null until set or first asked for.
     */
    private static TraceLog eventLog;

    /**
     * The level the default error log writes at.
     */
    private static final int DEFAULT_LEVEL = 2;

    /**
     * Read once when the class loads, and every println ends its line with it.
     */
    private static final String lineSeparator =
	System.getProperty("line.separator", "\n");

    private OutputStream out;
    /**
     * New logs write at level 2 until setLevel changes it. Any level of 0 or below turns write
     * off.
     */
    private int level = DEFAULT_LEVEL;
    private boolean gmt = false;
    private String options[];

    /**
     * Constructs a log without an output stream. One must be set with
     * setOutputStream before anything is written.
     */
    public Log() {
    }

    /**
     * Constructs a log writing to the specified output stream.
     */
    public Log(OutputStream out) {
	setOutputStream(out);
    }

    /**
     * Returns the error log of the server process. Before one is set,
     * this is a TraceLog on System.err.
     */
    public static synchronized TraceLog getErrorLog() {
	// Synchronized on the class, so concurrent first calls create only one default error log.
	if (errorLog == null) {
	    errorLog = new TraceLog(System.err);
	    errorLog.setLevel(DEFAULT_LEVEL);
	}
	return errorLog;
    }

    /**
     * Sets the error log of the server process.
     */
    public static synchronized void setErrorLog(TraceLog log) {
	errorLog = log;
    }

    /**
     * Returns the event log of the server process. Before one is set,
     * this is a NullTraceLog that discards everything.
     */
    public static synchronized TraceLog getEventLog() {
	if (eventLog == null) {
	    // As with the error log, concurrent first calls create only one default event log.
	    eventLog = new NullTraceLog();
	}
	return eventLog;
    }

    /**
     * Sets the event log of the server process.
     */
    public static synchronized void setEventLog(TraceLog log) {
	eventLog = log;
    }

    /**
     * Sets the output stream; null means nothing is written. It is kept as
     * a PrintStream, which is what getOutputStream gives (stack traces are
     * printed to it).
     */
    public synchronized void setOutputStream(OutputStream out) {
	// A stream that is already a PrintStream is kept as given, so it is never wrapped twice.
	if (out != null && !(out instanceof PrintStream))
	    out = new PrintStream(out);
	this.out = out;
    }

    public OutputStream getOutputStream() {
	return out;
    }

    public int getLevel() {
	return level;
    }

    public void setLevel(int level) {
	this.level = level;
    }

    /**
     * Tells whether time stamps are written in GMT instead of local time.
     */
    public boolean useGMT() {
	return gmt;
    }

    public void useGMT(boolean gmt) {
	this.gmt = gmt;
    }

    /**
     * Sets the options from a list separated by spaces or commas, for
     * example "nodns". Null clears them.
     */
    public void setOptions(String optionString) {
	options = TypeUtil.stringToArray(optionString, " \t,");
    }

    /**
     * Returns the options, or null if none were set.
     */
    public String[] getOptions() {
	return options;
    }

    /**
     * Writes the message as one line if the level is above 0. Errors
     * while writing are reported and not passed on.
     */
    public void write(String message) {
	if (getLevel() > 0) {
	    try {
		println(message);
	    } catch (IOException ex) {
		ErrorMessages.error("Log.write()", ex);
	    }
	}
    }

    /**
     * Writes the text to the output stream, nothing if there is none.
     */
    public synchronized void print(String s) throws IOException {
	if (out != null) {
	    // getBytes uses the platform's default charset, so the bytes for non-ASCII text depend on
	    // it.
	    out.write(s.getBytes());
	}
    }

    /**
     * Writes the text and a line separator.
     */
    public synchronized void println(String s) throws IOException {
	// Text and separator go out in one write, under the lock, so another writer cannot split the
	// line.
	print(new StringBuffer(s).append(lineSeparator).toString());
    }

    /**
     * Flushes the output stream. Errors are reported, not thrown.
     */
    public synchronized void flush() {
	if (out != null) {
	    try {
		out.flush();
	    } catch (IOException ex) {
		ErrorMessages.error("Log.flush()", ex);
	    }
	}
    }

    /**
     * Flushes and closes the output stream. Errors are reported, not thrown.
     */
    public synchronized void close() {
	if (out != null) {
	    try {
		// Flushed first so buffered text reaches the stream before it closes. out stays set after
		// closing.
		out.flush();
		out.close();
	    } catch (IOException ex) {
		ErrorMessages.error("Log.close()", ex);
	    }
	}
    }
}
