/*
 * A tag node that contains other nodes and forwards each PageRenderer phase to its children in
 * document order, skipping children that do not implement PageRenderer. extractClassInfo appends
 * into the caller's vectors, so imports, superclasses and interfaces from all nested tags
 * accumulate in one set of lists. Subclasses such as BackquoteSGMLTree render their own output
 * first and then call renderService here for the body.
 */
package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.sgmlparser.EnclosingTagSGMLTree;
import com.sun.server.http.pagecompile.sgmlparser.SGMLTree;

import java.io.PrintWriter;
import java.util.Vector;

public class EnclosingPageSGMLTree
    extends EnclosingTagSGMLTree implements PageRenderer
{
    public void extractClassInfo(Vector imports,
				 Vector extendsses,
				 Vector implementses)
    {
	// numNodes is read again on each pass rather than cached.
	for (int i=0; i < numNodes(); i++) {
	    SGMLTree node = getNode(i);
	    if (node instanceof PageRenderer) {
		((PageRenderer)node).extractClassInfo(imports, extendsses, implementses);
	    }
	}
    }
    
    public void renderClass(PrintWriter writer, RenderContext renderContext)
    {
	for (int i=0; i < numNodes(); i++) {
	    SGMLTree node = getNode(i);
	    if (node instanceof PageRenderer) {
		((PageRenderer)node).renderClass(writer, renderContext);
	    }
	}
    }
    
    public void renderInit(PrintWriter writer, RenderContext renderContext)
    {
	for (int i=0; i < numNodes(); i++) {
	    SGMLTree node = getNode(i);
	    if (node instanceof PageRenderer) {
		((PageRenderer)node).renderInit(writer, renderContext);
	    }
	}
    }
    
    public void renderService(PrintWriter writer, RenderContext renderContext)
    {
	for (int i=0; i < numNodes(); i++) {
	    SGMLTree node = getNode(i);
	    if (node instanceof PageRenderer) {
		((PageRenderer)node).renderService(writer, renderContext);
	    }
	}
    }
}
