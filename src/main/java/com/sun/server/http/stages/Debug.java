/*
 * Processing stage that puts one shared DebugFilter on the post-filter list of each request state
 * passed to process.
 */
package com.sun.server.http.stages;

import com.sun.server.ProcessingStage;
import com.sun.server.ProcessingState;
import com.sun.server.Service;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

/**
 * Stage that adds the debug filter to every request
 */
public class Debug implements ProcessingStage {

    DebugFilter debugFilter;

    public void setService(Service service) {
	// One filter instance is created here and reused for every later request; if process runs
	// before setService, null is passed to addPostFilter.
	this.debugFilter = new DebugFilter();
    }

    public boolean handlesException() {
	return true;
    }

    public void process(ProcessingState state) {
	HttpRequest request = (HttpRequest)state.getRequest();
	HttpResponse response = (HttpResponse)state.getResponse();
	state.addPostFilter(this.debugFilter);
    }
}
