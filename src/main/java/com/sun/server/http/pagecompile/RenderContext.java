/*
 * Holds the state used while a parsed page is turned into generated Java source: the output
 * writer, the current indentation, and a cursor (offset and line) into the input page. Tree nodes
 * call renderPreceedingContent or renderToOffset to emit one content call covering the raw page
 * text between the cursor and the node, wrapped in the prefix and suffix set by setContentOutput.
 * They then move the cursor past their own text with skipTo or skipToOffset. Errors are gathered
 * in the shared tag data dictionary under kErrorText instead of being thrown.
 */
package com.sun.server.http.pagecompile;

import com.sun.server.http.pagecompile.sgmlparser.AttributeValue;
import com.sun.server.http.pagecompile.sgmlparser.SGMLTree;

import java.io.PrintWriter;
import java.util.Dictionary;

class RenderContext {
  PrintWriter out;

  /**
   * Key in mTagData under which printError gathers messages and getErrorText reads them back.
   */
  static final String kErrorText = "ErrorText";

  Dictionary mTagData;
  PageProcessor mPageProcessor;
  String mInputFile;
  String mInputName;
  String mEncoding;

  Class mBaseClass;
  /**
   * Number of spaces that print and println write before their text; pushIndent and popIndent
   * change it by two, so they must be called in pairs.
   */
  int mIndent;

  /**
   * Offset of the first input character not yet emitted or skipped; together with currentLine it
   * marks where the next content run starts.
   */
  int currentPos;
  int currentLine;
  
  /**
   * Written before and after the "offset, length" pair of each content run; setContentOutput must
   * be called before content is rendered, because a null here prints as "null".
   */
  String contentPrefix;
  String contentSuffix;
  
  RenderContext(PageProcessor processor, PrintWriter outFile,
                String inputName, String inputFile, 
                Class baseClass,
                Dictionary tagData, String encoding)
  {
    out = outFile;
    mPageProcessor = processor;
    mInputName = inputName;
    mInputFile = inputFile;
    mTagData = tagData;
    mBaseClass = baseClass;
    mEncoding = encoding;
  }

  void setIndentSpaces(int count)
  {
    mIndent = count;
  }

  void pushIndent()
  {
    mIndent+=2;
  }

  void popIndent()
  {
    mIndent-=2;
  }

  /**
   * Appends to any earlier message with a blank line between them, so every error on a page is
   * kept; for example "A" followed by "B" stores "A\n\nB".
   */
  void printError(String error)
  {
    String text = (String)mTagData.get(kErrorText);
    if (text == null) {
      text = error;
    } else {
      text = new StringBuffer(text).append("\n\n").append(error).toString();
    }

    if (text != null) {
      mTagData.put(kErrorText, text);
    }
  }
  
  String getErrorText()
  {
    return (String) mTagData.get(kErrorText);
  }

  Dictionary getTagData()
  {
    return mTagData;
  }

  PageProcessor getPageProcessor()
  {
    return mPageProcessor;
  }

  String getInputFile()
  {
    return mInputFile;
  }

  String getEncoding()
  {
    return mEncoding;
  }

  String getInputName()
  {
    return mInputName;
  }

  Class getBaseClass()
  {
    return mBaseClass;
  }

  void setBaseClass(Class baseClass)
  {
    mBaseClass = baseClass;
  }

  /**
   * Only the start of the string is indented; callers that then write through out directly
   * continue the same line without indentation.
   */
  void println(String str)
  {
    for (int i = 0; i < mIndent; i++) {
      out.print(' ');
    }

    out.println(str);
  }

  void print(String str)
  {
    for (int i = 0; i < mIndent; i++) {
      out.print(' ');
    }

    out.print(str);
  }

  void setContentOutput(String prefix, String suffix)
  {
    contentPrefix = prefix;
    contentSuffix = suffix;
  }
  
  void setCurrentPosition(int pos, int line)
  {
    currentPos = pos;
    currentLine = line;
  }

  /**
   * With currentPos 10 and a node starting at offset 25, this emits a lines comment and then
   * prefix + "10, 15" + suffix; nothing is emitted when the node starts at or before the cursor.
   */
  void renderPreceedingContent(SGMLTree node)
  {
    int newStart = node.getStartOffset();
    int newLine = node.getStartLine();
    int len = (newStart - currentPos);
    if (len > 0) {
      printLinesComment(currentLine, newLine);
      out.print(contentPrefix);
      out.print(currentPos);
      out.print(", ");
      out.print(len);
      out.println(contentSuffix);
    }
    // End offsets are inclusive, so the next run starts one character after the node and the
    // node's own text is never copied as content.
    currentPos = node.getEndOffset() + 1;
    currentLine = node.getEndLine() + 1;
  }
  
  void printLinesComment(int startLine, int endLine)
  {
    print("/*** lines: ");
    out.print(startLine);
    out.print("-");
    out.print(endLine);
    out.println(" */");
  }
  
  void renderToOffset(int newStart)
  {
    renderToOffset(newStart, -1);
  }
  
  /**
   * Unlike renderPreceedingContent, the cursor is left where it is, so the caller must follow with
   * skipToOffset or skipTo; a newLine of -1 makes the comment show currentLine as both ends.
   */
  void renderToOffset(int newStart, int newLine)
  {
    int len = (newStart - currentPos);
    if (len > 0) {
      printLinesComment(currentLine, newLine == -1 ? currentLine : newLine);
      out.print(contentPrefix);
      out.print(currentPos);
      out.print(", ");
      out.print(len);
      out.println(contentSuffix);
    }
  }
  
  /**
   * Sets the position based on an endTagOffset and knowing ends
   * with a newline...
   */
  void skipToOffset(int pos)
  {
    currentPos = pos + 1;
  }

  /**
   * Same as skipToOffset, but also resets the line counter used by later lines comments.
   */
  void skipTo(int pos, int line)
  {
    currentPos = pos + 1;
    currentLine = line;
  }

  /**
   * Prints the value as a Java string expression; backquoted parts
   * are emitted as code wrapped in ServletUtil.toString().
   */
  void printCodeAttributeValue(AttributeValue value)
  {
    String str;

    // A missing attribute, or one without a value, becomes the Java literal null.
    if (value == null ||
        !value.hasValue()) {
      out.print("null");
      return;
    }

    str = value.getValue();
    // Splits the value into alternating literal and backquoted runs joined by " + ". For example
    // a`b`c becomes "a" + ServletUtil.toString(b) + "c". An unclosed backquote takes the rest of
    // the string as code. Literal text is escaped as a Java string.
    if (value.hasBackquote()) {
      int len = str.length();
      char ch;
      boolean hadPrint = false;
      StringBuffer codeBuf = new StringBuffer(len);
      for (int i = 0; i < len; ) {
        codeBuf.setLength(0);
        ch = str.charAt(i);
        if (ch == '`') {
          for (i++; i < len; i++) {
            ch = str.charAt(i);
            if (ch == '`') break;
            codeBuf.append(ch);
          }

          if (hadPrint)
            out.print(" + ");

          out.print("ServletUtil.toString(");
          out.print(codeBuf.toString());
          out.print(")");

          hadPrint = true;
          // skip the '`'
          i++;
        } else {
          for (; i < len; i++) {
            ch = str.charAt(i);
            if (ch == '`') break;
            codeBuf.append(ch);
          }

          if (hadPrint)
            out.print(" + ");

          out.print('"');
          out.print(PageProcessor.toJavaString(codeBuf.toString()));
          out.print('"');
          hadPrint = true;
        }
      }

      // The loop prints nothing only for an empty value; an empty string literal keeps the emitted
      // expression valid Java.
      if (!hadPrint)
        out.print("\"\"");
    } else {
      // With no backquotes, the whole value becomes a single escaped string literal.
      out.print('"');
      out.print(PageProcessor.toJavaString(str));
      out.print('"');
    }
  }

}
