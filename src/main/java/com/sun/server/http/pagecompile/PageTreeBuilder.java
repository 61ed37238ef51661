package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.sgmlparser.Attribute;
import com.sun.server.http.pagecompile.sgmlparser.AttributeName;
import com.sun.server.http.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.http.pagecompile.sgmlparser.Attributes;
import com.sun.server.http.pagecompile.sgmlparser.EnclosingTagSGMLTree;
import com.sun.server.http.pagecompile.sgmlparser.ParseError;
import com.sun.server.http.pagecompile.sgmlparser.SGMLTagsParser;
import com.sun.server.http.pagecompile.sgmlparser.SGMLTreeBuilder;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 *  PageTreeBuilder builds a tree of SGMLParser.TagSGMLTree
 *  nodes, like SGMLTreeBuilder.  However, it adds and customizes
 *  a few default nodes:
 *
 *  <P>
 *  <LI> RewriteURLSGMLTree
 *  <LI> BackquoteSGMLTree
 *  <LI> ServletSGMLTree
 *  <LI> JavaSGMLTree
 *  <LI> ParamSGMLTree
 */

public class PageTreeBuilder extends SGMLTreeBuilder {

  /**
   * Each call to handleError replaces this, so only the last error is kept.
   */
  String mError;			// If non-null, the message PageProcessor
					// reports for a parse error
  
  protected static Class sRewriteURLClass = new RewriteURLSGMLTree().getClass();
  protected static Class sBackquoteClass = new BackquoteSGMLTree().getClass();
  
  /**
   *  Maps upper-case tag names to the classes that render them.
   */

  protected static Dictionary mTagsToClasses = new Hashtable();

  static {
    // Instances are built only to obtain their Class objects.
    mTagsToClasses.put ("SERVLET", (new ServletSGMLTree()).getClass());
    mTagsToClasses.put ("JAVA",(new JavaSGMLTree()).getClass());
    mTagsToClasses.put ("PARAM", (new ParamSGMLTree()).getClass());
  }


  public void parse (Reader in)
    throws ParseError
  {
    SGMLTagsParser.parse (in, this);
  }

  /**
   *  Returns an error message describing a problem the parsing/
   *  conversion process.  The PageProcessor will throw this
   *  error back to the user.
   */

  public String getError()
  {
    return mError;
  }

  /**
   *  Returns the tree class that handles the given tag, or null
   *  for an ordinary tag.
   */
  
  public Class getTagClass (String name, Attributes attributes) {
    // Here's how tags get mapped into objects
    // The order of these tests is important, because, for example, each tag could have backquotes.
    // They are in rough "most important to least" order.

    Class cls;

    // Keys in mTagsToClasses must be upper-case; tag names match regardless of case.
    cls = (Class) mTagsToClasses.get (name.toUpperCase());
    if (cls != null)
      return cls;

    // Tags with a rewritable URL attribute
    if (RewriteURLSGMLTree.getRewriteAttribute (name) != null)
      return sRewriteURLClass;

    if (attributes != null) {
      // See if the names or values of the tags contain backquotes
      for (int i = 0; i < attributes.numAttributes(); i++) {
	Attribute attr = attributes.getAttribute(i);

	AttributeName attName = attr.getName();
	AttributeValue attValue = attr.getValue();

	// The first attribute with a backquote in its name or value makes the whole tag a
	// BackquoteSGMLTree.
	if (attName.hasBackquote() || attValue.hasBackquote())
	  return sBackquoteClass;
      }

      return null;

    } else
      // Simple, unbackquoted, unattributed, non-special tag.
      return null;
  }

  //--------------------------------

  /**
   *  Returns true, so that errors are reported through handleError.
   */

  public boolean handleErrors()
  { return true; }

  public void handleError (int startLine, int line, String error, String []choices) 
  {
    // A null choices array signals a scanning error on a single char. Otherwise it is a parsing
    // error on a string.
    if (choices == null) {
      mError = "Encountered scanning error ";
      // A startLine of -1 means no start line is known, so only the ending line is reported.
      if (startLine != -1)
	mError += "starting at line: " + startLine + " ending";
      mError += " at line: " + line + ".\n" + 
	"The character: '" + error + "' was not expected";
    } else {
      mError = "Encountered parsing error at line: " + line + ".\n" +
	"The string: \"" + error + "\" was not expected.\n";
    }
  }

  //--------------------------------

  public EnclosingTagSGMLTree getRootNode() {
    // PageProcessor casts the parsed root to EnclosingPageSGMLTree, so this root type must be
    // kept.
    return new EnclosingPageSGMLTree();
  }

  /**
   *  Main is for testing.
   */

  public static void main (String argv[])
      throws ParseError
  {
    SGMLTreeBuilder comp = new PageTreeBuilder ();

    SGMLTagsParser.parse (new InputStreamReader (System.in), comp);

    IndentPrintStream ips = new IndentPrintStream (System.out);

    ips.println (comp.getTop());
    
  }
}
