/*
 * Renders PARAM tags by only calling the context's renderPreceedingContent during service
 * rendering; other renderer steps inherit empty defaults.
 */
package com.sun.server.http.pagecompile;

import java.io.PrintWriter;

/**
 *  Renders the <PARAM> tag.
 */

public class ParamSGMLTree extends PageSGMLTree {
  
  public void renderService (PrintWriter out, RenderContext context) {
    context.renderPreceedingContent (this);
  }
}
