package com.sun.server.http.pagecompile.sgmlparser;

import com.sun.server.http.pagecompile.IndentPrintStream;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Builds a tree from parser callbacks with a stack of open enclosing nodes. The root sits at index
 * 0, and its null tag name never matches an end tag, so it is never popped.
 */
public class SGMLTreeBuilder implements SGMLTagsProcessor {

    protected final static boolean kDebug = false;

    protected Stack mStack;
    protected Vector mCommentNames;

    public SGMLTreeBuilder() {
	mStack = new Stack();
	// getRootNode can be overridden to supply another root type; the root starts with a null tag
	// name and zero offsets.
	EnclosingTagSGMLTree root = getRootNode();
	root.init(getContext(), null, 0, 0, 0, 0, null);
	mStack.push(root);
    }

    public EnclosingTagSGMLTree getRootNode() { return new EnclosingTagSGMLTree(); }
    public EnclosingTagSGMLTree getTop() { return (EnclosingTagSGMLTree)mStack.peek(); }
    public EnclosingTagSGMLTree getRoot() { return (EnclosingTagSGMLTree)mStack.elementAt(0); }
    public String getTopTag() { return getTop().getTagName(); }

    // if subclass supports tag constructors, override getTagClass
    public Class getTagClass(String tagName,
			     Attributes atts) {
	return null;
    }
    // if subclass supports comment constructors, override getCommentClass
    public Class getCommentClass(String tagName) {
	return null;
    }
    public Enumeration getCommentsEnumeration() {
	return null;
    }

    public void handleStartTag(String tag, 
			       int startOffset, int endOffset,
			       int startLine, int endLine,
			       Attributes atts) {

	EnclosingTagSGMLTree top = getTop();

	// A tag with no class is not a node: it becomes text of the enclosing node when that node
	// collects text, and is dropped otherwise.
	Class c = getTagClass(tag, atts);
	if (c != null) {
	    SGMLTree n = null;
	    try {
		Object o = c.newInstance();
		if (o instanceof SGMLTree) {
		    n = (SGMLTree)o;
		    n.init(top.getContext(), tag, startOffset, endOffset, startLine, endLine, atts);
		    getTop().addNode(n);
		    // Only nodes that expect an end tag become the new top; others stay leaves.
		    if (n.expectsEndTag()) {
			// add to the stack
			mStack.push(n);
		    }
		}
	    }
	    catch (IllegalAccessException e) {
	    }
	    catch (InstantiationException e) {
	    }
	    // n is still null when instantiation failed or the class is not an SGMLTree; the tag is
	    // then dropped after this message.
	    if (n == null) {
		System.out.println("*** SGMLTreeBuilder configuration error: can't construct: " + tag + " from class: " + c.getName());
	    }
	} else if (top.needsText()) {
	    // render the tag and attributes as text
	    top.addText("<");
	    top.addText(tag);
	    if (atts != null) {
		top.addText(atts.toString());
	    }
	    top.addText(">");
	}
    }

    public void handleEndTag(String tagName, int bufferStart, int bufferEnd, int start, int end) {
	// An end tag closes only the current top, matched case-insensitively; an end tag for any other
	// open node is treated as text, and that node stays open.
	if (tagName.equalsIgnoreCase(getTopTag())) {
	    getTop().setEndTag(tagName, bufferStart, bufferEnd, start, end);
	    mStack.pop();
	} else {
	    // not the end of the enclosing tag: render it as text
	    EnclosingTagSGMLTree top = getTop();
	    if (top.needsText()) {
		top.addText("</");
		top.addText(tagName);
		top.addText(">");
	    }
	}
    }

    public void handleComment(String comment, int startOffset, int endOffset, int startLine, int endLine) {
	EnclosingTagSGMLTree top = getTop();

	String commentType = getCommentName(comment);
	// getCommentClass has to return a class for every name the comments enumeration yields.
	if (commentType != null) {
	    Class c = getCommentClass(commentType);
	    SGMLTree n = null;
	    try {
		Object o = c.newInstance();
		if (o instanceof SGMLTree) {
		    n = (SGMLTree)o;
		    n.init(top.getContext(), comment, startOffset, endOffset, startLine, endLine, null);
		    getTop().addNode(n);
		}
	    }
	    catch (IllegalAccessException e) {
	    }
	    catch (InstantiationException e) {
	    }
	    if (n == null) {
		System.out.println("*** SGMLTreeBuilder configuration error: can't construct: " + comment + " from class: " + c.getName());
	    }
	} else if (top.needsText()) {
	    if (top.stripComments()) {
		// extract the comment content (strips off the leading -- and the trailing -->)
		top.addText(comment.substring(2, comment.length()-3));
	    } else {
		// render the comment as text
		top.addText("<!");
		top.addText(comment);
	    }
	}
    }

     // override this to customize markup handlings (!X that is not a comment <!- ... ->)
    public void handleMarkup(String markup, int startOffset, int endOffset, int startLine, int endLine) {
	if (getTop().needsText()) {
	    getTop().addText("<!");
	    getTop().addText(markup);
	}
    }

     // override this to customize content handling
    public void handleContent(String content, int startOffset, int endOffset, int startLine, int endLine) {
	if (getTop().needsText()) {
	    getTop().addText(content);
	}
    }

    public void handleEOF(int endOffset, int endLineNo) {
	// Only the current top gets the final offset and line; any other node still open keeps its
	// earlier values.
	getTop().setEndOffset(endOffset);
	getTop().setEndLine(endLineNo);
    }

    public String toString() {
	return new StringBuffer("SGMLTree: top=").append(getTop()).toString();
    }

    // uses an enumeration of comment prefixes to find the first match for this comment
    public String getCommentName(String comment) {
	if (mCommentNames == null) {
	    buildCommentNames();
	}
	if (mCommentNames != null) {
	    int size = mCommentNames.size();
	    for (int i=0; i<size; i++) {
		String cell = (String)mCommentNames.elementAt(i);
		if (isEnclosedBy(comment, cell)) {
		    return cell;
		}
	    }
	    return null;
	}
	return null;
    }

    // checks if the comment body starts and ends with prefix
    protected static boolean isEnclosedBy(String comment, String prefix) {
	int plen = prefix.length();
	int clen = comment.length();

	// The comment arrives as "--body-->" and must be at least five characters long. For "--%x%-->"
	// with prefix "%", clen is 8 and the body is "%x%".
	String contents = comment.substring(2, clen - 3);
	// The length test keeps the start and end matches from overlapping: "--%-->" with prefix "%"
	// gives 1 < 2 and is rejected.
	return (clen - 5) >= plen * 2 &&
	    contents.startsWith(prefix) &&
	    contents.endsWith(prefix);
    }

    /**
     * Synchronized so concurrent first calls build the list only once, which is why the null test
     * is repeated inside. A null enumeration leaves mCommentNames null, so later calls try again.
     */
    protected synchronized void buildCommentNames() {
	// get the enumeration of prefixes
	Enumeration comments = getCommentsEnumeration();
	// if names already built, return
	if (mCommentNames != null) return;
	// if there are no comments, return
	if (comments == null) return;
	mCommentNames = new Vector();
	while (comments.hasMoreElements()) {
	    mCommentNames.addElement(comments.nextElement());
	}
    }

    // errors are not handled by default
    public boolean handleErrors() {
	return false;
    }
    public void handleError(int lineNo, 
			    int columnNo,
			    String errorMessage,
			    String detail[]) {
    }

    public Object getContext() { return null; }


    /**
     * Parses standard input and prints the top node, which is the root unless tags were left open.
     */
    public static void main(String args[]) throws ParseError {
	SGMLTreeBuilder b = new SGMLTreeBuilder();
	SGMLTagsParser.parse(new InputStreamReader(System.in), b);

	IndentPrintStream ips = new IndentPrintStream(System.out);

	ips.println(b.getTop());
    }
}
