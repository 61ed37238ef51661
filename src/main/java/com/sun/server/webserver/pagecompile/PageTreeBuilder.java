package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.Attribute;
import com.sun.server.webserver.pagecompile.sgmlparser.AttributeName;
import com.sun.server.webserver.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.webserver.pagecompile.sgmlparser.Attributes;
import com.sun.server.webserver.pagecompile.sgmlparser.EnclosingTagSGMLTree;
import com.sun.server.webserver.pagecompile.sgmlparser.ParseError;
import com.sun.server.webserver.pagecompile.sgmlparser.SGMLTagsParser;
import com.sun.server.webserver.pagecompile.sgmlparser.SGMLTreeBuilder;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Dictionary;
import java.util.Hashtable;

/********************************************************************************
 * Catch markup building events and create an SGMLTree out of it so that later we can
 * turn it into a servlet.
 ********************************************************************************/

public class PageTreeBuilder extends SGMLTreeBuilder {

  /**
   * Classes are looked up by building a throwaway instance; getTagClass returns these for URL
   * rewriting and backquoted attributes.
   */
  protected static Class sRewriteURLClass = (new RewriteURLSGMLTree()).getClass();
  protected static Class sBackquoteClass = (new BackquoteSGMLTree()).getClass();

  // When each of these tags are seen, use the associated PageSGMLTree
  // subtype.
  protected static Dictionary mTagsToClasses = new Hashtable();
  
  static {
    // Keys are uppercase because getTagClass uppercases the tag before the lookup, making tag
    // matching case insensitive.
    mTagsToClasses.put("SERVLET",  (new ServletSGMLTree()).getClass()); 
    mTagsToClasses.put("JAVA",     (new JavaSGMLTree()).getClass()); 
    mTagsToClasses.put("PARAM",    (new ParamSGMLTree()).getClass()); 
  }

  String mError;

  public PageTreeBuilder () {
  }

  /***********************************************************
   * Parse the java html source file
   * @param input is a Reader which contains the JavaHTML source.
   * @exception ParseError - If a parse error occured in building the tree.
   ***********************************************************/

  public void parse (Reader input)  throws ParseError {
    // ---------------------------- read in the file come parse time.
    SGMLTagsParser.parse(input, this);
  }

  /** Get the error message from the last parse */
  public String getError () {
    return mError;
  }


  /***********************************************************
   * Return a particular subclass of the PageSGMLTree for a tag, if one
   * has been implemented.
   *
   * @param tag is the presumably well understood tag name
   * @param attributes is the attribute list of the tag
   * @return A subclass to render the object or null
   ***********************************************************/

  public Class getTagClass (String tag, Attributes attributes) {
    // By default, just return the hash table on the tag name.
    Class cl = (Class) mTagsToClasses.get(tag.toUpperCase());
    // An explicit tag mapping wins over URL rewriting, and URL rewriting wins over backquote
    // handling.
    if (cl  != null)
      return cl;
    else {
      // Then see if it needs to be rewritten.
      if (RewriteURLSGMLTree.getRewriteAttribute(tag) != null)
        return sRewriteURLClass;
      // Otherwise see if any attribute needs backquote handling.
      else if (attributes != null) {
        for (int i  = 0; i < attributes.numAttributes(); i++) {
          Attribute a = attributes.getAttribute(i);
          AttributeName name = a.getName();
          AttributeValue value = a.getValue();
          // One backquote in any attribute name or value is enough to pick the backquote renderer
          // for the whole tag.
          if (name.hasBackquote() || value.hasBackquote())
            return sBackquoteClass;
        }
      }
      // Null means the tag gets no special renderer.
      return null;
    }
  }

    /** Tell the parser that this builder handles errors itself
     */
  public boolean handleErrors () {
      // Returning true makes the parser call handleError, which stores the message read back by
      // getError.
      return true;
  }
  
  public void handleError (int startLine, int currentLine, String badText, String[] expecting) {
      // A null expecting list marks a scanning error; a start line of -1 leaves the starting line
      // out of the message.
      if (expecting == null)
          mError = "Encountered scanning error " +
              ((startLine != -1) ? "starting at line: " + startLine + " ending" : "") +
              " at line: " + currentLine + ".\n" +
              "The character: '" + badText + "' was not expected";
      else
          mError = "Encountered parsing error at line: " + currentLine + ".\n" +
                "The string: \"" + badText + "\" was not expected.\n" ;
  }

  /********************************************************************************
   * getRootNode is an override for the same method from the parent
   * class SGMLTreeBuilder.  It returns the object at the root of the
   * tree.
   *
   * @return a SGMLTree which is at the top of the tree hiearchy. This
   *         is always an instance of EnclosingTagSGMLTree
   *********************************************************************************/

  public EnclosingTagSGMLTree getRootNode () {
    // Overridden so the tree root is an EnclosingPageSGMLTree, the type PageProcessor casts the
    // result to.
    return new EnclosingPageSGMLTree();
  }

  static public void main(String[] a) 
    throws ParseError
    {
	SGMLTreeBuilder stb = new PageTreeBuilder();
	SGMLTagsParser.parse(new InputStreamReader(System.in), stb);
	IndentPrintStream is = new IndentPrintStream(System.out);
	
	is.println(stb.getTop());
    }

}
