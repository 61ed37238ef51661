/*
 * Renders a tag whose attribute names and values may hold backquoted Java expressions into
 * generated servlet source. For each attribute, renderName and renderValue pass any backquoted
 * text to renderBackquotedString, which emits an out.print call for each expression. The enclosed
 * child nodes are rendered afterwards by the parent class.
 */
package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.sgmlparser.Attribute;
import com.sun.server.http.pagecompile.sgmlparser.AttributeName;
import com.sun.server.http.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.http.pagecompile.sgmlparser.Attributes;

import java.io.PrintWriter;

public class BackquoteSGMLTree extends EnclosingPageSGMLTree
{
    public void renderService(PrintWriter writer, RenderContext renderContext)
    {
	Attributes attrs = getAttributes();
	// A tag without attributes has null attrs, which counts as zero attributes.
	int numAttrs = attrs == null ? 0 : attrs.numAttributes();
	for (int i=0; i < numAttrs; i++) {
	    Attribute attr = attrs.getAttribute(i);
	    AttributeName name = attr.getName();
	    AttributeValue value = attr.getValue();
	    renderName(writer, renderContext, name);
	    renderValue(writer, renderContext, value);
	}

	super.renderService(writer, renderContext);
    }

    public void renderName(PrintWriter writer, RenderContext renderContext,
			   AttributeName name)
    {
	if (name.hasBackquote()) {
	    renderBackquotedString(writer, renderContext,
				   name.getName(), name.getStartOffset());
	}
    }

    public void renderValue(PrintWriter writer, RenderContext renderContext,
			    AttributeValue value)
    {
	if (value.hasValue() && value.hasBackquote()) {
	    renderBackquotedString(writer, renderContext,
				   value.getValue(), value.getStartOffset());
	}
    }

    public void renderBackquotedString(PrintWriter writer,
				       RenderContext renderContext,
				       String string, int startOffset)
    {
	int len = string.length();
	for (int i=0; i < len; i++) {
	    char ch;
	    // Page text up to the backquote is emitted, the characters up to the closing backquote
	    // form the expression, and skipToOffset moves past the closing backquote so the raw text
	    // is not copied too. For "a`x`b" at offset 10: render to 11, expression "x", skip to 13.
	    // Without a closing backquote the rest of the string is the expression.
	    if ((ch = string.charAt(i)) == '`') {
		renderContext.renderToOffset(startOffset+i);

		StringBuffer buffer = new StringBuffer();
		for (i++; i < len; i++) {
		    if ((ch = string.charAt(i)) == '`') {
			break;
		    }
		    buffer.append(ch);
		}
		renderContext.print("out.print(ServletUtil.toString(");
		writer.print(buffer.toString());
		writer.println("));");

		renderContext.skipToOffset(startOffset+i);
	    }
	}
    }

    public boolean expectsEndTag()
    {
	return false;
    }
}
