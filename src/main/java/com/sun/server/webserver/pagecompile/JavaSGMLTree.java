/*
 * Captures the raw text of a java tag's body and turns it into generated servlet source, chosen by
 * the tag's type attribute. init parses the type, defaults to code, and records a message for
 * unknown values; addText then accumulates the body. extractClassInfo splits import, extends and
 * implements bodies into names. renderClass emits class bodies verbatim. renderService reports
 * unclosed tags or bad types, emits code bodies inline or wraps print bodies in a print call, and
 * then moves the context past the close tag.
 */
package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.Attributes;
import com.sun.server.webserver.pagecompile.sgmlparser.EnclosingTagSGMLTree;

import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The SGMLTree node that corresponds to a java tag in an html page.
 *
 *
 */
public class JavaSGMLTree extends EnclosingTagSGMLTree
implements PageRenderer
{
    /**
     * Body text, accumulated across addText calls.
     */
    StringBuffer mText;
    /**
     * One of the k...Type constants below.
     */
    byte mType;
    /**
     * Set only for an unrecognized type and reported from renderService.
     */
    String mError;

    protected static final byte kCodeType = 0;
    protected static final byte kClassType = 1;
    protected static final byte kImportType = 2;
    protected static final byte kExtendsType = 3;
    protected static final byte kImplementsType = 4;
    protected static final byte kPrintType = 5;

    public void init(Object parent, 
                     String tagName, int tagStartOffset, int tagStartLength,
                     int startLine, int startColumn, Attributes attrs)
    {
        super.init
            (parent, tagName, tagStartOffset, tagStartLength,
             startLine, startColumn, attrs);
        mText = new StringBuffer();
        // With no type attribute the type defaults to code.
        String type = (attrs == null ? "code"
                       : attrs.getAttributeStringValue("type"));
        // Attributes without a type entry also default to code.
        if (type == null)
            type = "code";
        if (type.equalsIgnoreCase("code")) {
            mType = kCodeType;
        } else if (type.equalsIgnoreCase("class")) {
            mType = kClassType;
        } else if (type.equalsIgnoreCase("import")) {
            mType = kImportType;
        } else if (type.equalsIgnoreCase("extends")) {
            mType = kExtendsType;
        } else if (type.equalsIgnoreCase("implements")) {
            mType = kImplementsType;
        } else if (type.equalsIgnoreCase("print")) {
            mType = kPrintType;
        } else {
            // An unknown type still falls back to code, so the body is emitted as statements and
            // the message is printed at render time.
            mError = ("Unrecognized java attribute 'type'=" + type
                      + " at line: " + startLine
                      + "\nShould be one of: code, print, class, import,"
                      + " extends, implements");
            mType = kCodeType;
        }
    }

    /**
     * Returns true along with needsText, so the body reaches addText as text.
     */
    public boolean ignoreContainedTags()
    {
        return true;
    }
    
    public boolean needsText()
    {
        return true;
    }

    public void addText(String text)
    {
        mText.append(text);
    }

    public String getText()
    {
        return mText.toString();
    }

    public void extractClassInfo(Vector imports, Vector superclasses,
                                 Vector interfaces)
    {
        Vector current = null;
        if (mType == kImportType) {
            current = imports;
        } else if (mType == kExtendsType) {
            current = superclasses;
        } else if (mType == kImplementsType) {
            current = interfaces;
        }
        if (current != null) {
            // Splits on whitespace. For example, an import body "java.util.* java.io.File" adds
            // two entries to imports.
            StringTokenizer tokens = new StringTokenizer(mText.toString());
            while (tokens.hasMoreTokens())
                current.addElement(tokens.nextToken());
        }
    }
    
    public void renderClass(PrintWriter out, RenderContext context)
    {
        if (mType == kClassType)
            out.print(mText);
    }
    
    public void renderInit(PrintWriter out, RenderContext context)
    {
        // Do nothing.
    }
    
    public void renderService(PrintWriter out, RenderContext context)
    {
        // mClosed and mCloseEndOffset come from the enclosing-tag superclass.
        if (! mClosed)
            context.printError("java tag starting at line: "
                               + getStartLine()
                               + " does not have a matching close tag");
        if (mError != null)
            context.printError(mError);
        // Page content before the tag is rendered first, so the tag's code lands in page order.
        context.renderPreceedingContent(this);
        if (mType == kCodeType) {
            out.print(mText);
        } else if (mType == kPrintType) {
            context.print("out.print(ServletUtil.toString(");
            out.print(mText);
            out.println("));");
        }
        // Advances the context to the end of the close tag, so rendering resumes after it.
        context.skipTo(mCloseEndOffset, mCloseEndLine);
    }
    
}
