/*
 * Renders the attributes of A, AREA, FORM and FRAME tags in generated servlet code, turning the
 * tag's URL attribute (HREF, ACTION or SRC) into generated code that passes the value through
 * ServletUtil.encodeURL at request time. All other attributes, and URLs starting with "#",
 * "javascript:" or "mailto:", go through the inherited renderName and renderValue. Before the
 * rewritten value, page text up to it is flushed through RenderContext.renderToOffset. Afterwards
 * the cursor is moved past the value so the original URL text is not copied as well.
 */
package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.sgmlparser.Attribute;
import com.sun.server.http.pagecompile.sgmlparser.AttributeName;
import com.sun.server.http.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.http.pagecompile.sgmlparser.Attributes;

import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * An SGMLTree object for HTML tags whose URL attribute is
 * rendered through ServletUtil.encodeURL().
 */
public 
class RewriteURLSGMLTree extends BackquoteSGMLTree {
  /**
   * Maps upper-case tag names to the single attribute to rewrite; built once when the class loads.
   */
  protected static final Dictionary sRewriteTags =
      createRewriteTags();

  public static String getRewriteAttribute(String name)
  {
    if (sRewriteTags == null) System.out.println("**** ahh rewrite tags is null");
    if (name == null) System.out.println("**** name is null");
    // Upper-casing makes the lookup case-insensitive; tags not in the table yield null.
    return (String) sRewriteTags.get(name.toUpperCase());
  }

  protected static Dictionary createRewriteTags()
  {
    Dictionary v = new Hashtable();
    v.put("A", "HREF");
    v.put("AREA", "HREF");
    v.put("FORM", "ACTION");
    v.put("FRAME", "SRC");
    
    return v;
                        
  }
  
  public void renderService(PrintWriter out, RenderContext ctx)
  {
    // Null for tags without a URL attribute, in which case every value goes through renderValue.
    String attrName = getRewriteAttribute(getTagName());

    Attributes attrs = getAttributes();
    int len;
    if (attrs == null) {
      len = 0;
    } else {
      len = attrs.numAttributes();
    }
    
    for (int i = 0; i < len; i++) {
      Attribute attr = attrs.getAttribute(i);
      AttributeName name = attr.getName();
      AttributeValue value = attr.getValue();
      
      renderName(out, ctx, name);
      
      // Attributes without a value get only their name rendered.
      if (value.hasValue()) {
        String attrValue = value.getValue();
        if (attrName != null  &&
            name.getName().equalsIgnoreCase(attrName) &&
            shouldRewrite(attrValue)) {
          // Flushes page text up to the start of the value so the generated print call lands at
          // the right place in the output.
          ctx.renderToOffset(value.getStartOffset());

          ctx.print("out.print(ServletUtil.encodeURL (request, response, ");

          // Splits the value the same way as RenderContext.printCodeAttributeValue: literal runs
          // become escaped string literals, backquoted runs become ServletUtil.toString(code), and
          // they are joined with " + ". For example, /x?id=`n` yields encodeURL(request, response,
          // "/x?id=" + ServletUtil.toString(n)).
          int len2 = attrValue.length();
          char ch;
          boolean hadPrint = false;
          StringBuffer codeBuf = new StringBuffer(len2);
          for (int i2 = 0; i2 < len2; ) {
            codeBuf.setLength(0);
            ch = attrValue.charAt(i2);
            if (ch == '`') {
              for (i2++; i2 < len2; i2++) {
                ch = attrValue.charAt(i2);
                if (ch == '`') break;
                codeBuf.append(ch);
              }
              
              if (hadPrint)
                out.print(" + ");
              
              out.print("ServletUtil.toString(");
              out.print(codeBuf.toString());
              out.print(")");
              
              hadPrint = true;
              // skip the '`'
              i2++;
            } else {
              for (; i2 < len2; i2++) {
                ch = attrValue.charAt(i2);
                if (ch == '`') break;
                codeBuf.append(ch);
              }
              
              if (hadPrint)
                out.print(" + ");
              
              out.print('"');
              out.print(PageProcessor.toJavaString(codeBuf.toString()));
              out.print('"');
              hadPrint = true;
            }
          }

          if (!hadPrint)
            out.print("\"\"");

            out.println("));");
            // Moves the cursor one past the value's inclusive end so the raw URL is not emitted as
            // page content; the line counter is left unchanged.
            ctx.skipToOffset(value.getEndOffset());
        } else {
          renderValue(out, ctx, value);
        }
      }
    }
  }

  /**
   * Only exact lower-case prefixes are matched: "#top" and "mailto:a" are left as they are, while
   * "JavaScript:f()" is rewritten.
   */
  boolean shouldRewrite(String inURL)
  {
    if (inURL.startsWith("#") ||
        inURL.startsWith("javascript:") ||
        inURL.startsWith("mailto:")) {
      return false;
    } else {
      return true;
    }
  }
}
