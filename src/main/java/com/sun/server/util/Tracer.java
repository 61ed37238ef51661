package com.sun.server.util;

import java.util.Observable;

/**
 * Simple tracer that notifies observers about trace events.<p>
 *
 * When tracing is turned on, trace messages are also printed through
 * ErrorFormatter.<p>
 *
 * Example convention for default tracer implementation:
 * <pre>
 *     class MyClass {
 *         private static Tracer t = new Tracer("myClass");
 *
 *         void mymethod() {
 *             t.trace("Running mymethod");
 *         }
 *     }
 * </pre>
 */

public class Tracer extends Observable {

    public Tracer(String name) {
	this.name = name;
        // The tracer is registered under its current name. setName removes and re-adds it so the
        // manager follows a rename.
        TracerManager.addTracer(this);
    }

    public boolean isTracing() {
	return tracing;
    }
    
    public void setTracing(boolean tracing) {
	this.tracing = tracing;
	// Observers get this Tracer as the argument here. Trace events instead pass an Object[] of
	// message and exception, so observers tell them apart by type.
	setChanged();
	notifyObservers(this);
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	TracerManager.removeTracer(this);
	this.name = name;
	TracerManager.addTracer(this);	
    }

    public void trace(String message) {
	trace(message, null);	
    }

    public void trace(String message, Exception ex) {
	// When tracing is off, nothing is formatted, printed or sent to observers.
	if (tracing) {
	    setChanged();
	    notifyObservers(new Object[] {message, ex});

	    String line = ErrorFormatter.formatMessage(null, name, 
						       message);
	    ErrorFormatter.printMessage(line);
	    if (ex != null) {		
		// printStackTrace writes to System.err, separately from printMessage.
		ex.printStackTrace();
	    }
	}
    }
    
    public String toString() {
	return "[name="+name+",tracing="+tracing+"]";
    }

    private String name = "";
    private boolean tracing = false;	
}
