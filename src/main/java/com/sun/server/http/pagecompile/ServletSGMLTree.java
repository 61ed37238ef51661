/*
 * Generates Java code for a servlet tag inside a new block. The code evaluates the name and code
 * attributes, looks up an existing servlet by name or loads one through ServletUtil.loadServlet,
 * and calls it through ServletUtil.callServlet. All of the tag's own attributes become the init
 * parameters in _i. Nested param tags become a Properties object _p that wraps the request in a
 * ParamsHttpServletRequest. Page text before the tag is flushed first; after the superclass
 * renders the enclosed content, the cursor skips to the end of the closing tag.
 */
package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.sgmlparser.Attribute;
import com.sun.server.http.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.http.pagecompile.sgmlparser.Attributes;
import com.sun.server.http.pagecompile.sgmlparser.SGMLTree;

import java.io.PrintWriter;

/**
 * An SGMLTree object for the servlet tag.
 * 
 * <p> It renders code that loads the servlet and calls it
 * with the current request and response.
 */
public 
class ServletSGMLTree extends EnclosingPageSGMLTree {
  public void renderService(PrintWriter out, RenderContext ctx)
  {
    Attributes attrs = getAttributes();
    // Only checked for null: it decides whether the generated code first asks the servlet context
    // for an existing servlet by name.
    String servletReference = attrs.getAttributeStringValue("name");
    String servletName;

    ctx.renderPreceedingContent(this);

    ctx.println("{");

    ctx.pushIndent();
    AttributeValue nameValue = attrs.getAttributeValue("name");
    AttributeValue codeValue = attrs.getAttributeValue("code");

    if (nameValue != null) {
      ctx.print("String _name = ");
      ctx.printCodeAttributeValue(nameValue);
      out.println(";");
      // Name of the generated local passed as the servlet name to getServlet, loadServlet and
      // callServlet: _name when a name attribute exists, otherwise _code.
      servletName = "_name";
    } else {
      servletName = "_code";
    }

    if (codeValue != null) {
      ctx.print("String _code = ");
      ctx.printCodeAttributeValue(codeValue);
      out.println(";");
      if (nameValue != null) {
        // At request time, a null or empty evaluated name falls back to the class name.
        ctx.println("if (_name == null || _name.equalsIgnoreCase(\"\")) " +
                    "_name = _code;");
      }
    } else if (nameValue == null) {
      // Recorded in the tag data rather than thrown, so rendering of the page goes on.
      ctx.printError("Servlet tag at line: " + getStartLine() +
                     " must have either a name or a code attribute");
    }

    if (servletReference != null) {
      ctx.print("Servlet _s = getServletContext().getServlet(");
      out.print(servletName);
      out.println(");");
      // When a name is given, loading happens only if getServlet returns null; the block opened
      // here is closed right after the loadServlet call.
      ctx.println("if (_s == null) {");
      ctx.pushIndent();
    } else {
      ctx.println("Servlet _s = null;");
    }
    
    declareInitParameters(ctx);

    ctx.print("_s = ServletUtil.loadServlet(this,");
    out.print(servletName);

    out.print(',');

    if (codeValue == null)
      out.print("null");
    else
      out.print("_code");
    
    out.print(',');

    // The codebase is printed as a Java expression, or as the literal null when the attribute is
    // absent.
    AttributeValue code2Value = attrs.getAttributeValue("codebase");
    ctx.printCodeAttributeValue(code2Value);
    out.println(",_i);");
    
    if (servletReference != null) {
      ctx.popIndent();
      ctx.println("}");
    }

    boolean needReq = declareParameters(ctx);
    
    // Emitted only when an encoding is set: the page's writer is flushed before the called servlet
    // runs.
    if (ctx.getEncoding() != null)
      ctx.println("out.flush();");
    
    if (needReq) {
      ctx.println("if (_s != null) {");
      ctx.println("  HttpServletRequest _request = new ParamsHttpServletRequest(" +
                  "request, _p);");

      ctx.print("  ServletUtil.callServlet(_s,");
      out.print(servletName);
      out.println(",_request,response);");
      ctx.println("}");
    } else {
      ctx.println("if (_s != null) {");

      ctx.print("  ServletUtil.callServlet(_s,");
      out.print(servletName);
      out.println(",request,response);");
      ctx.println("}");
    }

    ctx.popIndent();
    ctx.println("}");
    
    super.renderService(out, ctx);

    // Moves the cursor past the closing tag so its text is not emitted as page content.
    ctx.skipTo(getCloseEndOffset(), getCloseEndLine());
  }

  /**
   * Emits one _p.put for each child param tag that has both name and value attributes and a
   * non-empty name; any other param is skipped with a console warning. _p is declared only before
   * the first valid param. The return value tells renderService whether to wrap the request.
   */
  boolean declareParameters(RenderContext ctx)
  {
    AttributeValue value;
    AttributeValue nameValue;

    boolean needReq = false;

    // declare the parameters
    for (int i = 0; i < numNodes(); i++) {
      SGMLTree node = getNode(i);
      if (node instanceof ParamSGMLTree) {
        ParamSGMLTree param = (ParamSGMLTree) node;
        Attributes attrs = param.getAttributes();
        
        if (attrs == null) {
          value = nameValue = null;
        } else {
          nameValue = attrs.getAttributeValue("name");
          value = attrs.getAttributeValue("value");
        }

        if (nameValue == null ||
            value == null ||
            nameValue.getValue().length() <= 0) {
          System.out.println("XXX - warning: invalid param attributes: " +
                             attrs);

          continue;
        }

        if (!needReq) {
          ctx.println("Properties _p = new Properties();");
        }
        needReq = true;

        ctx.print("_p.put(");
        ctx.printCodeAttributeValue(nameValue);
        ctx.out.print(", ");
        ctx.printCodeAttributeValue(value);
        ctx.out.println(");");
      }
    }

    return needReq;
  }
  
  /**
   * Every attribute of the servlet tag itself, including name, code and codebase, is put into _i
   * under its name exactly as written; the name is placed between quotes without escaping.
   * Attributes whose name or value object is null are skipped.
   */
  void declareInitParameters(RenderContext ctx)
  {
    Attributes attrs = getAttributes();

    ctx.println("Properties _i = new Properties();");
    for (int i = 0; i < attrs.numAttributes(); i++) {
      Attribute attr = attrs.getAttribute(i);
      String name = attr.getName().getName();
      AttributeValue value = attr.getValue();
      
      if (name == null || value == null)
        continue;

      ctx.print("_i.put(\"");
      ctx.out.print(name);
      ctx.out.print("\", ");
      
      ctx.printCodeAttributeValue(value);
      ctx.out.println(");");
    }
  }
}
