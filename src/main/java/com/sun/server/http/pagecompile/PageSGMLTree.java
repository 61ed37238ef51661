package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.sgmlparser.TagSGMLTree;

import java.io.PrintWriter;
import java.util.Vector;

/**
 *  A PageSGMLTree is a TagSGMLTree that can
 *  convert itself into a .java file, rather than an actual .html page.  
 *  Its job then is to render itself into a java file, 
 *  which when compiled will display
 *  the html it represents.
 *  <p>
 *  Instances of PageSGMLTree can be added to {@link PageTreeBuilder}
 *  to give an HTML-like tag a different meaning.
 */

public class PageSGMLTree extends TagSGMLTree implements PageRenderer
{
  ///////////
  // PageRenderer implementation

  public void extractClassInfo (Vector imports, Vector extendsClas,
				Vector implementsClas) {}

  /**
   * These do-nothing defaults let a subclass override only the phases it takes part in. A tag that
   * overrides none adds nothing to the generated class.
   */
  public void renderClass (PrintWriter out, RenderContext context) {}

  public void renderInit (PrintWriter out, RenderContext context) {}

  public void renderService (PrintWriter out, RenderContext context) {}


}
