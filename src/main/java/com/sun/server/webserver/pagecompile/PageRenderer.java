package com.sun.server.webserver.pagecompile;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Interface for rendering output for JavaHTML tags.
 */

public interface PageRenderer {

    /** Extract the imports, superclasses and interface classes from the element
     */
    public void extractClassInfo(Vector imports, Vector extends_, Vector implements_);

        /** Output the class declarations for the element */
    public void renderClass (PrintWriter out, RenderContext context) ;

        /** Output the Init method for the element */
    public void renderInit (PrintWriter out, RenderContext context) ;

        /*** Output the body of the service method */
    public void renderService (PrintWriter out, RenderContext context) ;

}
