/*
 * Parses an SGML-like tag file and reports each piece to an SGMLTagsProcessor through callbacks
 * instead of building a tree. parse() runs sgmlTagsFile, which loops over tagsFileElement; each
 * element is chosen by peeking at the next token kind through the static jj_mask_ tables, or by a
 * two-token lookahead that tells comments from other markup. Each element is then passed to the
 * processor with its begin and end columns and lines. Tokens come from the token manager and are
 * kept in a linked chain hanging off token, so peeks and lookaheads reuse tokens already read.
 * When a consumed token has the wrong kind, the error helpers collect the kinds that would have
 * been accepted, print a report and throw ParseError.
 */
package com.sun.server.http.pagecompile.sgmlparser;

import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

public class SGMLTagsParserBase implements SGMLTagsParserBaseConstants {
  /**
   * Receives every handle* callback; set by the Reader constructor after the chained constructor
   * has run.
   */
  SGMLTagsProcessor mProcessor;
  InputReaderCharStream mStream;

  /**
   * Chains into the token-manager constructor with a manager built over the reader, which is also
   * given the processor, so the remaining parser state is set up before mProcessor is stored.
   */
  public SGMLTagsParserBase(Reader reader, SGMLTagsProcessor processor) {
    this(new SGMLTagsParserTokenManager(new InputReaderCharStream(reader), 
        processor));
    mProcessor = processor;
  }
  
  public void parse() throws ParseError {
    sgmlTagsFile();
  }

  /**
   * Special tokens are linked backwards through specialToken and forwards through next, so this
   * first walks back to the earliest one and then joins the images going forward; a null start
   * gives null rather than an empty string.
   */
  public String getSpecialContent(Token t) {
    if (t == null) {
      return null;
    }
    while (t.specialToken != null) {
      t = t.specialToken;
    }
    StringBuffer sb = new StringBuffer();
    while (t != null) {
      sb.append(t.image);
      t = t.next;
    }
    return sb.toString();
  }

  final public void sgmlTagsFile() throws ParseError {
    Token t;
    // getToken(1) peeks without consuming, so the loop keeps going only while the next token can
    // begin an element; anything else falls through to the end-of-file consume below.
    while (jj_mask_0[(getToken(1)).kind]) {
    tagsFileElement();
    }
    // Records that this choice point was tried at the current generation, so an error raised here
    // lists its mask as expected.
    jj_la1[0] = jj_gen;
    // Kind 0 is EOF; any other leftover token makes jj_consume_token report an error and throw
    // ParseError.
    t = jj_consume_token(0);
    mProcessor.handleEOF(t.endColumn + 1, t.endLine);
  }
  static boolean[] jj_mask_0 = new boolean[27];
  
  
  // token kinds that can start a tagsFileElement
  static {
    jj_mask_0[MDO] = true;
    jj_mask_0[STAGO] = true;
    jj_mask_0[ETAGO] = true;
    jj_mask_0[CONTENTLINE] = true;
    jj_mask_0[CONTENT] = true;
    jj_mask_0[TAGJUNK] = true;
    jj_mask_0[ATTLISTJUNK] = true;
  }
  

  final public void tagsFileElement() throws ParseError {
    Token c;
    // Single-token choices are tried first; each failed test stamps jj_la1 so it can later be
    // reported as expected.
    if (jj_mask_6[(getToken(1)).kind]) {
    startTag();
    return;
    }
    jj_la1[6] = jj_gen;
    if (jj_mask_5[(getToken(1)).kind]) {
    endTag();
    return;
    }
    jj_la1[5] = jj_gen;
    if (jj_mask_4[(getToken(1)).kind]) {
    contentLine();
    return;
    }
    jj_la1[4] = jj_gen;
    if (jj_mask_3[(getToken(1)).kind]) {
    content();
    return;
    }
    jj_la1[3] = jj_gen;
    // Comment and markup both start with MDO, so a scanning lookahead of the next two tokens picks
    // between them. Integer.MAX_VALUE sets no practical limit, and the comment form (MDO COM) is
    // tried before the markup form (MDO MU).
    if (jj_2_2(2147483647)) {
    comment();
    return;
    }
    if (jj_2_1(2147483647)) {
    markup();
    return;
    }
    // Stray TAGJUNK and ATTLISTJUNK tokens are not errors; their text is passed on as plain
    // content.
    if (jj_mask_2[(getToken(1)).kind]) {
    c = jj_consume_token(TAGJUNK);
    mProcessor.handleContent(c.image, c.beginColumn, c.endColumn,
            c.beginLine, c.endLine);
    return;
    }
    jj_la1[2] = jj_gen;
    if (jj_mask_1[(getToken(1)).kind]) {
    c = jj_consume_token(ATTLISTJUNK);
    mProcessor.handleContent(c.image, c.beginColumn, c.endColumn,
            c.beginLine, c.endLine);
    return;
    }
    jj_la1[1] = jj_gen;
    // No kind listed in the constants is -1, so this consume always fails and reports the kinds
    // stamped as expected at this generation.
    jj_consume_token(-1);
    throw new ParseError();
  }

  /**
   * Reads STAGO, an optional TAGNAME, an optional attribute list and an optional TAGC. Only when
   * both the name and the closing '>' are present is a start tag reported; otherwise each piece
   * read is sent back as plain content.
   */
  final public void startTag() throws ParseError {
    Token t, c, whitespace;
    Attributes al;

    t = null; whitespace = null; al = null;

    c = jj_consume_token(STAGO);
    if (jj_mask_7[(getToken(1)).kind]) {
    t = jj_consume_token(TAGNAME);
    } else {
      jj_la1[7] = jj_gen;
      ;
    }
    if (jj_mask_8[(getToken(1)).kind]) {
    al = attlist();
    } else {
      jj_la1[8] = jj_gen;
      ;
    }
    if (jj_mask_9[(getToken(1)).kind]) {
    whitespace = jj_consume_token(TAGC);
    } else {
      jj_la1[9] = jj_gen;
      ;
    }
    if (t == null || whitespace == null) {
      // start tag must be finished by angle brackets
      mProcessor.handleContent(c.image, c.beginColumn, c.endColumn,
            c.beginLine, c.endLine);
      if (t != null) {
        mProcessor.handleContent(t.image, t.beginColumn, t.endColumn,
            t.beginLine, t.endLine);
      }
      if (al != null) {
        // The attribute text uses its own offsets as columns but the lines of the opening '<'.
        mProcessor.handleContent(al.toString(),
            al.getStartOffset(), al.getEndOffset(), c.beginLine, c.endLine);
      }
    } else {
      if (al != null && whitespace != null) {
        // white space before the closing '>' belongs to the attribute list
        al.setEndWhiteSpace(getSpecialContent(whitespace.specialToken));
      }
      // The reported span runs from the '<' to the end of the closing '>'.
      mProcessor.handleStartTag(t.image, c.beginColumn, whitespace.endColumn, 
          c.beginLine, whitespace.endLine, al);
    }
  }

  /**
   * Requires ETAGO, TAGNAME and TAGC in that order; unlike startTag, a missing piece raises
   * ParseError instead of falling back to content.
   */
  final public void endTag() throws ParseError {
    Token c, t, whitespace;

    c = jj_consume_token(ETAGO);
    t = jj_consume_token(TAGNAME);
    whitespace = jj_consume_token(TAGC);
      mProcessor.handleEndTag(t.image, c.beginColumn, whitespace.endColumn, 
          c.beginLine, whitespace.endLine);
  }

  final public void contentLine() throws ParseError {
    Token t;

    t = jj_consume_token(CONTENTLINE);
      mProcessor.handleContent(t.image, t.beginColumn, t.endColumn,
                t.beginLine, t.endLine);
  }

  final public void content() throws ParseError {
    Token t;

    t = jj_consume_token(CONTENT);
    mProcessor.handleContent(t.image, t.beginColumn, t.endColumn,
            t.beginLine, t.endLine);
  }

  final public void comment() throws ParseError {
    Token t, t2;
    t = jj_consume_token(MDO);
    t2 = jj_consume_token(COM);
    // The reported text is only the COM token's image, but the span starts at the MDO token.
    mProcessor.handleComment(t2.image, t.beginColumn, t2.endColumn,
            t.beginLine, t2.endLine);
  }

  final public void markup() throws ParseError {
    Token t, t2;
    t = jj_consume_token(MDO);
    t2 = jj_consume_token(MU);
    mProcessor.handleMarkup(t2.image, t.beginColumn, t2.endColumn,
            t.beginLine, t2.endLine);
  }

  /**
   * An attribute is A_NAME, optionally followed by '=' and then an optional CDATA value. For "a"
   * there is no '=' and no value, so the value is empty at the name's end column with a false
   * flag. For "a=" the value is also empty, but the flag is true because eq was read.
   */
  final public Attribute attribute() throws ParseError {
    Token name, value = null, eq = null;
    AttributeName attrname;
    AttributeValue attrval;
    name = jj_consume_token(A_NAME);
    if (jj_mask_11[(getToken(1)).kind]) {
    eq = jj_consume_token(A_EQ);
    if (jj_mask_10[(getToken(1)).kind]) {
    value = jj_consume_token(CDATA);
    } else {
      jj_la1[10] = jj_gen;
      ;
    }
    } else {
      jj_la1[11] = jj_gen;
      ;
    }      
    attrname = AttributeName.valueOf(name.image, name.beginColumn, 
          name.endColumn, getSpecialContent(name.specialToken),
          eq == null ? null : getSpecialContent(eq.specialToken));
    if (value == null) {
      attrval = AttributeValue.valueOf(null, 
          name.endColumn, name.endColumn, null, eq != null);
    } else {
      attrval = AttributeValue.valueOf(value.image, 
          value.beginColumn, value.endColumn, 
          getSpecialContent(value.specialToken), true);
    }
    return new Attribute(attrname, attrval);
  }

  /**
   * Reads at least one attribute and keeps going while the next token is another A_NAME.
   */
  final public Attributes attlist() throws ParseError {
    Attributes attrs = new Attributes();
    do {
      attrs.addAttribute(attribute());
    } while (jj_mask_12[(getToken(1)).kind]);
    jj_la1[12] = jj_gen;
    return attrs;
  }

  /**
   * Starts a scanning lookahead from the current token with a budget of xla new tokens. jj_3_1
   * returns true on a mismatch, so the result is inverted, and jj_save records the attempt for
   * error reporting.
   */
  final private boolean jj_2_1(int xla) throws ParseError {
    jj_la = xla; jj_lastpos = jj_scanpos = token;
    boolean retval = !jj_3_1();
    jj_save(0, xla);
    return retval;
  }

  final private boolean jj_2_2(int xla) throws ParseError {
    jj_la = xla; jj_lastpos = jj_scanpos = token;
    boolean retval = !jj_3_2();
    jj_save(1, xla);
    return retval;
  }

  /**
   * Each jj_scan_token returns true on a mismatch. The jj_la == 0 checks stop with success once
   * the budget has run out at the furthest token read.
   */
  final private boolean jj_3_1() throws ParseError {
    if (jj_scan_token(MDO)) return true;
    if (jj_la == 0 && jj_scanpos == jj_lastpos) return false;
    if (jj_scan_token(MU)) return true;
    if (jj_la == 0 && jj_scanpos == jj_lastpos) return false;
    return false;
  }

  final private boolean jj_3_2() throws ParseError {
    if (jj_scan_token(MDO)) return true;
    if (jj_la == 0 && jj_scanpos == jj_lastpos) return false;
    if (jj_scan_token(COM)) return true;
    if (jj_la == 0 && jj_scanpos == jj_lastpos) return false;
    return false;
  }

  /** Generated Token Manager. */
  public SGMLTagsParserBaseTokenManager token_source;
  /** Current token. */
  public Token token;
  /** Whether we're doing lookahead. */
  public boolean lookingAhead = false;
  /**
   * jj_scanpos is the lookahead cursor; jj_lastpos is the furthest token any scan has reached,
   * where the next scan must extend the chain.
   */
  private Token jj_scanpos, jj_lastpos;
  private int jj_la;
  private boolean jj_semLA;
  private SGMLTagsParserBase jj_me;
  /**
   * Counts consumed tokens; jj_la1 entries equal to it mark choice points that failed at the
   * current position.
   */
  private int jj_gen;
  private int[] jj_la1 = new int[13];
  private JJSGMLTagsParserBaseCalls[] jj_2_rtns = new JJSGMLTagsParserBaseCalls[2];
  private boolean jj_rescan = false;

  public SGMLTagsParserBase(CharStream stream) {
    token_source = new SGMLTagsParserBaseTokenManager(stream);
    token = new Token();
    jj_me = this;
    jj_gen = 0;
    // Filling with -1 keeps every entry from matching jj_gen, which starts at 0, so nothing counts
    // as expected before it is tried.
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
    for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJSGMLTagsParserBaseCalls();
  }

  public void ReInit(CharStream stream) {
    token_source.ReInit(stream);
    token = new Token();
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
    for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJSGMLTagsParserBaseCalls();
  }

  public SGMLTagsParserBase(SGMLTagsParserBaseTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_me = this;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
    for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJSGMLTagsParserBaseCalls();
  }

  public void ReInit(SGMLTagsParserBaseTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
    for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJSGMLTagsParserBaseCalls();
  }

  /**
   * Reuses a token already read by a peek when there is one, otherwise pulls a new one from the
   * token manager and links it in; only a match advances jj_gen.
   */
  final private Token jj_consume_token(int kind) throws ParseError {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    jj_token_error_setup(token, kind);
    throw new ParseError();
  }

  
  /**
   * Moves the scan cursor one token forward, pulling a new token and spending one unit of jj_la
   * only when the cursor is at the furthest token. In rescan mode it also records the kind as
   * expected at the cursor's 1-based distance from token.
   */
  final private boolean jj_scan_token(int kind) throws ParseError {
    if (jj_scanpos == jj_lastpos) {
      jj_la--;
      if (jj_scanpos.next == null) {
        jj_lastpos = jj_scanpos = jj_scanpos.next = token_source.getNextToken();
      } else {
        jj_lastpos = jj_scanpos = jj_scanpos.next;
      }
    } else {
      jj_scanpos = jj_scanpos.next;
    }
    if (jj_rescan) {
      int i = 1; Token tok = token;
      while (tok != null && tok != jj_scanpos) { i++; tok = tok.next; }
      if (tok != null) jj_add_error_token(kind, i);
    }
    return (jj_scanpos.kind != kind);
  }

  final public Token getNextToken() throws ParseError { 
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_gen++;
    return token;
  }

  /**
   * Walks index tokens ahead of token (or of the scan cursor while lookingAhead), reading and
   * caching tokens as needed, without consuming any.
   */
  final public Token getToken(int index) throws ParseError {
    Token t = lookingAhead ? jj_scanpos : token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * By the constants, slot 20 is ATTLISTJUNK; the later masks mark TAGJUNK, CONTENT, CONTENTLINE,
   * ETAGO, STAGO, TAGNAME, A_NAME, TAGC, CDATA, A_EQ and A_NAME, matching the jj_la1 index each
   * guards.
   */
  static boolean jj_mask_1[] = new boolean[27];
static {
  jj_mask_1[20] = true;
}

  static boolean jj_mask_2[] = new boolean[27];
static {
  jj_mask_2[9] = true;
}

  static boolean jj_mask_3[] = new boolean[27];
static {
  jj_mask_3[5] = true;
}

  static boolean jj_mask_4[] = new boolean[27];
static {
  jj_mask_4[4] = true;
}

  static boolean jj_mask_5[] = new boolean[27];
static {
  jj_mask_5[3] = true;
}

  static boolean jj_mask_6[] = new boolean[27];
static {
  jj_mask_6[2] = true;
}

  static boolean jj_mask_7[] = new boolean[27];
static {
  jj_mask_7[8] = true;
}

  static boolean jj_mask_8[] = new boolean[27];
static {
  jj_mask_8[19] = true;
}

  static boolean jj_mask_9[] = new boolean[27];
static {
  jj_mask_9[12] = true;
}

  static boolean jj_mask_10[] = new boolean[27];
static {
  jj_mask_10[23] = true;
}

  static boolean jj_mask_11[] = new boolean[27];
static {
  jj_mask_11[13] = true;
}

  static boolean jj_mask_12[] = new boolean[27];
static {
  jj_mask_12[19] = true;
}


  static final String jj_add_escapes(String str) {
      String retval = "";
      char ch;
      for (int i = 0; i < str.length(); i++) {
        switch (str.charAt(i))
        {
           case '\b':
              retval += "\\b";
              continue;
           case '\t':
              retval += "\\t";
              continue;
           case '\n':
              retval += "\\n";
              continue;
           case '\f':
              retval += "\\f";
              continue;
           case '\r':
              retval += "\\r";
              continue;
           case '\"':
              retval += "\\\"";
              continue;
           case '\'':
              retval += "\\\'";
              continue;
           case '\\':
              retval += "\\\\";
              continue;
           default:
              if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                 String s = "0000" + Integer.toString(ch, 16);
                 retval += "\\u" + s.substring(s.length() - 4, s.length());
              } else {
                 retval += ch;
              }
              continue;
        }
      }
      return retval;
   }

  /**
   * Prints the report to standard output only; throwing ParseError is left to the caller.
   */
  protected void token_error() {
    System.out.println("");
    System.out.println("Parse error at line "+error_line +", column "+error_column+".  Encountered:");
    System.out.println("    \"" + jj_add_escapes(error_string) + "\"");
    System.out.println("");
    if (expected_tokens.length == 1)
      System.out.println("Was expecting:");
    else
      System.out.println("Was expecting one of:");
    for (int i = 0; i < expected_tokens.length; i++)
      System.out.println("    "+expected_tokens[i]);
    System.out.println("");
  }
  protected int error_line;
  protected int error_column;
  protected String error_string;
  protected String[] expected_tokens;

  private Vector jj_errortokens = new Vector();
  private int[] jj_lasttokens = new int[100];
  private int jj_endpos;
  private int jj_maxsize;

  /**
   * Builds expected-token sequences by position: a kind at pos jj_endpos + 1 extends the current
   * sequence. Any other pos flushes the sequence as a line of token images, adding "..." unless it
   * ends in EOF and skipping duplicates, then restarts it at pos. Positions of 100 or more do not
   * fit jj_lasttokens and are ignored.
   */
  private void jj_add_error_token(int kind, int pos) {
    if (pos >= 100) return;
    if (pos == jj_endpos + 1) {
      jj_lasttokens[jj_endpos++] = kind;
    } else if (jj_endpos != 0) {
      if (jj_endpos > jj_maxsize) {
        jj_maxsize = jj_endpos;
      }
      String tempimage = "";
      for (int i = 0; i < jj_endpos; i++) {
         tempimage += tokenImage[jj_lasttokens[i]] + " ";
      }
      if (jj_lasttokens[jj_endpos - 1] != 0) {
         tempimage += "...";
      }
      {
        boolean matched = false;
        for (Enumeration e = jj_errortokens.elements(); e.hasMoreElements();) {
          if (tempimage.equals(((String) e.nextElement()))) {
            matched = true;
          }
        }
        if (!matched) {
          jj_errortokens.addElement(tempimage);
        }
      }
      if (pos != 0) {
        jj_endpos = pos;
        jj_lasttokens[jj_endpos - 1] = kind;
      }
    }
  }

  /**
   * Collects as expected the kind that was asked for, every mask whose choice point failed at the
   * current jj_gen, and, through the rescan, the tokens pending lookaheads wanted.
   */
  private final void jj_token_error_setup(Token token, int expectedKind) throws ParseError {
    jj_errortokens.removeAllElements();
    boolean[] tokenexpected = new boolean[27];
    boolean[] exptokseq = null;
    for (int i = 0; i < 27; i++) {
      tokenexpected[i] = false;
    }
    if (expectedKind >= 0) {
      tokenexpected[expectedKind] = true;
    }
    for (int i = 0; i < 13; i++) {
      if (jj_la1[i] == jj_gen) {
        switch(i) {
        case 0:
        exptokseq = jj_mask_0;
        break;
        case 1:
        exptokseq = jj_mask_1;
        break;
        case 2:
        exptokseq = jj_mask_2;
        break;
        case 3:
        exptokseq = jj_mask_3;
        break;
        case 4:
        exptokseq = jj_mask_4;
        break;
        case 5:
        exptokseq = jj_mask_5;
        break;
        case 6:
        exptokseq = jj_mask_6;
        break;
        case 7:
        exptokseq = jj_mask_7;
        break;
        case 8:
        exptokseq = jj_mask_8;
        break;
        case 9:
        exptokseq = jj_mask_9;
        break;
        case 10:
        exptokseq = jj_mask_10;
        break;
        case 11:
        exptokseq = jj_mask_11;
        break;
        case 12:
        exptokseq = jj_mask_12;
        break;
        default:
        break;
        }
        for (int j = 0; j < 27; j++) {
          if (exptokseq[j]) {
            tokenexpected[j] = true;
          }
        }
      }
    }
    if (tokenexpected[0]) {
      jj_errortokens.addElement(tokenImage[0] + " ");
    }
    for (int i = 1; i < 27; i++) {
      if (tokenexpected[i]) {
        jj_errortokens.addElement(tokenImage[i] + " ...");
      }
    }
    jj_endpos = 0;
    jj_maxsize = 1;
    jj_rescan_token();
    // Position 0 forces the last open sequence to be flushed without starting a new one.
    jj_add_error_token(0, 0);
    expected_tokens = new String[jj_errortokens.size()];
    for (int i = 0; i < jj_errortokens.size(); i++) {
      expected_tokens[i] = (String) jj_errortokens.elementAt(i);
    }
    error_line = token.beginLine;
    error_column = token.beginColumn;
    error_string = "";
    Token sctoken = token;
    // Joins up to jj_maxsize token images starting at the failing token and stops at EOF; the
    // substring below drops the leading space.
    for (int i = 0; i < jj_maxsize; i++) {
      if (sctoken.kind == 0) {
        error_string += " " + tokenImage[0];
        break;
      }
      error_string += " " + sctoken.image;
      sctoken = sctoken.next;
    }
    error_string = error_string.substring(1);
    jj_me.token_error();
  }

  final public void enable_tracing() {
  }

  final public void disable_tracing() {
  }

  /**
   * Replays every saved lookahead whose recorded generation is still ahead of jj_gen, with
   * jj_rescan on so that jj_scan_token records what each one expected.
   */
  final private void jj_rescan_token() throws ParseError {
    jj_rescan = true;
    for (int i = 0; i < 2; i++) {
      JJSGMLTagsParserBaseCalls p = jj_2_rtns[i];
      do {
        if (p.gen > jj_gen) {
          jj_la = p.arg; jj_lastpos = jj_scanpos = p.first;
          switch (i) {
            case 0: jj_3_1(); break;
            case 1: jj_3_2(); break;
          }
        }
        p = p.next;
      } while (p != null);
    }
    jj_rescan = false;
  }

  /**
   * Reuses the first record in this lookahead's chain that is no longer ahead of jj_gen, appending
   * a new one if none is free. gen is set to the generation the scan reached: with xla =
   * Integer.MAX_VALUE and two tokens scanned, jj_la is xla - 2, so gen = jj_gen + 2. Java int
   * arithmetic wraps, so the overflow in jj_gen + xla cancels out.
   */
  final private void jj_save(int index, int xla) {
    JJSGMLTagsParserBaseCalls p = jj_2_rtns[index];
    while (p.gen > jj_gen) {
      if (p.next == null) { p = p.next = new JJSGMLTagsParserBaseCalls(); break; }
      p = p.next;
    }
    p.gen = jj_gen + xla - jj_la; p.first = token; p.arg = xla;
  }

}
