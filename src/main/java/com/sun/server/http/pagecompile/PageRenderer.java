package com.sun.server.http.pagecompile;

import java.io.PrintWriter;
import java.util.Vector;

/**
 *  Defines how an PageSGMLTree converts itself into a .java
 *  file.  This interface is used by PageProcessor.
 */

public interface PageRenderer
{
  /**
   *  This method is called by the PageProcessor before any code
   *  generation begins.  It asks the implementing class to add 
   *  any information to imports, extendsClas, and implementsClas
   *  that should be included in the generated .java file, and that
   *  was specified by this tag.
   *
   *  @param imports			imports.addElement() should 
   *					be called to add any imports
   *					specified by this tag.
   *
   *  @param implementsClas		implementsClas.addElement()
   *					should be called for any classes 
   *					that this class implements
   *
   *  @param extendsClas		If specified, the .java file will
   *					extend the page specified by this
   *					tag.	
   */

  public void extractClassInfo (Vector imports, Vector extendsClas,
				Vector implementsClas);

  
  /**
   *  This asks the implementing class to write out any
   *  instance or static data (variables, methods, etc.)
   *  that this class declares.
   *  <p>
   *  If you need to refer to the name of the RenderContext's output
   *  file, call RenderContext.getInputFile();
   */

  public void renderClass (PrintWriter out, RenderContext context);

  /**
   *  Asks the implementing class to write out its static initializer
   *  code.  This method will be called once for each instance of the
   *  implementing class of the interface.
   */

  public void renderInit (PrintWriter out, RenderContext context);

  
  /**
   *  Asks the implementing class to write out its main servicing
   *  code, which is normally done in Servlet.service().
   */

  public void renderService (PrintWriter out, RenderContext context);
}
