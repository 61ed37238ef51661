package com.sun.server;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Base interface of any processing stage invoked by the dispatcher
 * handler.
 *
 * The processing is performed on a ProcessingState, which gives access
 * to the ServletRequest and ServletResponse objects of the request.
 * <p>
 * Notes on exception handling: the following exceptions may be thrown
 * by a processing stage:
 * <blockquote>
 <dl><dt>javax.servlet.ServletException</dt>
 *		<dd>to report a problem executing a client request</dd>
 *		<dt>java.io.IOException<dt>
 *		<dd>to report a problem communication with the client</dd>
 * </dl>
 </blockquote>
 *
 * @see Dispatcher
 */

public interface ProcessingStage extends Cloneable { // API for all stages

    /**
     * Set service.
     */
    public void setService(Service service);

   /**
     * Determines if this stage handles an exception.
     * Used by the dispatcher to determine if a processing stage 
     * should be executed, even an exception did occur.
     */
    public boolean	handlesException();

    /**
     * Executes processing.
     * @param processState processing state of the request
     * @exception IOException if execution fails at the IO level
     * @exception ServletException if execution of the request fails
     */
    public void process(ProcessingState processState)
	throws ServletException, IOException;

}
