/*
 * Generates the Java block for a servlet tag. The block declares _name and/or _code from the tag's
 * attributes and optionally reuses a servlet already registered under the name. Otherwise it loads
 * the servlet through ServletUtil.loadServlet with init properties _i built from the tag's
 * attributes. Nested param children are gathered into _p, which switches the call to a
 * ParamsHttpServletRequest wrapper. ctx.servletTagIsAnAncestor is true while the block and its
 * children render.
 */
package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.Attribute;
import com.sun.server.webserver.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.webserver.pagecompile.sgmlparser.Attributes;
import com.sun.server.webserver.pagecompile.sgmlparser.SGMLTree;

import java.io.PrintWriter;

public class ServletSGMLTree extends EnclosingPageSGMLTree {
    public void renderService(PrintWriter out, RenderContext ctx) {
        ctx.servletTagIsAnAncestor = true;
	Attributes attributes = getAttributes();
	// r is non-null only when a name attribute has a string value; it decides whether a lookup of
	// an existing servlet is generated.
	String r = attributes.getAttributeStringValue("name");
	// Content before the tag is emitted first so the generated block lands in document order.
	ctx.renderPreceedingContent(this);
	ctx.println("{");
        ctx.pushIndent();
        AttributeValue name = attributes.getAttributeValue("name");
        AttributeValue code = attributes.getAttributeValue("code");
        // rc is the generated variable used as the servlet name: _name when a name attribute
        // exists, otherwise _code.
        String rc;
        if (name != null) {
            ctx.print("String _name = "); 
            ctx.printCodeAttributeValue(name);
            out.println(";");
            rc = "_name";
        } else {
            rc = "_code";
        }
        if (code != null) {
            ctx.print("String _code = ");
            ctx.printCodeAttributeValue(code);
            out.println(";");
            if (name != null) 
                ctx.println("if (_name == null || _name.equalsIgnoreCase(\"\")) _name = _code;");
        } else if (name == null) {
            // The error is recorded and rendering continues, so every remaining tag is still
            // processed.
            ctx.printError("Servlet tag at line: " + getStartLine() + " must have either a name or a code attribute");
        }
        // With a name, loading is generated only inside if (_s == null); without one, the servlet
        // is loaded unconditionally.
        if (r != null) {
            ctx.print("Servlet _s = getServletContext().getServlet(");
            out.print(rc);
            out.println(");");
            ctx.println("if (_s == null) {");
            ctx.pushIndent();
        } else  {
            ctx.println("Servlet _s = null;");
        }
        declareInitParameters(ctx);
        ctx.print("_s = ServletUtil.loadServlet(this,");
        out.print(rc);
        out.print(',');
        if (code == null)
            out.print("null");
        else
            out.print("_code");
        out.print(',');
        ctx.printCodeAttributeValue(attributes.getAttributeValue
                                    ("codebase"));
        out.println(",_i);");
        if (r != null) {
            ctx.popIndent();
            ctx.println("}");
        }
        boolean hasParamNodes = declareParameters(ctx);
	if (ctx.getEncoding() != null) {
	    ctx.println("out.flush();");
	}
        if (hasParamNodes) {
            ctx.println("if (_s != null) {");
            ctx.println("  HttpServletRequest _request = new ParamsHttpServletRequest(request, _p);");
            ctx.print("  ServletUtil.callServlet(_s,");
            out.print(rc);
            out.println(",_request,response);");
            ctx.println("}");
        } else {
            ctx.println("if (_s != null) {");
            ctx.print("  ServletUtil.callServlet(_s,");
            out.print(rc);
            out.println(",request,response);");
            ctx.println("}");
        }
        ctx.popIndent();
	ctx.println("}");
        // Children are rendered by the superclass, then the position moves past the closing tag so
        // the body is not emitted again as raw content.
        super.renderService(out, ctx);
        ctx.skipTo(getCloseEndOffset(), getCloseEndLine());
        //clear this flag at the end of the servlet tag processing
        ctx.servletTagIsAnAncestor = false;
    }

    /**
     * Only a param child with both a name and a value, and a non-empty name, becomes a _p.put
     * call; others produce a console warning. _p is declared once, before the first valid param.
     * The return value tells the caller whether _p exists.
     */
    boolean declareParameters(RenderContext ctx) {
        //first walk through the node to get any param tags
        boolean foundParams = false;
        for(int i = 0; i < numNodes(); i++) {
            SGMLTree node = getNode(i);
            if (node instanceof ParamSGMLTree) {
                Attributes a = ((ParamSGMLTree)node).getAttributes();
                AttributeValue name;
                AttributeValue value;
                if (a == null) {
                    name = null;
                    value = null;
                } else {
                    name = a.getAttributeValue("name");
                    value = a.getAttributeValue("value");
                }
                if (name != null && value != null &&
                    name.getValue().length() > 0) {
                    if (!foundParams) {
                        ctx.println("Properties _p = new Properties();");
                    }
                    foundParams = true;
                    ctx.print("_p.put(");
                    ctx.printCodeAttributeValue(name);
                    ctx.out.print(", ");
                    ctx.printCodeAttributeValue(value);
                    ctx.out.println(");");
                } else {
                    System.out.println("XXX - warning: invalid param " +
                                   "attributes: " + a);
                }
            }
        }
        return foundParams;
    }

    //need to declare the initialization parameters that have to be passed
    //when the servlet is loaded/initialized
    void declareInitParameters(RenderContext ctx) {
	Attributes attributes =  getAttributes();
        ctx.println("Properties _i = new Properties();");
        String key = null;
        AttributeValue value = null;
        // Every attribute, including name, code and codebase, is copied into _i under its name as
        // written; an attribute whose value object is null is skipped.
        for (int i = 0; i < attributes.numAttributes(); i++) {
            Attribute a = attributes.getAttribute(i);
            key = a.getName().getName();
            value = a.getValue();
            if (key != null && value != null) {
                ctx.print("_i.put(\"");
                ctx.out.print(key);
                ctx.out.print("\", ");
                ctx.printCodeAttributeValue(value);
                ctx.out.println(");");
            }
        }
    }
}
