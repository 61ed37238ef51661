/*
 * Renders a tag's attributes through the inherited renderName and renderValue. For the HREF of A
 * and AREA, the ACTION of FORM and the SRC of FRAME, it instead emits code that passes the value
 * through ServletUtil.encodeURL at request time. Backquoted segments inside such a URL become Java
 * expressions that are concatenated into the argument.
 */
package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.Attribute;
import com.sun.server.webserver.pagecompile.sgmlparser.AttributeName;
import com.sun.server.webserver.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.webserver.pagecompile.sgmlparser.Attributes;

import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.Hashtable;

public class RewriteURLSGMLTree extends BackquoteSGMLTree{
    protected static final Dictionary sRewriteTags;

    /**
     * The tag name is upper-cased, so lookup ignores case; tags not in the table yield null and
     * are rendered unchanged.
     */
    public static String getRewriteAttribute (String tag) {
      if (sRewriteTags == null)
        System.out.println("**** ahh rewrite tags is null");
      if (tag == null)
        System.out.println("**** name is null");
        return (String)sRewriteTags.get(tag.toUpperCase());
    }
    
    protected static Dictionary createRewriteTags() {
        Dictionary t = new Hashtable();
        t.put("A", "HREF");
        t.put("AREA", "HREF");
        t.put("FORM", "ACTION");
        t.put("FRAME", "SRC");
        return t;
    }

    static {
        sRewriteTags = createRewriteTags();
    }

    public void renderService(PrintWriter out, RenderContext ctx) {
	String rewriteAttr = getRewriteAttribute(getTagName());
	Attributes attrs = getAttributes();
	int len = attrs == null ? 0 : attrs.numAttributes();
	for(int i = 0; i < len; i++) {
	    Attribute a = attrs.getAttribute(i);
	    AttributeName aname = a.getName();
	    AttributeValue avalue = a.getValue();
            renderName(out, ctx, aname); 
            if (avalue.hasValue()) {
		String value = avalue.getValue();
		if ((rewriteAttr != null) &&
		    (aname.getName().equalsIgnoreCase(rewriteAttr)) &&
		    shouldRewrite(value)) {
		    // Raw content up to the value is flushed first. skipToOffset below then jumps past the
		    // value so the original URL text is not also emitted.
		    ctx.renderToOffset(avalue.getStartOffset());
		    ctx.print("out.print(ServletUtil.encodeURL (request, response, ");
		    char c;
		    int len2 = value.length();
		    boolean prior = false;
		    StringBuffer buf = new StringBuffer(len2);
		    // Uses the same backquote splitting as RenderContext.printCodeAttributeValue. For
		    // example, href="p.jhtml?id=`n`" yields out.print(ServletUtil.encodeURL (request,
		    // response, "p.jhtml?id=" + ServletUtil.toString(n)));
		    for(int j = 0; j < len2; ) {
			if (((c = value.charAt(j)) == '`')) {
			    buf.setLength(0);
			    j++;
			    while(j < len2 && (c = value.charAt(j)) != '`') {
				buf.append(c);
				j++;
			    }
			    if (prior)
				out.print(" + ");
			    out.print("ServletUtil.toString("); 
			    out.print(buf.toString());
			    out.print(")");
			    prior = true;
			    // skip the closing backquote
			    j++;
			} else { 
			    buf.setLength(0);
			    while(j < len2 && (c = value.charAt(j)) != '`') {
				buf.append(c);
				j++;
			    }
			    if (prior)
				out.print(" + ");
			    out.print('"');
			    out.print(PageProcessor.toJavaString(buf.toString()));
			    out.print('"');
			    prior = true;
			}
		    }
		    if (!prior) {
			out.print("\"\"");
		    }
		    out.println("));");
		    ctx.skipToOffset(avalue.getEndOffset());
		}
		else {		    
		    renderValue(out, ctx, avalue);
		}
	    } 
	}
    }

    /**
     * Fragment links, javascript: and mailto: URLs are left as written. The prefix test is
     * case-sensitive, so MAILTO: is rewritten.
     */
    boolean shouldRewrite(String url) {
	if (url.startsWith("#") ||
	    url.startsWith("javascript:") ||
	    url.startsWith("mailto:")) {
	    return false;
	} else {
	    return true;
	}
    }
}
