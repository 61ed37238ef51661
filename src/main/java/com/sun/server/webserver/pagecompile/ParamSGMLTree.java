package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.Attribute;
import com.sun.server.webserver.pagecompile.sgmlparser.AttributeName;
import com.sun.server.webserver.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.webserver.pagecompile.sgmlparser.Attributes;

import java.io.PrintWriter;

/**
 * Class for compiling PARAM JAVAHTML tags.  This class handles
 * backquoted strings in the argument list.
 */

public class ParamSGMLTree extends PageSGMLTree {

  /**
   * Overrides PageSGMLTree's renderService method.  If this Param
   * tag's ancestor is a servlet, then don't implement this method.
   * The ServletRenderer handles params as well.  Otherwise, implement
   * backquoted strings.
   */

  public void renderService (PrintWriter out, RenderContext context) 
  {
    // Inside a SERVLET tag only the text before this tag is flushed; the enclosing servlet renders
    // the PARAM itself.
    if (context.servletTagIsAnAncestor) {
      context.renderPreceedingContent(this);
      //  the ServletRenderer.renderService() will handle rendering this PARAM tag.
      return;
    }
    else {
      // Handle the backquoted string in the <param>.
      renderServiceOfBackquoteSGMLTree (out, context);
    }
  }

  /**
   * This method implements the backquoted field renderer code for the
   * Param tag.
   */
  
  private void renderServiceOfBackquoteSGMLTree (PrintWriter out, RenderContext context)
  {
    Attributes as = getAttributes();
    // A tag with no attributes leaves lim at 0, so nothing is rendered.
    int lim = 0;
    if (as != null) {
      lim = as.numAttributes();
    }
    for (int i = 0; i < lim; i++) {
      Attribute a = as.getAttribute(i);
      AttributeName name = a.getName();
      AttributeValue value = a.getValue();
      renderName(out, context, name);
      renderValue(out, context, value);
    }
    return;
      
  }



  /**  Render the backquoted field in the attribute name */
  private void renderName(PrintWriter out, RenderContext context, AttributeName name) {
    if (name.hasBackquote()) {
      String attrName = name.getName();
      int startOffset = name.getStartOffset();
      renderBackquotedString(out, context, attrName, startOffset);
    }
    return;
  }

  /**  Render the backquoted field in the attribute value */
  
  private void renderValue(PrintWriter out, RenderContext context, AttributeValue value) {
    // Valueless attributes are skipped before the backquote test.
    if (value.hasValue() && value.hasBackquote()) {
      String attrName = value.getValue();
      int startOffset = value.getStartOffset();
      renderBackquotedString(out, context, attrName, startOffset);
    }
    return;
  }
  
  /** Do the real work of parsing a backquoted string and rendering it out to the client. */
  private void renderBackquotedString(PrintWriter out, RenderContext context, String fieldValue, int startingOffset) 
  {
    //  have the backquoted field to parse.
    int lim = fieldValue.length();
    for (int i = 0; i < lim; i++) {
      char c;
      if ((c = fieldValue.charAt(i)) == '`') {
        // Start of a backquoted string has been found
        context.renderToOffset(startingOffset + i);
        StringBuffer script = new StringBuffer();
        int lim2 = lim;
        // An unclosed backquote takes the rest of the field as the expression.
        for(i++; i < lim2; i++) {
          char c2 = fieldValue.charAt(i);
          if (c2 == '`') 
            // End of the backquoted string.
            break; 
          else {
            // Otherwise, implement the embedded java
            script.append(c2);
          }
        }
        context.print("out.print(ServletUtil.toString(");
        // The expression is copied unescaped and unchecked into the generated source.
        out.print(script.toString());
        out.println("));");
                        
        // Now, set the current position of the context to be i + startingOffset
        context.skipToOffset(startingOffset + i);
      }
    }
    return;
  }

}
