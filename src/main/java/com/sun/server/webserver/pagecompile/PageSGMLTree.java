package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.TagSGMLTree;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Base class for compiling jhtml tags into code for the various parts
 * of the output class.
 */

public class PageSGMLTree extends TagSGMLTree implements PageRenderer {

    /** Extract the imports, superclasses and interface classes from the
     * element.  By default this does nothing.
     */
    public void extractClassInfo(Vector imports, Vector extends_, Vector implements_){
    }

    /** Output the class declarations for the element.  By default this does
     * nothing.
     */
    public void renderClass (PrintWriter out, RenderContext context) {
    }

        /** Output the Init method for the element.  By default this does
         * nothing.
         */
    public void renderInit (PrintWriter out, RenderContext context) {
    }

        /*** Output the body of the service method.  By default this does
         * nothing.
         */
    public void renderService (PrintWriter out, RenderContext context) {
    };

}
