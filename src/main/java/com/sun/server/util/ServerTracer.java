package com.sun.server.util;

import com.sun.server.log.Log;
import com.sun.server.log.NullTraceLog;
import com.sun.server.log.TraceLog;

/**
 * This Class extends the Tracer class in order to add tracing
 * to the event log.
 *
 * Note: We need to watch out for a NullPointerException in
 * the case where 
 *
 * 1) no event log was specified (e.g. -eventlog option not found) or
 * 2) no event logging is initialized (e.g. Log class is not initialized) or
 * 3) an error occurred in trying to open the event log file
 */

public class ServerTracer extends Tracer {

    /**
     * Shared by all tracers and fetched lazily, since the event log may not exist yet.
     */
    private static TraceLog eventLog;
    private Class tmClass = TracerManager.class;


/* ---------------------------- Constructor ------------------------------ */
    public ServerTracer(String traceclass) {
	super(traceclass);
    }
/* --------------------------- Public Methods ---------------------------- */

    /**
     * This method writes the error message to the display
     * and adds a entry in the eventlog.
     * @param err_msg a description of the kind of error that occurred
     * @param e Exception containing information about the error that occurred
     */
    public void trace (String err_msg, Exception e) {
	if (isTracing()) {
	    super.trace(err_msg, e);
	    traceToLog(err_msg, e);
	}
    }
/* --------------------------- Private Methods --------------------------- */
    
    /* Add an entry to the eventlog */
    private void traceToLog(String err_msg, Exception e) {
	if ((eventLog == null) || 
	    (eventLog instanceof NullTraceLog )) {
	    eventLog = Log.getEventLog();
	}
	String error_text = ErrorFormatter.formatMessage(null, getName(), err_msg);
	
	// Written at level 3, with the exception as its own entry and flushed each time.
	eventLog.write(3, error_text);
	if (e != null)
	    eventLog.write(3, e);
	
	eventLog.flush();
    }
}
