package com.sun.server.log;

import com.sun.server.util.ErrorMessages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * Traces events in an application. Traces are like logs, except there are
 * different levels of events you can trace (depending on how much information
 * you want to receive).
 * 
 * Trace levels are arbitrary. 0 is recommended as a trace level for events
 * you always wish to be logged. 1 and 2 are the recommended levels for 
 * fairly important events. Anything above 3 is considered more a as 
 * debugging option than a useful running trace.
 * 
 * The level of tracing is set by setLevel().
 * 
 * NOTE: The TraceLog class overrides write(String). It is equivalent
 * to write(2, String). 
 */

public class TraceLog extends Log
{
    private Date date = new Date();

    /**
     * Created on the first exception trace and cleared when the output stream changes.
     */
    private PrintStream printStream;

    /**
     * Constructs a trace log without an output stream.
     */
    public TraceLog() {
    }

    /**
     * Constructs a TraceLog with the specified OutputStream.
     */
    public TraceLog(OutputStream out) {
	super(out);
    }

    /**
     * Sets the output stream.
     * @param out the output stream
     */
    public void setOutputStream(OutputStream out) {
	super.setOutputStream(out);
	// Cleared so the next exception trace wraps the new stream, not the replaced one.
	printStream = null;
    }

    /**
     * Logs a message to the log with the recommended level 2. 
     * @param message the text to log
     * @see #setLevel
     */
    public void write(String message) {
	write(2, message);
    }

    /**
     * Logs a message to the log with the specified level. Messages 
     * with higher trace levels than set will not be logged.
     * @param level The level of the message or exception.
     * @param message The message to log.
     * @see #setLevel
     */
    public synchronized void write(int level, String message) {
	// A message at level 3 is printed only when the set level is 3 or more.
	if (getLevel() >= level) {
	    // One Date is reused under the lock, which also keeps concurrent messages from
	    // interleaving.
	    date.setTime(System.currentTimeMillis());
	    try {
		print("[");
		print(useGMT() ? date.toGMTString() : date.toString());
		print("] ");
		println(message);
	    } catch (IOException ex) {
		// Output failures are reported here and never reach the caller.
		ErrorMessages.error("TraceLog.write()", ex);
	    }
	}
    }

    /**
     * Traces an exception at the trace level of 2. Levels lower than 2
     * will not be traced.
     * @param e The exception to trace.
     * @see #setLevel
     */
    public void write(Throwable e) {
	write(2, e);
    }

    /**
     * Traces an exception at the specified trace level. Exceptions with
     * higher trace levels than set will not be traced.
     * @param level The level of the message or exception.
     * @param e The exception to trace.
     * @see #setLevel
     */
    public synchronized void write(int level, Throwable e) {
	if (getLevel() >= level) {
	    // Re-enters the same lock, which Java allows. The exception line gets a timestamp, but the
	    // stack trace lines do not.
	    write(level, e.toString());
	    if (printStream == null) {
		printStream = new PrintStream(getOutputStream());
	    }
	    e.printStackTrace(printStream);
	}
    }
}
