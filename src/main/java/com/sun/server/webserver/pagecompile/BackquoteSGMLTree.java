/*
 * Generates servlet service code for a tag whose attribute names or values hold backquoted Java
 * expressions, turning each `expr` into a statement that prints that expression's string form.
 * renderService walks every attribute, checking the name and then the value, and passes backquoted
 * text to renderBackquotedString. That method asks the shared RenderContext to render the page up
 * to each backquote's offset and later to skip past the expression. Child nodes are rendered
 * afterwards by the superclass.
 */
package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.Attribute;
import com.sun.server.webserver.pagecompile.sgmlparser.AttributeName;
import com.sun.server.webserver.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.webserver.pagecompile.sgmlparser.Attributes;

import java.io.PrintWriter;

/**
 * The SGMLTree node that corresponds to a tag in an html page.
 *
 *
 */
public class BackquoteSGMLTree extends EnclosingPageSGMLTree
{
    public void renderService(PrintWriter out, RenderContext context)
    {
        Attributes attributes = getAttributes();
        // A tag with no attributes gives a count of 0, so the loop is skipped.
        int cnt = (attributes == null ? 0 : attributes.numAttributes());
        for (int i = 0; i < cnt; i++) {
            Attribute a = attributes.getAttribute(i);
            AttributeName name = a.getName();
            AttributeValue value = a.getValue();
            renderName(out, context, name);
            renderValue(out, context, value);
        }
        super.renderService(out, context);
    }    

    public void renderName(PrintWriter out, RenderContext context,
                           AttributeName name)
    {
        if (name.hasBackquote())
            renderBackquotedString(out, context, name.getName(),
                                   name.getStartOffset());
    }    

    public void renderValue(PrintWriter out, RenderContext context,
                            AttributeValue value)
    {
        if (value.hasValue() && value.hasBackquote())
            renderBackquotedString(out, context, value.getValue(),
                                   value.getStartOffset());
    }    

    public void renderBackquotedString(PrintWriter out, RenderContext context,
                                       String str, int stringOffset)
    {
        int len = str.length(); 
        for (int i = 0; i < len; i++) {
            char ch;
            // Example: str "a`x`b" at offset 100. The backquote at i=1 renders up to 101, "x" is
            // collected, i stops at the closing backquote 3, out.print(ServletUtil.toString(x));
            // is emitted, and the context skips to 103. With no closing backquote, i reaches len
            // and the skip goes to the string's end.
            if ((ch = str.charAt(i)) == '`') {
                context.renderToOffset(stringOffset+i);
                StringBuffer buffer = new StringBuffer();
                for (i++; i < len && (ch = str.charAt(i)) != '`'; i++)
                    buffer.append(ch);
                context.print("out.print(ServletUtil.toString(");
                out.print(buffer.toString());
                out.println("));");
                context.skipToOffset(stringOffset+i);
            }
        }
    }
    
    /**
     * Returns false, so this tag is treated as having no end tag.
     */
    public boolean expectsEndTag()
    {
        return false;
    }
}
