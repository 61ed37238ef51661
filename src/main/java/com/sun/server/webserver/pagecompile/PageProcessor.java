package com.sun.server.webserver.pagecompile;

import com.sun.server.webserver.pagecompile.sgmlparser.EnclosingTagSGMLTree;
import com.sun.server.webserver.pagecompile.sgmlparser.ParseError;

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

/*******************************************************************
 * PageProcessor handles processes a  file that has been interpreted by
 * a PageTreeBuilder object.
 * <p>
 * The Output of this object is a .JAVA file.
 *
 *******************************************************************/

public class PageProcessor {

  // --------------------- debugging information
  static final boolean kDebug = false;

  // --------------------- settable parameters
  Class mPageTreeBuilderClass;
  Vector mDefaultImports = new Vector();
  // The HttpServlet class name to extend from if no other is specified
  String mDefaultPageClassName = "HttpServlet";
  
  // The request and response class names used in the service method
  String mRequestClassName = "HttpServletRequest";
  String mResponseClassName = "HttpServletResponse";

  /**
   * Built once per class load; indexes 0 to 255 give the escaped literal form of that character,
   * or null when it can be written as is.
   */
  protected static final String[] sCharStrings = charStrings();
  /**
   * Lowercase hex digits used by toJavaString to write a character above 255 as a four digit
   * unicode escape.
   */
  protected static final char[] sHexDigits = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  /** Set the PageTreeBuilder subclass used to parse pages */
  public void setPageBuilderClass (Class pageTreebuilderClass) {
    mPageTreeBuilderClass = pageTreebuilderClass;
  }

  /****************************************
   * Read an SGML file stream and write it out as Java source.
   *
   * @throws PageCompileException - Any errors
   ****************************************/

  public void sourceToJava (String sourceName, String logicalName, InputStream is, String encoding, 
                            File outputFile, String className, String packageName) throws PageCompileException {

    // ------------------- Turn the File into a SGMLTree
    String             error   = null;
    EnclosingTagSGMLTree tree    = null;
    PageTreeBuilder      builder = null;

    // The outer try turns a parse error or an unknown encoding name into a PageCompileException;
    // the inner one only handles reflection failures.
    try {
      InputStreamReader reader;
      // With no encoding the platform default charset decodes the page, and the generated code
      // later serves raw bytes instead of chars.
      if (encoding == null)  reader = new InputStreamReader(is);
      else                   reader = new InputStreamReader(is, encoding);

      try {
        // Use regular builder or a defined one
        if (mPageTreeBuilderClass == null)
          builder = new PageTreeBuilder();
        else
          builder = (PageTreeBuilder) mPageTreeBuilderClass.newInstance();
        
        // Parse the file
        builder.parse(reader);

        // and get the output
        tree = builder.getRoot();
      }
      catch (InstantiationException e) {
        // Instantiation failures are only printed, so tree stays null and the null tree is passed
        // on to outputJavaSource.
        System.out.println("PageProcessor can't instance PageTreeBuilder class" + e);
      }
      catch (IllegalAccessException e) {
        System.out.println("PageProcessor can't instance PageTreeBuilder class" + e);
      }
    }
    catch (ParseError e) {
      // The builder's own message is preferred because handleErrors makes the parser report
      // through handleError; the exception text is the fallback.
      if (builder != null) error = builder.getError();
      if (error == null) error = e.toString();
      throw new PageCompileException("\n\n" + error);
    }
    catch (UnsupportedEncodingException e) { 
      throw new PageCompileException(e.toString()); 
    }
    
    // ------------------------- Output the PJH file as .java file
    FileOutputStream outputStream = null;
    try {
        outputStream = new FileOutputStream(outputFile);
        // Output goes through the escaping writer so characters outside what the stream can hold
        // are still written to the .java file.
        EscapedUnicodeWriter escaper = new EscapedUnicodeWriter(outputStream);
        PrintWriter            writer  = new PrintWriter (escaper);

        // The cast assumes the builder's root is an EnclosingPageSGMLTree, which
        // PageTreeBuilder.getRootNode provides.
        outputJavaSource(sourceName, logicalName,
                         encoding, writer, className, packageName, 
                         (EnclosingPageSGMLTree) tree);
        writer.flush();
    }
    catch (IOException ioe) {
        throw new PageCompileException(ioe.toString());
    }
    catch (PageCompileException pce)  {
      // If there is an error, make sure to close and delete the file
        // so that a broken file doesn't stay around.
      try {
          // On a compile error the partial file is closed before deleting it, since an open stream
          // can keep delete from working on some platforms.
          if (outputStream != null) outputStream.close();
          // Clearing the reference stops the finally block from closing the stream a second time.
          outputStream = null; // signal to finally block that we already closed
      }
      catch (IOException ioe2) {
          // ignore exception trying to get rid of bogus file.
      }
      // Deleting here means a failed translation never leaves a half written .java file behind.
      outputFile.delete();
      throw pce;
    } 
    finally { // Close the output stream if not already closed.
        try {
            if (outputStream != null) outputStream.close();
        }
        catch (IOException ioe) {}
    }
  }

    /****************************************
     * This does most of the grunt work in translating the page.
     ****************************************/

  protected void outputJavaSource (String sourceName, String logicalName, String encoding, PrintWriter out, String className, String packageName, 
                                   EnclosingPageSGMLTree tree) throws PageCompileException {

    // ---------------------------------- Find any needed imports
    Vector imports  = (Vector) mDefaultImports.clone();
    // The tree nodes fill these vectors; more than one extends entry is rejected below.
    Vector extends_ = new Vector();
    Vector implements_ = new Vector();
    Class superClass  = null;

    // The classes may append to this vector by putting lines of the
    // form: "com.sun.foo.BarClass", "xxx.yyy.*", etc.  These will be
    // printed as "import <class name>;"
    tree.extractClassInfo(imports, extends_, implements_);
    String extendsClassName = null;
    if (extends_.size() > 0) {
        extendsClassName = (String) extends_.elementAt(0);

        // Only one extend should be allowed
        if (extends_.size() > 1)
            throw new PageCompileException("Only one 'extends' declaration allowed");
    }
    
    if (extendsClassName != null) {
        /** let's look through the imports and find a match for the class name*/
        try {
          // The superclass is resolved at translation time, so it must be loadable by this class's
          // loader, not just by the later compile.
          superClass = findClass(extendsClassName, imports);
        }
        catch (IllegalArgumentException e) {
          throw new PageCompileException("Illegal format of class name.  Can't extend page from: " + 
                                         extendsClassName, e);
        }
    }

    // ----------------------- Create the rendering context
    RenderContext context = new RenderContext(this, out, 
                                              sourceName, logicalName, superClass, 
                                              new Hashtable(), encoding);
    String prefix;
    String suffix;
    // The literal page text is written through writeBytes when there is no encoding and writeChars
    // otherwise, matching the out and __fileData types declared in outputLocalVariables.
    if(encoding == null) {
      prefix = "      __fileData.writeBytes (";
      suffix = ", out);";
    }
    else {
      prefix = "      __fileData.writeChars (";
      suffix = ", out);";
    }
    context.setContentOutput(prefix, suffix);

    // ---------------------- Output imports
    outputPackageName(out, packageName);
    out.println(); 
    
    outputImports(out, imports);
    out.println();

    // --------------------- Output the class stuff
    outputClassHeader(out, className, extendsClassName, implements_);

    out.println("{");
    // The render context tracks indentation itself; each pushIndent here is matched by a popIndent
    // in outputServiceEnd.
    context.pushIndent(); // One more indentation level inside the class

    // Allow the nodes to emit any extra class preliminaries.
    tree.renderClass(out, context);

    // Output the init method
    outputInit(context, tree);
    
    // Output the service method header
    outputServiceHeader(context, "service");
        
    // Do any declarations that the service method needs
    outputLocalVariables(context);
    
    out.println();

    // Now, do the body of the service method.
    outputServiceBody(context, tree);

    // Now the closing of the service method stuff
    outputServiceEnd(context);

    // And close the class.
    out.println("}");
  }

  /****************************************
   * Find the class name
   * @param className is the name of the class (could be short class name)
   * @param imports is the array of imports.  Imports should follow java syntax.
   * @return the Class object that corresponds to the className if found, if not found a PageCompileException is thrown
   * @exception PageCompileException - Classes doesn't exist, or couldn't took at the imports
   * @exception IllegalArgumentException - if the format of the class in the page is illegal
   ****************************************/
  Class findClass (String className, Vector imports) throws PageCompileException, IllegalArgumentException {
    // Index -1 tries className exactly as given before any import is tried.
    int i = -1;
    Class superClass = null;
    do {
      String qualClassName;
      if (i == -1) { // start by looking for the full name of the class
        qualClassName = className;
      }
      else {
        // A wildcard such as "java.util.*" with className "Vector" yields "java.util.Vector".
        String on = ((String) imports.elementAt(i)).trim();
        // if the import looks like this "com.acme.foo.*" and we're looking for class "MyClass"
        //   then it refers to "com.acme.foo." + className
        if (on.endsWith("*")) { // it's a * import
          String pre = on.substring(0,on.length() - 1);
          qualClassName = pre + className;
        }
        else if (on.endsWith(className)){
          // we have imported "com.acme.foo.MyClass" before and we're looking for MyClass
          qualClassName = on;
        }
        else {
          //  this import doesn't match the short class name "MyClass"
          qualClassName = null;
        }
      }
      try {
        // A name that fails to load is skipped silently so the next import can be tried.
        if (qualClassName != null)
          superClass = Class.forName(qualClassName);
      }
      catch (ClassNotFoundException cnfe) {
      };
    } while (++i < imports.size() && superClass == null);

    if (superClass == null) {
      throw new PageCompileException("Cannot find class to extend page from: " + className);
    }
    return superClass;
  }

  /** Output the package name */
  protected void outputPackageName (PrintWriter out, String packageName) {
      if(packageName != null) out.println("package " + packageName + ";");
  }

  /** Output the imports */
  protected void outputImports (PrintWriter out, Vector imports) {
      for(int i = 0; i < imports.size(); i++)
          out.println("import " + imports.elementAt(i) + ";");
  }

  /** Output the class header */
  protected void outputClassHeader (PrintWriter out, String className, String extendsClassName, Vector interfaces) {
      out.println("public class " + className);

      // JavaHTML pages implicitly extend from HttpServlet
      String ext;
      // With a null default class name no extends clause is written at all.
      if(extendsClassName == null) ext = getDefaultPageClassName();
      else                         ext = extendsClassName;

      // No trailing newline is printed; the opening brace comes on the next line from
      // outputJavaSource.
      if(ext != null) out.print("extends " + ext);

      if(interfaces.size() > 0) {
          out.print(" implements ");
          for(int i = 0; i < interfaces.size(); i++) {
              out.print(interfaces.elementAt(i));
              // A separator is written after every interface except the last, for example "A, B".
              if(i != interfaces.size() - 1) out.print(", ");
          }
          out.print(" ");
      }
  }

    /** What class do JavaHTML pages extend by default (if they can't find another) */
  protected String getDefaultPageClassName () {
      return mDefaultPageClassName;
  }

    /** Set the class JavaHTML extends by default */
  public void setDefaultPageClassName (String defaultPageClass) {
      mDefaultPageClassName = defaultPageClass;
  }

    /** The request class name used in the service method */
  protected String getRequestClassName () {
      return mRequestClassName;
  }
  
  /** Set the request class name used in the service method */
  public void setRequestClassName (String requestClass) {
      mRequestClassName = requestClass;
  }
  
    /** The response class name used in the service method */
  protected String getResponseClassName () {
      return mResponseClassName;
  }

    /** Set the imports every page gets by default */
  public void setDefaultImports (Vector defaultImports) {
      mDefaultImports = defaultImports;
  }

  /** Set the response class name used in the service method */
  public void setResponseClassName (String responseClass) {
      mResponseClassName = responseClass;
  }

  /** Output the Init method */
  protected void outputInit (RenderContext context, EnclosingPageSGMLTree tree) {
      context.out.println("");
      context.out.println("//-------------------------------");
      // The init code is emitted as a static initializer, so it runs once when the generated class
      // loads, not per servlet instance.
      context.println("static {");
      context.pushIndent();
      tree.renderInit(context.out, context);
      context.popIndent();
      context.println("}");
  }

  /** Output the service method header */
  protected void outputServiceHeader (RenderContext context, String serviceName) {
      context.println("");
      context.println("//-------------- The service method");
      context.print  ("public void ");
      context.out.print  (serviceName); 
      context.out.print  (" (");
      context.out.print  (mRequestClassName);
      context.out.println(" request,");
      context.print  ("                       ");
      context.out.print  (mResponseClassName);
      context.out.println(" response)");
      context.println("    throws ServletException, IOException");
      context.println("{");
      context.pushIndent();
  }

  /** Output local variables at start of service method */
  protected void outputLocalVariables (RenderContext context) {

      // This looks up the modified time of the file.
      File file = new  File(context.getInputFile());
      // The timestamp is baked into the generated code as a long literal; when getJHtmlSource
      // returns null the page throws "FileChanged".
      long lastModified  = file.lastModified();
      if(context.getEncoding() == null) {
        context.println("ServletOutputStream out = response.getOutputStream ();");
      }
      else {
        // The encoding name is copied into a string literal unescaped, so it must not contain
        // quotes or backslashes.
        context.println("PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), \"" + 
                        context.getEncoding() + "\"));");
      }
      if(context.getEncoding() == null) {
        context.println("ByteFileData __fileData = null;");
        // This try is left open; outputServiceEnd closes it with the finally that releases
        // __fileData.
        context.println("try {");
        context.pushIndent();
        // The file path goes through toJavaString because it may hold backslashes or quotes that
        // would break the literal.
        context.println("__fileData = (ByteFileData) ServletUtil.getJHtmlSource(this, \"" + toJavaString(context.getInputFile()) 
                        + "\", null, " + lastModified + "L);");
      }
      else {
        context.println("CharFileData __fileData = null;");
        context.println("try {");
        context.pushIndent();
        context.println("__fileData = (CharFileData) ServletUtil.getJHtmlSource(this, \"" + toJavaString(context.getInputFile()) 
                        + "\", \"" + context.getEncoding() + "\", " + lastModified + "L);");
      }

      context.println("if (__fileData == null) throw new ServletException(\"FileChanged\");");

  }




  protected void outputServiceBody (RenderContext context, EnclosingPageSGMLTree tree) throws PageCompileException {

      // --------------------- Actually traverse the tree and generate code
      context.setCurrentPosition(0, 1);
      tree.renderService(context.out, context);
              
      // ------------------------- Dump last bit of literal text
      context.renderToOffset(tree.getEndOffset(), tree.getEndLine());
        
      String errorText = context.getErrorText();
      // Errors collected while rendering are raised only after the whole tree has been walked, so
      // every node is rendered first.
      if(errorText != null) throw new PageCompileException(errorText);
  }

  /** Output method stuff at end of service method */
  protected void outputServiceEnd (RenderContext context) {
      if(context.getEncoding() != null) {
        // Only the encoded variant wraps the stream in a PrintWriter, which must be closed to
        // flush buffered chars.
        context.println("out.close();");
      }
      context.popIndent();
      context.println("}");
      context.println("finally {");
      context.pushIndent();
      context.println("if (__fileData != null) __fileData.close();");
      context.popIndent();
      context.println("}");
      context.popIndent();
      context.println("}");
  }

    /** This function converts any string into a format that can be used as a
     * literal string in a java program. e.g., if s is 'Fred\s said "Hi Joe"'
     *  then toJavaString(s) would be the string 'Fred\\s said \"Hi Joe\"'<p>
     *
     * @param s The string to escape in various ways.
     * @return The string after it is escaped.
     */

    static protected String toJavaString(String s) {
        int sourceLen = s.length();

	StringBuffer fmt = new StringBuffer(sourceLen);


	for(int i = 0; i < sourceLen; i++) {
	    char c = s.charAt(i);
	    if (c >= 0 && c <= 255) {
	        String r = sCharStrings[c];
	        if (r == null) {
		    fmt.append(c);
	        } else {
		    fmt.append(r);
		}
	    } else {
	        fmt.append("\\u");
		fmt.append(sHexDigits[(c >> 12) & 0xf]);
		fmt.append(sHexDigits[(c >> 8) & 0xf]);
		fmt.append(sHexDigits[(c >> 4) & 0xf]);
		fmt.append(sHexDigits[c & 0xf]);
	    }
	}
	return fmt.toString();
    }


  /** 
     * Return a table that maps each character below 256 to its escaped
     * form in a java string literal, or null if it can be used as is.
     */

    protected static String[] charStrings () {
        String[] r = new String[256];
        for(int i = 0; i < 256; i++) {
            // Characters outside printable ASCII become three digit octal escapes, for example 200
            // becomes "\310".
            if(!(i >= 32 && i <= 126)) {
	        char[] b = new char[4];
	        b[0] = '\\';
	        b[1] = (char)(((i >> 6) & 0x3) + '0');
	        b[2] = (char)(((i >> 3) & 0x7) + '0');
	        b[3] = (char)(((i) & 0x7) + '0');
		r[i] = new String(b);
            } else {
	        r[i] = null;
            }
	}
	// These overrides replace the octal form for common controls and escape the three printable
	// characters that are special in a literal.
	r['\n'] = "\\n";
	r['\t'] = "\\t";
	r['\b'] = "\\b";
	r['\r'] = "\\r";
	r['\f'] = "\\f";
	r['\\'] = "\\\\";
	r['\''] = "\\\'";
	r['"']  = "\\\"";
	return r;
    }


    /** This function converts any string into a name that is a leagal
     * java identifier. 
     *
     * @param sourceName The string to escape in various ways.
     * @return The string after it is escaped.
     */

    static public String toJavaName(String sourceName) {

	// The leading underscore keeps the result a legal identifier even when the name begins with a
	// digit.
	StringBuffer fileName = new StringBuffer("_"); // prependending an "_" 
                                                       // in case the first char
                                                       // is not a "letter"

        for (int i = 0 ; i < sourceName.length() ; i++) {
	    char c = sourceName.charAt(i);
	    if (c == '_') {
	        // Doubling underscores keeps the mapping unambiguous, because every escape introduced
	        // below starts with an underscore.
	        fileName.append("__");
	    } 
	    else
	    if (c == '.') {  // . -> _x
	        fileName.append("_x");
	    }
	    else 
	    if (c == '-') { // - -> _s
	        fileName.append("_s");
	    }
	    else
	    if (c == '$') {  // $ -> _S
	        fileName.append("_S");
	    }
	    else
	    if ((c >= 'A' && c <= 'Z') ||
		(c >= 'a' && c <= 'z') ||
		(c >= '0' && c <= '9') ||
		c >= 0x100) {
	      fileName.append(c);
	    } else {
	      fileName.append('_');
	      fileName.append(hexDigit((c >> 12) & 0xf));
	      fileName.append(hexDigit((c >> 8) & 0xf));
	      fileName.append(hexDigit((c >> 4) & 0xf));
	      fileName.append(hexDigit(c & 0xf));
	    }
	}
	return fileName.toString();
    }

    static protected char hexDigit(int x) {
	if (x < 10) {
	    return (char)('0' + x);
	} else {
	    return (char)('a' + x - 10);
	}
    }

  // ------------------------------ hack for testing

  static public void main(String[] a) 
    throws   PageCompileException, IOException
    {
        File source = new File(a[0]);
        File java   = new File(a[1]);
        FileInputStream is = new FileInputStream(source);
        
        PageProcessor processor = new PageProcessor();
	processor.sourceToJava(a[0], a[0], is, null, java, "NateClass", "atg.NatePackage");
    }
}
