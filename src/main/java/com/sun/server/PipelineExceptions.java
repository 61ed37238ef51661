package com.sun.server;

/**
 * Exceptions context for a processing stage.
 * Each processing stage has a reference to the current dispatcher's
 * context.
 *
 * The pipeline exception indicates exceptions occurred during the 
 * pipeline processing. They are stored as exception stack. 
 */

public class PipelineExceptions {

	/**
	 * Dispatching context exceptions.
	 * Usually only one exception per pipeline stage.
	 * Not very efficient, but does not matter much (called only on errors).
	 */
	private Exception[] exceptionStack = new Exception[16];

	/**
	 * Length of the exception stack length. 
	 * Increases while the exception stack processing pushes exceptions
	 */
	private int exceptionStackLength;

	/**
	 * Reset the pipeline context.
	 * Used to reset the exceptions stack.
	 */
	protected void reset() {
	    // Only the length is cleared; old exceptions stay in the array until overwritten.
	    exceptionStackLength = 0;
	}

	/**
	 * Push an exception on stack.
	 */
	public void pushException(ProcessingStage stage, Exception ex) {

	    // check if stack capacity is enough
	    if (exceptionStackLength+1 >= exceptionStack.length) {
	        // Capacity doubles once a push would fill the last slot: with 15 entries in 16 slots,
	        // the array grows to 32.
	        Exception[] es = new Exception[exceptionStack.length << 1];
		System.arraycopy(exceptionStack, 0, es, 0, exceptionStack.length);
		exceptionStack = es;
	    }

	    // push exception 
	    exceptionStack[exceptionStackLength++] = ex;
	}

	/**
	 * Push an exception on stack without indicating the processing stage.
	 */
	public void pushException(Exception ex) {
	        pushException(null, ex);
	}

	/**
	 * Is the user's exception stack empty ?
	 */
	public boolean isExceptionStackEmpty() {

	    if (exceptionStackLength != 0) {
	        return(false);
		} else {
	        return(true);
		}
	    }

	/**
	 * Get the exception stack length.
	 */
	public int getExceptionStackLength() {
	    return (exceptionStackLength);
	}

	/**
	 * Get the exception at the specified location in the stack
	 * (0 <= index < exceptionStackLength).
	 */
	public Exception getException(int index) {

	    // Only indexes below the current length are valid, so entries left over from before a
	    // reset are never returned.
	    if ((index < 0) || (index >= exceptionStackLength)) {
		throw(new IllegalArgumentException(index + " " +
			   exceptionStackLength));
	    }

	    return (exceptionStack[index]);
	}

}
