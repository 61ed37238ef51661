package com.sun.server.webserver.pagecompile.sgmlparser;

import com.sun.server.webserver.pagecompile.IndentPrintStream;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * SGMLTreeBuilder class builds a tree of SGMLTree nodes according to
 * the input of an SGMLparser input stream.
 *
 */
public class SGMLTreeBuilder
    implements SGMLTagsProcessor
{
    protected static final boolean kDebug = false;
    
    /**
     * Stack of open nodes; the root pushed by the constructor is at index 0, and getTop and
     * getRoot cast entries to EnclosingTagSGMLTree.
     */
    protected Stack mStack = new Stack();
    protected Vector mCommentNames;

    public SGMLTreeBuilder()
    {
	// Called from the constructor, so an override of getRootNode runs before subclass fields are
	// set.
	TagSGMLTree root = getRootNode();
	
	// The root has no tag name and covers offset 0 until handleEOF sets its end.
	root.init(getContext(), null, 0, 0, 0, 0, null);
	
	mStack.push(root);
    }

    /**
     * May be overridden to supply a different root node.
     */
    public EnclosingTagSGMLTree getRootNode()
    {
	return new EnclosingTagSGMLTree();
    }

    public EnclosingTagSGMLTree getTop()
    {
	return (EnclosingTagSGMLTree)mStack.peek();
    } 

    public EnclosingTagSGMLTree getRoot()
    {
	return (EnclosingTagSGMLTree)mStack.elementAt(0);
    } 

    public String getTopTag()
    {
	return getTop().getTagName();
    }

    /**
     * This method must be overridden in a subclass to provide the
     * SGMLTree class descendant that parses tag and attribute
     * combinations.  If null, the tag is added to the current node
     * as text.  A class descendant
     * must have a public no-argument constructor for use by 
     * Class.newInstance().
     */
    public Class getTagClass(String tag, Attributes atts)
    {
	return null;
    }

    /**
     * This method may be overridden in a subclass to provide the
     * SGMLTree class descendant that parses comments with the given name.
     * A class descendant
     * must have a public no-argument constructor for use by 
     * Class.newInstance().
     */
    public Class getCommentClass(String comment)
    {
	return null;
    }

    /**
     * If getCommentClass is overridden to return a non-null class,
     * then to enable the tree generator to limit processing to those
     * comments returning a non-null class, this method should also
     * be overridden to return an enumeration of the possible comment names
     * to be matched.
     */
    public Enumeration getCommentsEnumeration()
    {
	return null;
    }
    
    public void handleStartTag(String tag, int startOffset, int endOffset, 
			       int startLine, int endLine, Attributes atts)
    {
	EnclosingTagSGMLTree current = getTop();
	Class cls;
	
	// Tags inside a node that ignores contained tags, or with no mapped class, fall through to the
	// text branch.
	if ((!current.ignoreContainedTags()) &&
	    ((cls = getTagClass(tag,atts)) != null)) {
	    Object node;
	    SGMLTree tree = null;

	    try {
		node = cls.newInstance();

		if (node instanceof SGMLTree) {
		    tree = (SGMLTree)node;
		    tree.init(current.getContext(), tag,
			      startOffset, endOffset, 
			      startLine, endLine,
			      atts);
		    
		    // The node is added to its parent before being pushed, so it stays in the tree even if
		    // its end tag never arrives.
		    getTop().addNode(tree);
		    
		    if (tree.expectsEndTag()) {
			mStack.push(tree);
		    }
		} 
	    } catch (IllegalAccessException e) {
		
	    } catch (InstantiationException ei) {
		
	    }

	    // Reached when construction failed or the class is not an SGMLTree; the tag is then
	    // dropped, not kept as text.
	    if (tree == null) {
		System.out.println("*** SGMLTreeBuilder configuration error: can't construct: "+
				   tag+" from class: "+cls.getName());
	    }
	    
	    
	} else {
	    if (current.needsText()) {
		current.addText("<");
		current.addText(tag);
		if (atts != null) {
		    current.addText(atts.toString());
		}
		current.addText(">");
	    }
	}

    }

    public void handleEndTag(String tag, int startOffset, int endOffset, 
			     int startLine, int endLine)
    {
	// Only an end tag matching the innermost open node closes it, ignoring case; other end tags
	// become text, so no outer node is popped early.
	if (tag.equalsIgnoreCase(getTopTag())) {
	    
	    getTop().setEndTag(tag, startOffset,endOffset, startLine,endLine);
	    mStack.pop();
	    
	} else {
	    EnclosingTagSGMLTree current = getTop();
	    if (current.needsText()) {
		current.addText("</");
		current.addText(tag);
		current.addText(">");
	    }
	}
    }

    public void handleComment(String comment, int startOffset, int endOffset, 
			      int startLine, int endLine)
    {
	EnclosingTagSGMLTree current = getTop();
	String prefix;

	if ((prefix = getCommentName(comment)) != null) {
	    // A non-null name means getCommentsEnumeration listed it, so getCommentClass is expected
	    // to return a class here.
	    Class cls = getCommentClass(prefix);
	    SGMLTree tree = null;
	    
	    try {
		Object node = cls.newInstance();
		
		if (node instanceof SGMLTree) {
		    
		    tree = (SGMLTree)node;
		    
		    tree.init(current.getContext(), comment,
			      startOffset, endOffset, 
			      startLine, endLine,
			      null);
		    
		    getTop().addNode(tree);
		}
	    } catch (IllegalAccessException e) {
		
	    } catch (InstantiationException ei) {
		
	    }
	    
 
	    if (tree == null){
		System.out.println("*** SGMLTreeBuilder configuration error: can't construct: "+
				   comment+" from class: "+cls.getName());
	    }
	} else {
	    if (current.needsText()) {
		if (current.stripComments()) {
		    // Drops the first two and last three characters, matching the length test in
		    // isEnclosedBy.
		    current.addText(comment.substring(2,comment.length()-3));
		} else {
		    // The comment text passed in lacks the leading "<!" delimiter, which is put back here.
		    current.addText("<!");
		    current.addText(comment);
		}
	    }
	}
    }

    public void handleMarkup(String markup, int startOffset, int endOffset, 
			     int startLine, int endLine)
    {

	EnclosingTagSGMLTree current = getTop();
	if (current.needsText()) {
	    current.addText("<!");
	    current.addText(markup);
	}
    }

    public void handleContent(String content, int startOffset, int endOffset, 
			      int startLine, int endLine)
    {

	EnclosingTagSGMLTree current = getTop();

	if (current.needsText()) {
	    current.addText(content);
	}
    }

    public void handleEOF(int offset, int lineNo)
    {
	getTop().setEndOffset(offset);
	getTop().setEndLine(lineNo);
    }

    public String toString()
    {
	return new StringBuffer().append("SGMLTree: top=")
	    .append(getTop()).toString();
    }

    public String getCommentName(String comment)
    {
	// The list is built once; if the enumeration is null it stays null, and each call tries again.
	if (mCommentNames == null) {
	    buildCommentNames();
	}

	if (mCommentNames != null) {
	    for (int i = 0,size = mCommentNames.size();i < size;i++) {
		String name = (String)mCommentNames.elementAt(i);
		if (isEnclosedBy(comment, name)) {
		    return name;
		}
	    }

	    return null;
	}
	return null;
    }
    
    protected static boolean isEnclosedBy(String comment, String left)
    {
	int llen = left.length();
	int clen = comment.length();
	// A comment shorter than five characters makes this substring throw.
	String inner = comment.substring(2,clen-3);

	// The name must fit at both ends without overlap; for name "x" the comment needs at least
	// seven characters.
	if ((clen - 5 >= llen*2) && inner.startsWith(left) &&
	    (inner.endsWith(left))) return true;

	return false;
    }

    protected synchronized void buildCommentNames()
    {
	Enumeration e = getCommentsEnumeration();

	if ((mCommentNames == null) && (e != null)) {
	    mCommentNames = new Vector();
	    while (e.hasMoreElements()) {
		mCommentNames.addElement(e.nextElement());
	    }
	}
    }

    public boolean handleErrors()
    {
	return false;
    }

    public void handleError(int lineNo, int colNo, String text, String[] args)
    {

    }

    public Object getContext()
    {
	return null;
    }

    public static void main(String[] args)
	throws ParseError
    {
	SGMLTreeBuilder builder = new SGMLTreeBuilder();
	
	SGMLTagsParser.parse(new InputStreamReader(System.in), builder);

	IndentPrintStream ps = new IndentPrintStream(System.out);
	ps.println(builder.getTop());

    }
}
