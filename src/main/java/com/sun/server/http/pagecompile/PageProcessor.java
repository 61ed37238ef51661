package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.sgmlparser.EnclosingTagSGMLTree;
import com.sun.server.http.pagecompile.sgmlparser.ParseError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Converts an html-like page source file into a Java source file, 
 *  given an InputStream pointing to the source html-like source file 
 *  and an output file name.
 *  <p>
 *  PageProcessor uses the {@link PageTreeBuilder} class to 
 *  parse the InputStream into a hierarchy of {@link PageSGMLTree}
 *  instances, and then converts the resulting TagSGMLTree instances into 
 *  a Java source file.
 *  <p>
 *  The resulting Java source file, when compiled will provide a Servlet
 *  that can be invoked on the original html-like source file.
 */

public class PageProcessor
{
  /**
   * Constant false, so code guarded by it is never compiled in.
   */
  final static boolean kDebug = false;

  /**
   * When null, sourceToJava uses a plain PageTreeBuilder. Otherwise the class must be a
   * PageTreeBuilder subclass with an accessible no-argument constructor.
   */
  Class mPageTreeBuilderClass;
  Vector		mDefaultImports = new Vector();
  
  String mDefaultPageClassName = "HttpServlet";
  String mRequestClassName     = "HttpServletRequest";
  String mResponseClassName    = "HttpServletResponse";	

  public void setPageBuilderClass (Class pageBuilderClass) {
    mPageTreeBuilderClass = pageBuilderClass;
  }

  /**
   *  Converts an html-like page source file into a Java source file, 
   *  given an InputStream pointing to the source html-like source file 
   *  and an output file name.
   *
   *  @param path		The path of <code>inputPage</code>.
   */

  public void sourceToJava (String path, String inputPageName, InputStream inputPage, String encoding, 
                           File outputFile, String className,
			    String packageName)
    throws PageCompileException
    
  {
    EnclosingTagSGMLTree root = null; 
    PageTreeBuilder treeBuilder = null;
    
    try {
      InputStreamReader inputPageReader;
      if (encoding == null)
	inputPageReader = new InputStreamReader (inputPage);
      else
	inputPageReader = new InputStreamReader (inputPage, encoding);

      try {
	if (mPageTreeBuilderClass == null)
	  treeBuilder = new PageTreeBuilder ();
	else
	  treeBuilder = (PageTreeBuilder) mPageTreeBuilderClass.newInstance();

	treeBuilder.parse (inputPageReader); 
	root = treeBuilder.getRoot();

      } catch (InstantiationException instEx) {
	System.out.println ("PageProcessor can't instance PageTreeBuilder class" + instEx);
      } catch (IllegalAccessException illEx) {
	System.out.println ("PageProcessor can't instance PageTreeBuilder class" + illEx);
      }

    } catch (ParseError perr) {
      String parseError;

      // A message recorded by the builder's handleError, which carries line numbers, takes
      // precedence over the ParseError's own text.
      if (treeBuilder != null)
	parseError = treeBuilder.getError();
      else
	parseError = null;

      if (parseError == null)
	parseError = perr.toString();

      throw new PageCompileException ("\n\n" + parseError);

    } catch (UnsupportedEncodingException uex) {
      throw new PageCompileException (uex.toString());
    }

    FileOutputStream fileOut = null;

    try { // catch IOException
      fileOut = new FileOutputStream (outputFile);
      PrintWriter writer = new PrintWriter (new EscapedUnicodeWriter (fileOut));
      
      outputJavaSource (path, inputPageName, encoding, 
			writer, className, packageName, (EnclosingPageSGMLTree) root);
      writer.flush();

    } catch (IOException ex) {
      throw new PageCompileException (ex.toString());
        
    } catch (PageCompileException compileExp) {
      
      // The stream is closed before the delete because an open file may not be removable. Setting
      // fileOut to null keeps the finally block from closing it a second time.
      try { if (fileOut != null) fileOut.close (); fileOut = null; } catch (IOException ex) {}
      outputFile.delete ();
      throw compileExp;
      
    } finally {
      try { if (fileOut != null) fileOut.close (); } catch (IOException ex) {}
    }
  }
  
  /**
   *  Convert the given EnclosingPageSGMLTree into a Java source
   *  stream.
   */

  protected void outputJavaSource (String path, String inputPageName, String encoding,
				   PrintWriter writer, String className, 
				   String packageName,
				   EnclosingPageSGMLTree tree) throws PageCompileException
  {
    // Works on a copy so that imports declared by one page never build up in the shared default
    // list across calls.
    Vector imports = (Vector) mDefaultImports.clone();
    Vector extendsVec = new Vector ();
    Vector implementsVec = new Vector ();
    Class base = null;
      
    tree.extractClassInfo (imports, extendsVec, implementsVec);
    
    String extendsClas = null;

    // Only one extends declaration is accepted. A page that declares two is rejected rather than
    // silently using the first.
    if (extendsVec.size() > 0) {
      extendsClas = (String) extendsVec.elementAt(0);
      if (extendsVec.size() > 1)
	throw new PageCompileException ("Only one 'extends' declaration allowed");
    }

    if (extendsClas != null) {
      try {
	// The base class must be loadable at compile time. It is passed to RenderContext as a Class,
	// not just a name.
	base = findClass (extendsClas, imports);
      } catch (IllegalArgumentException illArgEx) {
	throw new PageCompileException ("Illegal format of class name.  " +
					"Can't extend page from: " + extendsClas, 
					illArgEx);
      }
    }

    RenderContext context = 
      new RenderContext (this, writer, 
			 path, inputPageName, base, new Hashtable(),
			 encoding);
    String contentOutputStart;
    String contentOutputEnd;
    // A null encoding means raw bytes go to a ServletOutputStream. Otherwise chars go to a
    // PrintWriter in that encoding. outputLocalVariables and outputServiceEnd make the same
    // choice, so all three must agree.
    if (encoding == null) {
      contentOutputStart = "      __fileData.writeBytes (";
      contentOutputEnd = ", out);";
    }
    else {
      contentOutputStart = "      __fileData.writeChars (";
      contentOutputEnd = ", out);";
    }
    context.setContentOutput (contentOutputStart,
			      contentOutputEnd);

    // Print out class and init methods

    outputPackageName (writer, packageName);
    writer.println();
    
    outputImports (writer, imports);
    writer.println();

    outputClassHeader (writer, className, extendsClas, implementsVec);
    writer.println ("{");
    // Indent for the class body. The service method's and the try block's indents are pushed later
    // and popped in outputServiceEnd.
    context.pushIndent();
    
    // Print out the class data
    tree.renderClass (writer, context);

    // Print out the static initializer
    outputInit (context, tree);
    
    // Print out the service header, declair the local vars
    outputServiceHeader (context, "service");
    outputLocalVariables (context);

    writer.println();
    
    // Print out the service body and end it
    outputServiceBody (context, tree);
    outputServiceEnd (context);
    
    writer.println ("}");
  }

  /**
   *  Finds the real class given the class name and a
   *  Vector of import statements.  Returns the found class,
   *  or throws an error if it can't be found.
   *
   *  @param className	      This can be
   *				just a class name ("MyPage"), in which
   *				case "imports" is searched, or a fully
   *				qualified class name ("com.example.pages.MyPage").
   */

  Class findClass (String className, Vector imports)
    throws PageCompileException, IllegalArgumentException
  {
    // The do-while always makes the first pass, so the bare name is tried even when imports is
    // empty.
    int i = -1;			// -1 = none, 0+ = imports.elementAt (i)
    Class found = null;

    do {
      String candidateClasName;

      // The name as given is tried first, then each import in order; the first class that loads
      // wins.
      if (i == -1)
	candidateClasName = className;
      else {
	String importClass = ((String) imports.elementAt (i)).trim();
	// A wildcard import "com.example.pages.*" with className "MyPage" yields
	// "com.example.pages.MyPage".
	if (importClass.endsWith ("*")) {
	  String importPackage = importClass.substring (0, importClass.length() - 1);
	  candidateClasName = importPackage + className;

	} else if (importClass.endsWith (className))
	  candidateClasName = importClass;

	else
	  candidateClasName = null;
      }
      
      try {
	if (candidateClasName != null)
	  found = Class.forName (candidateClasName);

      } catch (ClassNotFoundException cnfex) { }
      i++;
    } while (found == null && i < imports.size());

    if (found == null)
      throw new PageCompileException ("Cannot find class to extend page from: " + className);

    return found;
  }
  
  /**
   *  Print the package of the class, if any.
   */

  protected void outputPackageName (PrintWriter out, String packageName)
  {
    if (packageName != null)
      out.println ("package " + packageName + ";");
  }

  /**
   *  Print the imports.
   */

  protected void outputImports (PrintWriter out, Vector imports)
  {
    for (int i = 0; i < imports.size(); i++)
      out.println ("import " + imports.elementAt (i) + ";");
  }

  /**
   *  Print the class's header, specifying the class it
   *  extends and interfaces it implements.
   */

  protected void outputClassHeader (PrintWriter out, String className,
				    String extendsClas, Vector implementsClasses)
  {
    // The newline comes after the class name only. extends and implements share the next line, and
    // the caller prints "{" after the trailing space.
    out.println ("public class " + className);
    
    if (extendsClas == null)
      extendsClas = getDefaultPageClassName();

    // If no extends was declared and the default page class name is null, no extends clause is
    // written.
    if (extendsClas != null)
      out.print ("extends " + extendsClas);

    if (implementsClasses.size() > 0) {
      out.print (" implements ");
      for (int i = 0; i < implementsClasses.size(); i++) {
	out.print (implementsClasses.elementAt(i));
	if (i != implementsClasses.size() -1)
	  out.print (", ");
      }
      out.print (" ");
    }
    
  }

  protected String getDefaultPageClassName () {
    return mDefaultPageClassName;
  }

  public void setDefaultPageClassName (String className) {
    mDefaultPageClassName = className;
  }

  protected String getRequestClassName () {
    return mRequestClassName;
  }

  public void setRequestClassName (String className) {
    mRequestClassName = className;
  }

  protected String getResponseClassName() {
    return mResponseClassName;
  }

  
  public void setDefaultImports (Vector v) {
    mDefaultImports = v;
  }
  
  public void setResponseClassName (String className) {
    mResponseClassName = className;
  }
  
  /**
   *  Print the static initializer, representing the initialization
   *  portion of the tags.
   *
   */

  protected void outputInit (RenderContext context, EnclosingPageSGMLTree tree)
  {
    context.out.println ("");
    context.out.println ("//-------------------------------");
    context.println ("static {");
    context.pushIndent();

    tree.renderInit (context.out, context);

    context.popIndent();
    context.println ("}");
  }

  /**
   *  Print the header for the service method.
   */

  protected void outputServiceHeader (RenderContext context,
				      String serviceMethod)
  {
    context.println ("");
    context.println ("//-------------- The service method");

    context.print ("public void ");
    context.out.print (serviceMethod);
    context.out.print (" (");
    context.out.print (mRequestClassName);
    context.out.println (" request,");
    context.print ("                       ");
    context.out.print (mResponseClassName);
    context.out.println (" response)");
    context.println ("    throws ServletException, IOException");

    context.println ("{");
    context.pushIndent();
  }
  
  /**
   *  Print the local variable declariations for the service
   *   method.
   */

  protected void outputLocalVariables (RenderContext context)
  {
    // File.lastModified returns 0 for a missing file. The timestamp is embedded as a long literal,
    // e.g. "1234L", in the generated getFile call.
    long lastModified = (new File (context.getInputFile())).lastModified();

    if (context.getEncoding() == null)
      context.println ("ServletOutputStream out = response.getOutputStream ();");
    else
      context.println ("PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), \""  + context.getEncoding() + "\"));");
    
    if (context.getEncoding() == null) {
      context.println ("ByteFileData __fileData = null;");
      // This try block is closed by outputServiceEnd, whose finally releases __fileData.
      context.println ("try {");
      context.pushIndent();
      context.println ("__fileData = (ByteFileData) ServletUtil.getFileCache(this).getFile(\"" + 
		       toJavaString(context.getInputFile()) + "\", null, " + lastModified + "L);");
    }
    else {
      context.println ("CharFileData __fileData = null;");
      context.println ("try {");
      context.pushIndent();
      context.println ("__fileData = (CharFileData) ServletUtil.getFileCache(this).getFile(\"" + 
		       toJavaString(context.getInputFile()) + "\", \"" + 
		       context.getEncoding() + "\", " +
		       lastModified + "L);");
    }

    // The generated service refuses to run if the file cache returns no data for the embedded
    // timestamp.
    context.println ("if (__fileData == null) throw new ServletException(\"FileChanged\");");
  }

  /**
   *  Print the body of the service method.  This generates the service portion
   *  of all the tags.
   */
  
  protected void outputServiceBody (RenderContext context, EnclosingPageSGMLTree tree)
    throws PageCompileException
  {
    // Rendering starts at offset 0, line 1, the beginning of the page source.
    context.setCurrentPosition (0, 1);
    
    tree.renderService (context.out, context);

    // Writes out whatever page content follows the last tag, up to the end of the tree.
    context.renderToOffset (tree.getEndOffset(), tree.getEndLine());

    // Tag errors are collected in the context during rendering and reported together once the
    // whole body is generated.
    String errorText = context.getErrorText();
    if (errorText != null)
      throw new PageCompileException (errorText);
  }

  /**
   *  Print the end of the service method, and clean up the
   *  pushIndent()'s.
   */
  
  protected void outputServiceEnd (RenderContext context)
  {
    // Only the encoded PrintWriter created in outputLocalVariables is closed here; the
    // ServletOutputStream is left open.
    if (context.getEncoding() != null)
      context.println ("out.close();");
    // Closes the try block opened in outputLocalVariables.
    context.popIndent();
    context.println ("}");

    context.println ("finally {");
    context.pushIndent();
    context.println ("if (__fileData != null) __fileData.close();");
    context.popIndent();
    context.println ("}");

    // Closes the service method pushed in outputServiceHeader.
    context.popIndent();
    context.println ("}");
  }

  //-----------------------------------------------------------------------
  
  protected static String toJavaString (String in) {
    int len = in.length();
    StringBuffer result = new StringBuffer (len);
    
    for (int i = 0; i < len; i++) {
      char c = in.charAt(i);
      if (c < 0 || c > 255) {
	result.append ("\\u");
	result.append (sHexDigits [(c >> 12) & 0xf]);
	result.append (sHexDigits [(c >> 8) & 0xf]);
	result.append (sHexDigits [(c >> 4) & 0xf]);
	result.append (sHexDigits [c & 0xf]);

      } else {
	String val = sCharStrings [c];
	if (val == null)
	  result.append (c);
	else
	  result.append (val);
      }
    }
    return result.toString();
  }
  
  final protected static char[] sHexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
				      '8', '9', 'a', 'b', 'c',
				      'd', 'e', 'f'};

  final protected static String[] sCharStrings = charStrings ();

  /**
   *  Utility function returns an array of Strings that when indexed by a character,
   *  returns a String representing how that character should be displayed in a 
   *  JavaString.  For instance, indexing the result with '\n' will return the
   *  string "\\n".  At the same time, if you can just display the character,
   *  for instance indexing with 'A', null will be returned.
   */

  protected static String[] charStrings()
  {
    // One entry per char value 0 to 255; toJavaString never indexes past 255.
    String[] result = new String [256];

    for (int j = 0; j < 256; j++) {

      if (j >= 32 && j <= 126)	// Display these chars literally
	result[j] = null;
      
      else {
	// A three-digit octal escape covers 0 to 255 (at most \377). For example 7 gives "\007" and
	// 200 gives "\310".
	char c[]  = new char[4];
	c[0] = '\\';
	c[1] = (char)((char)((j >> 6) & 3) + '0');
	c[2] = (char)((char)((j >> 3) & 7) + '0');
	c[3] = (char)((char)(j & 7) + '0');
	result[j] = (new String (c));
      }
    }

    result ['\n']= "\\n";
    result ['\t'] = "\\t";
    result ['\b'] = "\\b";
    result ['\r'] = "\\r";
    result ['\f'] = "\\f";
    // The backslash and both quote marks are printable but still need escaping inside a Java
    // string literal.
    result ['\\'] = "\\\\";
    result ['\''] = "\\'";
    result ['\"'] = "\\\"";
    
    return result;
  }

  //---------------------- Creates java Strings.

  /**
   *  Takes a arbitrary String, like "foo.bar" or "foo-bar", and converts this into a string that
   *  can be used as an identifier in Java.  We do this by using the following scheme:
   *
   *    If the letter already occurs in the string, make it double (as in, foo_bar becomes
   *    _foo__bar.)  The letter '_' is the only letter that occurs already.
   *    
   *    Then take dashes '-' and convert them into "_s".  Convert dots "." and into "_x".  
   *    Convert '$' into "_S".  Thse scheme stays alive as long as we put all possible
   *    strings together with the "_" prefix.
   *
   *    Then, if the letter is still not valid, make it _ + some hex digits.
   */
  public static String toJavaName (String in)
  {
    // The leading "_" makes the result a valid identifier even when the input starts with a digit
    // or is empty. An empty input yields "_".
    StringBuffer buf = new StringBuffer ("_");

    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt (i);
      if (c == '_')
	buf.append ("__");

      else if (c == '.')
	buf.append ("_x");

      else if (c == '-')
	buf.append ("_s");

      else if (c == '$')
	buf.append ("_S");

      else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
	       || c >= 256)
	buf.append (c);

      else {
	// Any other char becomes "_" plus four hex digits, e.g. a space becomes "_0020".
	buf.append ('_');
	buf.append (hexDigit ((c >> 12) & 0xf));
	buf.append (hexDigit ((c >> 8) & 0xf));
	buf.append (hexDigit ((c >> 4) & 0xf));
	buf.append (hexDigit (c & 0xf));
      }
    }

    return buf.toString();
  }

  /**
   * Expects 0 to 15 and returns the lower-case hex digit.
   */
  protected static char hexDigit (int digit) {
    if (digit < 10)
      return (char) ('0' + digit);
    else
      return (char) ('a' + digit - 10);
  }

  public static void main(String[] args) throws PageCompileException, IOException
  {
    // args[0] is the input page, args[1] the output .java file. The platform default encoding is
    // used.
    File outputFile = new File (args[1]);
    File inputFile = new File (args[0]);

    PageProcessor pp = new PageProcessor();
    pp.sourceToJava (args[0], args[0], new FileInputStream(inputFile), null, outputFile, "SampleClass", "example.SamplePackage");
  }

}
