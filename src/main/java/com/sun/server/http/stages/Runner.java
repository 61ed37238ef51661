/*
 * Processing stage with no configuration that passes itself to the state's execute method, leaving
 * the work of running the request to ProcessingState.
 */
package com.sun.server.http.stages;

import com.sun.server.ProcessingStage;
import com.sun.server.ProcessingState;
import com.sun.server.Service;

import java.io.IOException;

import javax.servlet.ServletException;

public class Runner implements ProcessingStage {

  public void setService(Service service)
  {
  }
  
  public boolean handlesException() {
    return false;
  }


  public void process(ProcessingState state)
    throws ServletException, IOException
  {
    state.execute(this);
  }
}
