/*
 * Generates the Java source for a compiled page. It writes indented lines to a PrintWriter and
 * tracks how far into the input text has already been emitted or skipped. Tree nodes call
 * renderPreceedingContent or renderToOffset to emit a statement that prints the unconsumed span of
 * raw input as prefix + start offset + ", " + length + suffix. They then call skipTo or
 * skipToOffset to move past the text they render themselves. setContentOutput must run before any
 * content is rendered, because prefix and suffix are printed verbatim. Errors are collected in the
 * shared tag-data dictionary instead of being thrown.
 */
package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.webserver.pagecompile.sgmlparser.SGMLTree;

import java.io.PrintWriter;
import java.util.Dictionary;

class RenderContext {
    PrintWriter out;
    /**
     * Offset of the first input character that has been neither emitted as content nor skipped.
     */
    int currentPos;	// character offset current position
    int currentLine; //line number corresponding to the current position
    int mIndent;
    String contentPrefix; //used to generate the service.print statements
    String contentSuffix;
    static final String kErrorText = "ErrorText";
    Dictionary mTagData;
    PageProcessor mPageProcessor;
    String mInputFile;
    String mInputName;
    String mEncoding;
    Class mBaseClass;

    //true while a servlet tag is being rendered
    boolean servletTagIsAnAncestor = false;

    RenderContext(PageProcessor processor,
		  PrintWriter o,
		  String inputName,
		  String inputFile,
		  Class baseClass,
		  Dictionary tagData,
		  String encoding) {
	out = o;
	mPageProcessor = processor;
	mInputName = inputName;
	mInputFile = inputFile;
	mTagData = tagData;
	mBaseClass = baseClass;
	mEncoding = encoding;
    }
    void setIndentSpaces(int num) { mIndent = num; }
    void pushIndent() { mIndent += 2; }
    void popIndent() { mIndent -= 2; }

    /**
     * Appends to any earlier error text under kErrorText, separated by a blank line, so every
     * error in a page is kept together; getErrorText reads the result back.
     */
    void printError(String error) {
	String currentError = (String)mTagData.get(kErrorText);
	String newError = null;
	if (currentError == null) {
	    newError = error;
	} else {
	    newError = currentError + "\n\n" + error;
	}
	if (newError != null)
	    mTagData.put(kErrorText, newError);
    }

    String getErrorText() {
	return (String)mTagData.get(kErrorText);
    }

    Dictionary getTagData() { return mTagData; }

    PageProcessor getPageProcessor() { return mPageProcessor; }

    String getInputFile() { return mInputFile; }
    String getEncoding() { return mEncoding; }
    String getInputName() { return mInputName; }
    Class getBaseClass() { return mBaseClass; }

    void setBaseClass(Class baseClass) { mBaseClass = baseClass;}

    /**
     * Indentation is written only before the text, so callers continue the same line with
     * out.print and end it with out.println.
     */
    void println(String line) {
	int i = 0;
	while(i < mIndent) {
	    out.print(' ');
	    i++;
	}
	out.println(line);
    }

    /**
     * Leaves the line open; callers finish it through out directly so that no second indent is
     * inserted mid-line.
     */
    void print(String line) {
	int i = 0;
	while(i < mIndent) {
	    out.print(' ');
	    i++;
	}
	out.print(line);
    }

    void setContentOutput(String prefix, String suffix) {
	contentPrefix = prefix;
	contentSuffix = suffix;
    }

    void setCurrentPosition(int pos, int line) {
	currentPos = pos;
	currentLine = line;
    }

    /**
     * Example: with currentPos 10 and a tag starting at 25, delta is 15 and the output is prefix +
     * "10, 15" + suffix. The position then jumps past the tag's end offset, so the tag's own text
     * is never emitted as content.
     */
    void renderPreceedingContent(SGMLTree t) {
        int startOffset = t.getStartOffset();
        int delta = startOffset - currentPos;
        if (delta > 0) {
            printLinesComment(currentLine, t.getStartLine());
            out.print(contentPrefix);
            out.print(currentPos);
            out.print(", ");
            out.print(delta);
            out.println(contentSuffix);
        }
        currentPos = t.getEndOffset() + 1;
	currentLine = t.getEndLine() + 1;
    }

    void printLinesComment(int line1, int line2) {
        print("/*** lines: ");
        out.print(line1);
        out.print("-");
        out.print(line2);
        out.println(" */");
    }

    void renderToOffset(int offset) {
	renderToOffset(offset, -1);
    }

    /**
     * Unlike renderPreceedingContent this does not advance currentPos, so the caller must follow
     * with skipToOffset or skipTo. A line of -1 makes the comment show only the current line.
     */
    void renderToOffset(int offset, int line) {
        int delta = offset - currentPos;
        if (delta > 0) {
            printLinesComment(currentLine, 
                    (line == -1) ? currentLine : line);
            out.print(contentPrefix);
            out.print(currentPos);
            out.print(", ");
            out.print(delta);
            out.println(contentSuffix);
        }
    }

    /**
     * The offset is the last consumed character, so content resumes one past it.
     */
    void skipToOffset(int offset) {
	currentPos = offset + 1;
    }

    void skipTo(int offset, int line) {
	currentPos = offset + 1;
	currentLine = line;
    }

    /**
     * Writes the value as a Java String expression. For example, id=`x`! becomes "id=" +
     * ServletUtil.toString(x) + "!". A null or valueless attribute prints the literal null.
     */
    void printCodeAttributeValue (AttributeValue v) {
	if (v != null && v.hasValue()) {
	    char c;
	    String val = v.getValue();
	    if (v.hasBackquote()) {
		boolean prior = false;
		int len = val.length();
		StringBuffer buf = new StringBuffer(len);
		for(int i = 0; i < len; ) {
		    // An unterminated backquote collects the rest of the value as code; the skip past the
		    // closing quote then moves i past len and ends the loop.
		    if (((c = val.charAt(i)) == '`')) {
			buf.setLength(0);
		        i++;
			while(i < len && (c = val.charAt(i)) != '`') {
			    buf.append(c);
		            i++;
			}
			if (prior)
			    out.print(" + ");
			out.print("ServletUtil.toString("); 
			out.print(buf.toString());
			out.print(")");
			prior = true;
			// skip the closing backquote
			i++;
		    } else { 
			buf.setLength(0);
			while(i < len && (c = val.charAt(i)) != '`') {
			    buf.append(c);
		            i++;
			}
			if (prior)
			    out.print(" + ");
			out.print('"');
			out.print(escapeJavaString(buf.toString()));
			out.print('"');
			prior = true;
		    }
		}
		// An empty value produces no segments, so an empty literal is printed to keep the
		// expression valid.
		if (!prior) {
		    out.print("\"\"");
		}
	    } else {
		// Text is quoted, with quotes and backslashes inside it escaped.
		out.print('"');
		out.print(escapeJavaString(val));
		out.print('"');
	    }
	} else {
	    out.print("null");
	}
    }

    /**
     * Only double quotes and backslashes are escaped; newlines and other control characters pass
     * through unchanged.
     */
    private static String escapeJavaString(String s) {
	StringBuffer b = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char ch = s.charAt(i);
	    if (ch == '"' || ch == '\\')
		b.append('\\');
	    b.append(ch);
	}
	return b.toString();
    }
}
