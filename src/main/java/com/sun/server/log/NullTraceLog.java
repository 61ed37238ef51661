package com.sun.server.log;

/**
 * This TraceLog does nothing.
 */

public class NullTraceLog extends TraceLog {
    
    public NullTraceLog() {
	// Messages are still formatted, but every byte is discarded.
	super(new NullOutputStream());
    }
}
