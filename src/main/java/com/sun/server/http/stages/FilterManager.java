/*
 * Processing stage that owns one FilterLauncher and adds it as a post filter to every request.
 * setService builds the launcher, and the launcher reads its thread-pool bounds from this stage's
 * min and max getters at that moment.
 */
package com.sun.server.http.stages;

import com.sun.server.ProcessingStage;
import com.sun.server.ProcessingState;
import com.sun.server.Service;
import com.sun.server.http.HttpService;

public class FilterManager implements ProcessingStage {

  FilterLauncher filterLauncher;

  /**
   * These defaults apply unless the setters run before setService; changing them afterwards does
   * not resize the pool that was already built.
   */
  int minPoolThread = 5;
  int maxPoolThread = 20;

  public int getMinPoolThread() {
    return this.minPoolThread;
  }

  public void setMinPoolThread(int minPoolThread) {
    this.minPoolThread = minPoolThread;
  }

  public int getMaxPoolThread() {
    return this.maxPoolThread;
  }

  public void setMaxPoolThread(int maxPoolThread) {
    this.maxPoolThread = maxPoolThread;
  }

  public void setService(Service service) {
    this.filterLauncher = new FilterLauncher((HttpService)service, this);
  }

  public boolean handlesException() {
    return false;
  }

  
  public void process(ProcessingState state)
  {
    state.addPostFilter(this.filterLauncher);
  }
}
