/*
 * Processing stage that writes each request and response pair to the service's access log.
 */
package com.sun.server.http.stages;

import com.sun.server.ProcessingStage;
import com.sun.server.ProcessingState;
import com.sun.server.Service;
import com.sun.server.http.HttpService;
import com.sun.server.log.http.HttpLog;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

public class Logger implements ProcessingStage {

  private HttpService service;
  /**
   * Looked up on the first process call rather than in setService, then reused for all later
   * requests.
   */
  private HttpLog accessLog;

  public void setService(Service service)
  {
    this.service = (HttpService)service;
  }
  
  public boolean handlesException() {
    return false;
  }

  public void process(ProcessingState state)
  {
    // setService must have run first; otherwise service is null and this lookup fails.
    if (this.accessLog == null) {
      this.accessLog = this.service.getAccessLog();
    }
    this.accessLog.write((HttpRequest)state.getRequest(),
			 (HttpResponse)state.getResponse());    
  }
}
