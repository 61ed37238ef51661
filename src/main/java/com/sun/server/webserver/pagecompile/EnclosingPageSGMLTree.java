/*
 * Forwards each phase of page code generation to the child nodes: collecting imports, superclasses
 * and interfaces, then class, init and service code. Children that are not PageRenderers are
 * skipped. Every loop runs from index 0 upward, so generated code follows the order in which nodes
 * occur in the page. Subclasses such as BackquoteSGMLTree emit their own code first and then call
 * these methods.
 */
package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.EnclosingTagSGMLTree;
import com.sun.server.webserver.pagecompile.sgmlparser.SGMLTree;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * An enclosing tag node that passes rendering on to its PageRenderer children.
 *
 *
 */
public class EnclosingPageSGMLTree extends EnclosingTagSGMLTree
implements PageRenderer
{
    public void extractClassInfo(Vector imports, Vector superclasses,
                                 Vector interfaces)
    {
        // numNodes() is re-read on each pass rather than cached.
        for (int i = 0; i < numNodes(); i++) {
            SGMLTree node = getNode(i);
            if (node instanceof PageRenderer)
                ((PageRenderer) node).extractClassInfo
                    (imports, superclasses, interfaces);
        }
    }
    
    public void renderClass(PrintWriter out, RenderContext context)
    {
       for (int i = 0; i < numNodes(); i++) {
            SGMLTree node = getNode(i);
            if (node instanceof PageRenderer)
                ((PageRenderer) node).renderClass(out, context);
        }
    }
    
    public void renderInit(PrintWriter out, RenderContext context)
    {
       for (int i = 0; i < numNodes(); i++) {
            SGMLTree node = getNode(i);
            if (node instanceof PageRenderer)
                ((PageRenderer) node).renderInit(out, context);
        }
    }
    
    public void renderService(PrintWriter out, RenderContext context)
    {
       for (int i = 0; i < numNodes(); i++) {
            SGMLTree node = getNode(i);
            if (node instanceof PageRenderer)
                ((PageRenderer) node).renderService(out, context);
        }
    }
    
}
