/*
 * Node for a java tag in page source, holding the tag's body text and a type taken from its type
 * attribute. The type decides which compile phase uses the text. Import, extends and implements
 * text is split on whitespace into the caller's vectors in extractClassInfo. Class text is copied
 * into the class body in renderClass, while code text is copied and print text is wrapped in an
 * out.print call in renderService. The parser feeds body text through addText before rendering.
 */
package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.sgmlparser.Attributes;
import com.sun.server.http.pagecompile.sgmlparser.EnclosingTagSGMLTree;

import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class JavaSGMLTree extends EnclosingTagSGMLTree implements PageRenderer
{
    // The tag's text
    StringBuffer mText;

    // The tag's type
    byte mType;

    // A java code error
    String mError;
    
    /**
     * Type codes stored in mType.
     */
    protected static final byte kCodeType       = 0;
    protected static final byte kClassType      = 1;
    protected static final byte kImportType     = 2;
    protected static final byte kExtendsType    = 3;
    protected static final byte kImplementsType = 4;
    protected static final byte kPrintType      = 5;
    
    public void init(Object parent,
		     String name, int startOffset, int startEndOffset,
		     int startLine, int startEndLine, Attributes attrs)
    {
	super.init(parent, name, startOffset, startEndOffset,
		   startLine, startEndLine, attrs);

	mText = new StringBuffer();

	// Default type is code
	String s;
	// With no type attribute, the tag defaults to code.
	if (attrs == null) {
	    s = "code";
	}
	else {
	    // A tag with attributes but no type attribute falls through the null check below to code.
	    s = attrs.getAttributeStringValue("type");
	}
	if (s == null) {
	    s = "code";
	}

	// Matching ignores case, so "PRINT" and "Print" both select print.
	if (s.equalsIgnoreCase("code")) {
	    mType = kCodeType;
	}
	else if (s.equalsIgnoreCase("class")) {
	    mType = kClassType;
	}
	else if (s.equalsIgnoreCase("import")) {
	    mType = kImportType;
	}
	else if (s.equalsIgnoreCase("extends")) {
	    mType = kExtendsType;
	}
	else if (s.equalsIgnoreCase("implements")) {
	    mType = kImplementsType;
	}
	else if (s.equalsIgnoreCase("print")) {
	    mType = kPrintType;
	}
	else {
	    // An unknown type is recorded as an error and treated as code, so the body is still
	    // emitted; the error is reported in renderService.
	    mError = "Unrecognized java attribute 'type'=" + s + " at line: " + startLine + "\n" +
		     "Should be one of: code, print, class, import, extends, implements";
	    mType = kCodeType;
	}
    }
    
    public boolean needsText()
    {
	return true;
    }
    
    public void addText(String value)
    {
	mText.append(value);
    }

    public String getText()
    {
	return mText.toString();
    }

    public void extractClassInfo(Vector imports, Vector extendsses, Vector implementses)
    {
	Vector vector = null;
	if (mType == kImportType) {
	    vector = imports;
	}
	else if (mType == kExtendsType) {
	    vector = extendsses;
	}
	else if (mType == kImplementsType) {
	    vector = implementses;
	}

	if (vector != null) {
	    // The default delimiters are whitespace, so import text "java.util.* java.io.*" adds two
	    // entries.
	    StringTokenizer tokenizer = new StringTokenizer(mText.toString());
	    while (tokenizer.hasMoreTokens()) {
		vector.addElement(tokenizer.nextToken());
	    }
	}
    }
    
    public void renderClass(PrintWriter writer, RenderContext renderContext)
    {
	if (mType == kClassType) {
	    writer.print(mText);
	}
    }

    public void renderInit(PrintWriter writer, RenderContext renderContext)
    {
    }

    public void renderService(PrintWriter writer, RenderContext renderContext)
    {
	// An unclosed tag is reported, but rendering still continues.
	if (!mClosed) {
	    renderContext.printError("java tag starting at line: " + getStartLine() +
				     " does not have a matching close tag");
	}
	
	if (mError != null) {
	    renderContext.printError(mError);
	}

	// Page content before the tag is rendered first, then skipTo moves past the close tag, so the
	// tag and its body are not also copied as page content.
	renderContext.renderPreceedingContent(this);
	if (mType == kCodeType) {
	    writer.print(mText);
	}
	else if (mType == kPrintType) {
	    renderContext.print("out.print(ServletUtil.toString(");
	    writer.print(mText);
	    // A print body "x+1" becomes out.print(ServletUtil.toString(x+1)); on its own line.
	    writer.println("));");
	}
	renderContext.skipTo(mCloseEndOffset, mCloseEndLine);
    }
}
