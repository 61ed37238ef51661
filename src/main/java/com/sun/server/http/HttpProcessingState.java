/*
 * Runs one HTTP pipeline stage: it resets the response stream, observes the output stream, and
 * invokes the before filters and then the target servlet. A ServletException or IOException is
 * pushed onto the pipeline's exception stack and rethrown. When notified, update runs the after
 * filters and forwards the notification to the response. It does nothing once any exception has
 * been recorded, and it records its own failures instead of throwing them.
 */
package com.sun.server.http;

import com.sun.server.ProcessingStage;
import com.sun.server.ProcessingState;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.servlet.ServletException;

import sun.servlet.http.HttpOutputStream;
import sun.servlet.http.HttpResponse;

public class	HttpProcessingState extends ProcessingState implements Observer {

	public void execute(ProcessingStage stage) throws ServletException, IOException {

		HttpResponse aResp = (HttpResponse)getResponse();
        	HttpOutputStream os = (HttpOutputStream)aResp.getOutputStream();  

		// The stream state is reset before this object registers as observer, so each execute
		// starts fresh.
		aResp.reinitStreamState();

		try {
			os.setObserver(this);
                	invokeBeforeFilters();
			invokeTargetServlet();
		} catch(ServletException e) {
			getPipelineExceptions().pushException(e);
			throw e;
		} catch(IOException f) {
			getPipelineExceptions().pushException(f);
			throw f;
		} finally {
			// Runs even after a failure, so the response always receives the stream.
			aResp.update((Observable)null, (Object)os);
		}
	}

	public void update(Observable o, Object obj) {
		// Once an exception is recorded, after filters are skipped for the rest of the pipeline.
		if(!getPipelineExceptions().isExceptionStackEmpty()) {
			return;
		}
		try {
			invokeAfterFilters();
			((HttpResponse)getResponse()).update(o, obj);
		} catch(Exception e) {
			// record the exception in the pipeline instead of propagating it
			getPipelineExceptions().pushException(e);
		}
	}
}
