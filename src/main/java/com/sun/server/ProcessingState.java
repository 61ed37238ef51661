package com.sun.server;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet dispatching context.
 * It records which servlet must be invoked, and which filter servlets
 * must be invoked before and after the servlet execution.
 * 
 * It also stores the exceptions occurred during the pipeline processing.
 */

public class ProcessingState implements Cloneable {

	/**
	 * Current service, request & response.
	 */
	private Service service;
	private ServletRequest servletRequest;
	private ServletResponse servletResponse;
	private boolean isAfter = false;
	private ProcessingStage []pipeline;
	/**
	 * Servlet to be invoked (target servlet).
	 */
	private String targetServlet;

	/**
	 * Pre-filter servlets (before target servlet is executed).
	 */
	private Servlet[] preFilters;

	/**
	 * Number of pre-filters.
	 */
	private int preFiltersLength;


	/**
	 * Post-filter servlets (after target servlet is executed).
	 */
	private Servlet[] postFilters;

	/**
	 * Number of post-filters.
	 */
	private int postFiltersLength;


	/**
	 * Current exceptions.
	 */
	private PipelineExceptions pipelineExceptions;

	/**
	 * Creates a clone of this processing state.
	 * The clone gets its own, empty exception stack.
 	 */
	public Object clone(EndpointHandler ph) {
	    Object clone = null;
	    try {
	        // The copy is shallow. Request, response and pipeline are shared with the original;
	        // the filter arrays are copied and the exception stack is new.
	        clone = super.clone();
		((ProcessingState) clone).pipelineExceptions = new PipelineExceptions();
		if (preFilters != null)
		    ((ProcessingState) clone).preFilters = (Servlet[]) preFilters.clone();
		if (postFilters != null)
		    ((ProcessingState) clone).postFilters = (Servlet[]) postFilters.clone();

		} catch (CloneNotSupportedException e) {
	        // This class implements Cloneable, so this branch is not expected to be reached.
	        throw(new InternalError("clone not supported !"));
		}

	     return (clone);
	}
		

	/**
	 * Sets the service and initializes the filter and exception stacks.
	 */
	public void setService(Service service) {
	    this.service = service;
	    // setService must run before reset or before adding filters, since both use these arrays
	    // and the exception stack.
	    preFilters = new Servlet[16];
	    postFilters = new Servlet[16];
	    pipelineExceptions = new PipelineExceptions();
	}

	public Service getService() {
	    return service;
	}
	/**
	 * Retrieve the associated request.
	 * @return ServletRequest corresponding to this dispatching context.
	 */
	public ServletRequest getRequest() {
	    return (servletRequest); 
	}

	/**
	 * Retrieve response.
	 * @return ServletResponse for accessing the response corresponding
	 * to this dispatching context.
	 */
	public ServletResponse getResponse() { 
	    return (servletResponse); 
	}


	/**
	 * Get pipeline exception stack.
	 */
	public PipelineExceptions getPipelineExceptions() { 
	    return (pipelineExceptions); 
	}

	/**
	 * Set destination servlet (inspected by the dispatcher).
	 */
	public void setTargetServlet(String servletName) {
	    targetServlet = servletName;
	}

	/**
	 * Get servlet name (which is is the destination servlet).
	 */
	public String getTargetServlet() {return targetServlet;}


	/**
	 * Adds a pre-filter by name (will call addPreFilter(Servlet) to add it).
	 */
	public void addPreFilter(String servletName) {

	    ServletManager sm = service.getServletManager();
	    	try {
	        // If the servlet cannot be loaded, the filter is silently not added.
	        addPreFilter(sm.getAndLoadServlet(servletName));
		} catch (Exception ex) {}
	}


	/**
	 * Adds a pre-filter by servlet.
	 */
	public void addPreFilter(Servlet servlet) {

	    // Filters are refused once the target servlet has been invoked. Pre-filters fail with
	    // IllegalAccessError, post-filters with InternalError.
	    if (isAfter) {
	        throw(new IllegalAccessError("Request already executed"));
		}

	    // check if stack capacity is enough
	    if (preFiltersLength+1 >= preFilters.length) {
	        // Growth follows the same rule as the exception stack: the array doubles when one slot
	        // is left.
	        Servlet[] es = new Servlet[preFilters.length << 1];
		System.arraycopy(preFilters, 0, es, 0, preFilters.length);
		preFilters = es;
	    }

	    // push filter 
	    preFilters[preFiltersLength++] = servlet;
	}



	/**
	 * Adds a post-filter by name (will call addPostFilter(Servlet) to add it).
	 */
	public void addPostFilter(String servletName) {

	    ServletManager sm = service.getServletManager();
	    	try {
	            // If the servlet cannot be loaded, the filter is silently not added.
	            addPostFilter(sm.getAndLoadServlet(servletName));
		} catch (Exception ex) {}
	}

	/**
	 * Adds a post-filter by servlet.
	 */
	public void addPostFilter(Servlet servlet) {

	    if (isAfter) {
	        throw(new InternalError("Can't add after filter: " +
			"servlet \""
		    + targetServlet + "\" already executed."));
		}

	    // check if stack capacity is enough
	    if (postFiltersLength+1 >= postFilters.length) {
	        Servlet[] es = new Servlet[postFilters.length << 1];
		System.arraycopy(postFilters, 0, es, 0, postFilters.length);
		postFilters = es;
	    }

	    // push filter 
	    postFilters[postFiltersLength++] = servlet;
	}


	/**
	 * Perform the servlet invocation.
	 * Exceptions are recorded on the pipeline exception stack;
	 * ServletExceptions are rethrown.
	 */
	public void execute(ProcessingStage transmitter)	
	    throws ServletException, IOException {

	    // [1.1] Pre-processing step : handling before servlet

    	    try {
	        // The order is pre-filters, then the target, then post-filters; an exception skips
	        // every later step.
	        invokeBeforeFilters();
		    
	        // [1.2] Invoke servlet
	        invokeTargetServlet();
		
	        // [1.3] Post-processing step : handling after servlet
	        invokeAfterFilters();
	    } catch(ServletException se) {
		// A ServletException is recorded and rethrown. An IOException is only recorded, and the
		// caller sees a normal return.
		if (transmitter != null) {
		    pipelineExceptions.pushException(transmitter, se);
	        } else {
		    pipelineExceptions.pushException(se);
		}
		throw(se);
	    } catch (IOException e) {
		if (transmitter != null) {
		    pipelineExceptions.pushException(transmitter, e);
	        } else {
		    pipelineExceptions.pushException(e);
		}
	    }
	}

	/**
	 * Get request state.
	 * @return true if the request has been associated with a destination,
	 * false otherwise.
	 */
	public boolean hasBeenResolved() {
	    return (targetServlet == null) ? false : true;
	}

	/**
	 * Return execution state.
	 * @return true if the target servlet has been invoked,
	 * false otherwise.
	 */
	public boolean hasBeenExecuted() { return (isAfter); }

	/**
	 * Reset internal stack.
	 * This is used for instance to reuse dispatching context objects
	 * in request loop to re-dispatch.
	 */
	protected void reset(ProcessingStage[] pipeline, ServletRequest req, ServletResponse resp) {
	    this.pipeline  = pipeline;
	    this.servletRequest = req;
	    this.servletResponse = resp;
	    // The arrays keep their size and contents; only the counts are zeroed.
	    preFiltersLength = 0;
	    postFiltersLength = 0;
	    isAfter = false;
	    targetServlet = null;
	    // Fails unless setService has already created the exception stack.
	    pipelineExceptions.reset();
	}


	/**
 	 * Invoke pre-filter servlets.
 	 */
	protected void	invokeBeforeFilters()	
		throws ServletException, IOException {

	    // Filters run in the order they were added, all with the same request and response.
	    for(int n=0; n<preFiltersLength; n++)
		preFilters[n].service(servletRequest, servletResponse);
	}

	/**
	 * Invoke target servlet execution.
	 */
	protected void	invokeTargetServlet()	
		throws ServletException, IOException {

	    ServletManager servletManager = service.getServletManager();

	    // An unresolved request fails before isAfter is set, so filters can still be added
	    // afterwards.
	    if (hasBeenResolved() == false) {
		throw(new ServletException("Unresolved request"
		    + ": has not been mapped to a servlet."));
	    }

	    try {
		// isAfter is set before the call, so the state counts as executed even if the servlet
		// throws, and post-filters cannot be added from within the servlet itself.
		isAfter = true;
		servletManager.callServletService(
		    targetServlet, servletRequest, servletResponse);
	    } catch(InstantiationException e) {
		// The message of the InstantiationException is not carried into the ServletException.
		throw(new ServletException("Unable to instantiate servlet \""
				+ targetServlet  + "\"."));
	    }
	}

	/**
	 * Invoke post-filter servlets.
	 */
	protected void	invokeAfterFilters()	
		throws ServletException, IOException {

	    for(int n=0; n<postFiltersLength; n++)
		postFilters[n].service(servletRequest, servletResponse);
	}
}
