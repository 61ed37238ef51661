package com.sun.server.http.stages;

import com.sun.server.ProcessingStage;
import com.sun.server.ProcessingState;
import com.sun.server.Service;

import sun.servlet.http.HttpRequest;

/**
 * Stage that adds the debug filter to requests whose path starts with
 * the debug prefix; the prefix is removed from the path
 */
public class OptionalDebug implements ProcessingStage {

    DebugFilter debugFilter;

    /**
     * Matched as a plain string prefix, not a path segment.
     */
    protected String debugPrefix = "/debug";

    public void setDebugPrefix(String prefix) { 
	this.debugPrefix = prefix;
    }

    public String getDebugPrefix() { 
	return this.debugPrefix;
    }
    
    public void setService(Service service) {
	this.debugFilter = new DebugFilter();
    }

    public boolean handlesException() {
	return true;
    }

    /**
     * Example: with "/debug", "/debug/snoop" becomes "/snoop" and gets the dump; other paths are
     * left unchanged.
     */
    public void process(ProcessingState state) {
	HttpRequest request = (HttpRequest)state.getRequest();

	String path = request.getRequestPath().toString();

	if (path.startsWith(this.debugPrefix)) {
	    request.setRequestPath(path.substring(this.debugPrefix.length()));
	    state.addPostFilter(this.debugFilter);
	}
    }
}
