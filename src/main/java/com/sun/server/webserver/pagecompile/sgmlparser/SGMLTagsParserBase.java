/*
 * Turns SGML-like text into a flat series of callbacks on an SGMLTagsProcessor: start tags with
 * their attributes, end tags, comments, markup declarations and plain content, then a final
 * end-of-input call. Control runs from parse to sgmlTagsFile, which calls tagsFileElement once per
 * element; that method picks a branch from the kind of the next token using the jj_mask tables, or
 * by scanning two tokens ahead for the two forms that begin with "<!". Tokens come from
 * token_source and are linked through Token.next, with token as the last one consumed. jj_gen
 * counts consumed tokens and jj_expLA1 records where each choice was passed over, so a failing
 * consume can print which tokens were expected. Malformed start tags and junk tokens are not
 * errors; they go to the processor as content.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

public class SGMLTagsParserBase
                implements SGMLTagsParserBaseConstants {

    /**
     * Receives every callback the productions make; only the Reader constructor sets it, so parse
     * needs a parser built that way.
     */
    SGMLTagsProcessor mProcessor;
    InputReaderCharStream mStream;

    /**
     * Wraps the reader in a character stream and a token manager that is also given the processor,
     * passes that token manager to the token-manager constructor for the shared setup, then keeps
     * the processor for the parser's own callbacks.
     */
    public SGMLTagsParserBase(Reader inputReader,SGMLTagsProcessor processor) {
        this(new SGMLTagsParserTokenManager(new InputReaderCharStream(inputReader),processor));
        mProcessor = processor;
    }

    /**
     * Parses the whole input in one pass; callbacks are made as each element is read, so a
     * ParseError stops part way after the earlier elements have already been reported.
     */
    public void parse() throws ParseError {
        sgmlTagsFile();
    }

    public String getSpecialContent(Token specialToken) {
        // No special tokens before the token gives null rather than an empty string.
        if (specialToken == null) {
            return null;
        }

        // The specialToken link points at the nearest preceding special token and each of those
        // points further back, so walk back to the earliest one, then read forward along next
        // until it runs out; links A <- B give A.image followed by B.image.
        Token tok = specialToken;
        while (tok.specialToken != null) tok = tok.specialToken;
        StringBuffer sb = new StringBuffer();

        while (tok != null) {
            sb.append(tok.image);
            tok = tok.next;
        }

        return sb.toString();
    }

/*
 * Program structuring syntax follows.
 */
  final public void sgmlTagsFile() throws ParseError {
    // Each pass handles one element; the loop ends at the first token kind that cannot start one
    // (mask 0 lists the seven kinds that can), noting jj_gen in slot 0 so an error at that token
    // lists those kinds as expected.
    while (true) {
      if (!jj_mask_0[getToken(1).kind]) {
        jj_expLA1[0] = jj_gen;
        break;
      }
      tagsFileElement();
    }
    Token eof;
    // Only end of input may follow the last element; any other kind makes this consume fail with a
    // ParseError.
    eof = jj_consume_token(EOF);
// The end position is reported one column past the end column of the EOF token.
mProcessor.handleEOF( eof.endColumn + 1, eof.endLine);
  }

  /**
   * One table per choice point, indexed by token kind with 27 entries to match tokenImage; a true
   * entry means that kind selects the branch. Mask n pairs with slot n of jj_expLA1, and all are
   * filled in the static block below.
   */
  static boolean[] jj_mask_0 = new boolean[27];
  static boolean[] jj_mask_1;
  static boolean[] jj_mask_2;
  static boolean[] jj_mask_3;
  static boolean[] jj_mask_4;
  static boolean[] jj_mask_5;
  static boolean[] jj_mask_6;
  static boolean[] jj_mask_7;
  static boolean[] jj_mask_8;
  static boolean[] jj_mask_9;
  static boolean[] jj_mask_10;
  static boolean[] jj_mask_11;
  static boolean[] jj_mask_12;

  /**
   * Tries the branches in a fixed order and takes the first whose entry condition holds; each
   * branch passed over records jj_gen in its jj_expLA1 slot so an error report can list it.
   */
  final public void tagsFileElement() throws ParseError {
    if (jj_mask_6[getToken(1).kind]) {
      startTag();
      return;
    } else {
      jj_expLA1[6] = jj_gen;
      ;
    }
    if (jj_mask_5[getToken(1).kind]) {
      endTag();
      return;
    } else {
      jj_expLA1[5] = jj_gen;
      ;
    }
    if (jj_mask_4[getToken(1).kind]) {
      contentLine();
      return;
    } else {
      jj_expLA1[4] = jj_gen;
      ;
    }
    if (jj_mask_3[getToken(1).kind]) {
      content();
      return;
    } else {
      jj_expLA1[3] = jj_gen;
      ;
    }
    // Comment and markup both begin with "<!", so one token cannot tell them apart; these checks
    // scan ahead without consuming, with a budget of Integer.MAX_VALUE. Comment is tried first, so
    // "<!" then COM is a comment and "<!" then MU is markup.
    if (jj_2_2(2147483647)) {
      comment();
      return;
    }
    if (jj_2_1(2147483647)) {
      markup();
      return;
    }
    // Junk inside a tag or attribute list is not an error: it goes to the processor as plain
    // content with its own position.
    if (jj_mask_2[getToken(1).kind]) {
      Token tok;
      tok = jj_consume_token(TAGJUNK);
mProcessor.handleContent( tok.image, tok.beginColumn, tok.endColumn, tok.beginLine, tok.endLine);
      return;
    } else {
      jj_expLA1[2] = jj_gen;
      ;
    }
    if (jj_mask_1[getToken(1).kind]) {
      Token tok;
      tok = jj_consume_token(ATTLISTJUNK);
mProcessor.handleContent( tok.image, tok.beginColumn, tok.endColumn, tok.beginLine, tok.endLine);
      return;
    } else {
      jj_expLA1[1] = jj_gen;
      ;
    }
    // No branch matched; kind -1 never matches any token, so this consume always fails and builds
    // the expected-token report before throwing.
    jj_consume_token(-1);
    throw new ParseError();
  }

  /**
   * Reads '<', then an optional name, optional attributes and an optional '>'; a start tag is
   * reported only when both the name and the '>' are present. Otherwise the pieces read are passed
   * back as content one by one, e.g. a '<' token and a name token with no '>' after them give
   * content "<" and then the name.
   */
  final public void startTag() throws ParseError {
  Token tname = null;
  Token epos = null;
  Attributes attrs = null;
    Token tok;
    tok = jj_consume_token(STAGO);
    if (jj_mask_7[getToken(1).kind]) {
      tname = jj_consume_token(TAGNAME);
    } else {
      jj_expLA1[7] = jj_gen;
      ;
    }
    if (jj_mask_8[getToken(1).kind]) {
      attrs = attlist();
    } else {
      jj_expLA1[8] = jj_gen;
      ;
    }
    if (jj_mask_9[getToken(1).kind]) {
      epos = jj_consume_token(TAGC);
    } else {
      jj_expLA1[9] = jj_gen;
      ;
    }
if ( tname == null || epos == null) {
    // Nope, this is not a valid metatag.
    mProcessor.handleContent( tok.image, tok.beginColumn, tok.endColumn, tok.beginLine, tok.endLine);
    if (tname != null)
	mProcessor.handleContent( tname.image, tname.beginColumn, tname.endColumn, tname.beginLine, tname.endLine);
    // Attribute text is reported with the offsets held by the Attributes object but with the lines
    // of the '<' token.
    if (attrs != null)
	mProcessor.handleContent( attrs.toString(), attrs.getStartOffset(), 
					    attrs.getEndOffset(), 
					    tok.beginLine, tok.endLine);
} else {
    // Valid tag: keep the whitespace before the '>' token with the
    // attributes and report the tag.
    if (attrs != null && epos != null) 
	attrs.setEndWhiteSpace( getSpecialContent( epos.specialToken));
        // The span runs from the '<' to the '>' in both columns and lines; attrs is null when the
        // tag has no attributes.
        mProcessor.handleStartTag( tname.image, tok.beginColumn, 
			   epos.endColumn, tok.beginLine, epos.endLine,
			   attrs);
    }
  }

  /**
   * Unlike a start tag, all three parts are required; a missing name or '>' raises ParseError
   * instead of falling back to content.
   */
  final public void endTag() throws ParseError {
    Token mark;
    Token tok;
    Token epos;
    mark = jj_consume_token(ETAGO);
    tok = jj_consume_token(TAGNAME);
    epos = jj_consume_token(TAGC);
mProcessor.handleEndTag( tok.image, mark.beginColumn, epos.endColumn, mark.beginLine, epos.endLine);
  }

  final public void contentLine() throws ParseError {
    Token tok;
    tok = jj_consume_token(CONTENTLINE);
mProcessor.handleContent( tok.image, tok.beginColumn, tok.endColumn, tok.beginLine, tok.endLine);
  }

  final public void content() throws ParseError {
    Token tok;
    tok = jj_consume_token(CONTENT);
mProcessor.handleContent( tok.image, tok.beginColumn, tok.endColumn, tok.beginLine, tok.endLine);
  }

  /**
   * The position runs from the start of "<!" to the end of the comment body, but only the body's
   * image is passed, without the "<!".
   */
  final public void comment() throws ParseError {
    Token mark;
    Token tok;
    mark = jj_consume_token(MDO);
    tok = jj_consume_token(COM);
mProcessor.handleComment( tok.image, mark.beginColumn, tok.endColumn, mark.beginLine, tok.endLine);
  }

  /**
   * Same shape as comment, with the MU token as the body.
   */
  final public void markup() throws ParseError {
    Token mark;
    Token tok;
    mark = jj_consume_token(MDO);
    tok = jj_consume_token(MU);
mProcessor.handleMarkup( tok.image, mark.beginColumn, tok.endColumn, mark.beginLine, tok.endLine);
  }

  /**
   * Reads a name, then optionally '=' and optionally a value; an '=' with no value after it is
   * accepted.
   */
  final public Attribute attribute() throws ParseError {
  Token name;
  Token val = null;
  Token eq = null;
    name = jj_consume_token(A_NAME);
    if (jj_mask_11[getToken(1).kind]) {
      eq = jj_consume_token(A_EQ);
      if (jj_mask_10[getToken(1).kind]) {
        val = jj_consume_token(CDATA);
      } else {
        jj_expLA1[10] = jj_gen;
        ;
      }
    } else {
      jj_expLA1[11] = jj_gen;
      ;
    }
    // A missing value still yields an AttributeValue, with a null image placed at the name's end
    // column; the last argument says whether '=' was seen, e.g. "a" gives false, "a=" gives true,
    // and "a=x" passes x with the special text before it and true. The name carries the special
    // text before it and, when present, before the '='.
    return new Attribute(AttributeName.valueOf(
               name.image, name.beginColumn, name.endColumn, getSpecialContent( name.specialToken),
                     (eq == null)?null:getSpecialContent( eq.specialToken)),
                     (val == null)?AttributeValue.valueOf( 
                     null, name.endColumn, name.endColumn, null, (eq != null)):
                     AttributeValue.valueOf( val.image, 
                     val.beginColumn, val.endColumn, getSpecialContent( val.specialToken), true));
  }

  /**
   * At least one attribute is always read; the loop continues while the next token is another
   * attribute name.
   */
  final public Attributes attlist() throws ParseError {
  Attributes attrs = new Attributes();
    do {
      attrs.addAttribute( attribute());
    } while (jj_mask_12[getToken(1).kind]);
    jj_expLA1[12] = jj_gen;
    return attrs;
  }

  /**
   * Speculative check for markup: scans from the current token without consuming, returns true
   * when "<!" then MU follow, and saves the attempt for later error rescans.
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
   * Returns true on a mismatch, the opposite of the caller's result; once the budget jj_la is used
   * up and the scan sits at the furthest token read, it stops early and counts as a match.
   */
  final private boolean jj_3_1() throws ParseError {
    if (jj_scan_token(MDO)) return true;
    if (jj_la == 0 && jj_scanpos == jj_lastpos) return false;
    if (jj_scan_token(MU)) return true;
    if (jj_la == 0 && jj_scanpos == jj_lastpos) return false;
    return false;
  }

  /**
   * Same scheme for "<!" followed by COM.
   */
  final private boolean jj_3_2() throws ParseError {
    if (jj_scan_token(MDO)) return true;
    if (jj_la == 0 && jj_scanpos == jj_lastpos) return false;
    if (jj_scan_token(COM)) return true;
    if (jj_la == 0 && jj_scanpos == jj_lastpos) return false;
    return false;
  }

  /**
   * While true, getToken counts from jj_scanpos instead of token.
   */
  public boolean lookingAhead = false;
  private boolean jj_semLA;
  private SGMLTagsParserBase jj_me;
  /**
   * Counts consumed tokens; compared against jj_expLA1 entries and saved lookahead records to tell
   * whether they belong to the current position.
   */
  private int jj_gen;
  /**
   * One entry per choice point, holding jj_gen from when that choice was last passed over; an
   * entry equal to the current jj_gen means it failed at the token where an error occurs.
   */
  private int[] jj_expLA1 = new int[13];
  /**
   * One chain of saved lookahead attempts per speculative check (markup, then comment), replayed
   * by jj_rescan_token.
   */
  private JJSGMLTagsParserBaseCalls[] jj_2_rtns = new JJSGMLTagsParserBaseCalls[2];
  private boolean jj_rescan = false;
  /**
   * All constructors and both ReInit methods reset the same state: a fresh empty start token,
   * jj_gen 0, every jj_expLA1 slot -1 so none can equal jj_gen, and new lookahead chains.
   */
  public SGMLTagsParserBase(CharStream stream) {
    token_source = new SGMLTagsParserBaseTokenManager(stream);
    token = new Token();
    jj_me = this;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_expLA1[i] = -1;
    for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJSGMLTagsParserBaseCalls();
  }

  public void ReInit(CharStream stream) {
    token_source.ReInit(stream);
    token = new Token();
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_expLA1[i] = -1;
    for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJSGMLTagsParserBaseCalls();
  }

  public SGMLTagsParserBase(SGMLTagsParserBaseTokenManager tokenMgr) {
    token_source = tokenMgr;
    token = new Token();
    jj_me = this;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_expLA1[i] = -1;
    for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJSGMLTagsParserBaseCalls();
  }

  public void ReInit(SGMLTagsParserBaseTokenManager tokenMgr) {
    token_source = tokenMgr;
    token = new Token();
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_expLA1[i] = -1;
    for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJSGMLTagsParserBaseCalls();
  }

  /**
   * Advances to the next token, reusing one already fetched by lookahead when present. On a kind
   * mismatch the token has still been advanced when the error report is built and ParseError
   * thrown.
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
   * Moves the scan one token on without consuming. Stepping past the furthest token scanned so far
   * uses one unit of jj_la; re-walking tokens already reached does not. Returns true on a
   * mismatch.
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
    // During a rescan, records the kind wanted here with its distance from the current token, so
    // it can be listed as expected.
    if (jj_rescan) {
      int i = 1; Token tok = token;
      while (tok != null && tok != jj_scanpos) { i++; tok = tok.next; }
      if (tok != null) jj_add_error_token(kind, i);
    }
    if (jj_scanpos.kind != kind) return true;
    return false;
  }

  /**
   * Consumes one token with no kind check.
   */
  final public Token getNextToken() throws ParseError {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_gen++;
    return token;
  }

  /**
   * Index 0 gives the current token and 1 the next; tokens not yet read are fetched and linked, so
   * peeking also fills the chain that later consumes reuse.
   */
  final public Token getToken(int index) throws ParseError {
    Token t = lookingAhead ? jj_scanpos : token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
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

  protected int error_line;
  protected int error_column;
  protected String error_string;
  protected String[] expected_tokens;

  /**
   * Prints the report prepared by jj_token_error_setup to standard output and returns; the caller
   * throws afterwards. Expects expected_tokens to be set.
   */
  protected void token_error() {
      System.out.println("");
      System.out.println("Parse error at line " + error_line + ", " +
                         "column " + error_column + ".  Encountered:");
      System.out.println("    \"" + jj_add_escapes(error_string) + "\"");
      System.out.println("");
      if (expected_tokens.length == 1)
         System.out.println("Was expecting:");
      else
         System.out.println("Was expecting one of:");
      for (int i = 0; i < expected_tokens.length; i++)
         System.out.println("    " + expected_tokens[i]);
      System.out.println("");
   }

  /**
   * Working state for building the expected-token list: distinct expected sequences as strings,
   * the kinds of the sequence being built (at most 100), its length, and the longest length seen.
   */
  private Vector jj_errortokens = new Vector();
  private int[] jj_lasttokens = new int[100];
  private int jj_endpos;
  private int jj_maxsize;
  static {
      // Mask 0 lists every kind that can start an element; masks 1 to 6 are its separate branches,
      // and masks 7 to 12 serve the start-tag and attribute choices.
      jj_mask_0[MDO] = true;
      jj_mask_0[STAGO] = true;
      jj_mask_0[ETAGO] = true;
      jj_mask_0[CONTENTLINE] = true;
      jj_mask_0[CONTENT] = true;
      jj_mask_0[TAGJUNK] = true;
      jj_mask_0[ATTLISTJUNK] = true;

      jj_mask_1 = new boolean[27];
      jj_mask_1[ATTLISTJUNK] = true;

      jj_mask_2 = new boolean[27];
      jj_mask_2[TAGJUNK] = true;

      jj_mask_3 = new boolean[27];
      jj_mask_3[CONTENT] = true;

      jj_mask_4 = new boolean[27];
      jj_mask_4[CONTENTLINE] = true;

      jj_mask_5 = new boolean[27];
      jj_mask_5[ETAGO] = true;

      jj_mask_6 = new boolean[27];
      jj_mask_6[STAGO] = true;

      jj_mask_7 = new boolean[27];
      jj_mask_7[TAGNAME] = true;

      jj_mask_8 = new boolean[27];
      jj_mask_8[A_NAME] = true;

      jj_mask_9 = new boolean[27];
      jj_mask_9[TAGC] = true;

      jj_mask_10 = new boolean[27];
      jj_mask_10[CDATA] = true;

      jj_mask_11 = new boolean[27];
      jj_mask_11[A_EQ] = true;

      jj_mask_12 = new boolean[27];
      jj_mask_12[A_NAME] = true;
   }

   /**
    * Positions reported during rescans extend the current sequence while they are consecutive; a
    * break turns the sequence into kind images separated by spaces, with "..." unless it ends at
    * EOF, adds it if not already listed, then starts a new sequence at pos. Positions of 100 or
    * more are dropped to fit jj_lasttokens.
    */
   private void jj_add_error_token(int kind, int pos) {
      if (pos >= 100) return;
      if (pos == jj_endpos + 1) {
         jj_lasttokens[jj_endpos++] = kind;
      } else if (jj_endpos != 0) {
         if (jj_endpos > jj_maxsize) jj_maxsize = jj_endpos;
         String jj_expentry = "";
         for (int i = 0; i < jj_endpos; i++) {
            jj_expentry += tokenImage[jj_lasttokens[i]] + " ";
         }
         if (jj_lasttokens[jj_endpos-1] != 0) {
            jj_expentry += "...";
         }
         boolean found = false;
         Enumeration e = jj_errortokens.elements();
         while (e.hasMoreElements()) {
            if (jj_expentry.equals((String) e.nextElement())) {
               found = true;
               break;
            }
         }
         if (!found) {
            jj_errortokens.addElement(jj_expentry);
         }
         // The final call with pos 0 only flushes and starts no new sequence.
         if (pos != 0) jj_lasttokens[(jj_endpos=pos)-1] = kind;
      }
   }

  /**
   * Expected kinds are the one this consume wanted plus the mask of every choice point whose
   * jj_expLA1 entry equals jj_gen, that is, every choice passed over at the failing token.
   */
  final private void jj_token_error_setup(Token errorToken, int expectedKind) throws ParseError {
      jj_errortokens.removeAllElements();
      boolean[] jj_tokentable = new boolean[27];
      boolean[] jj_tmptokenptr = null;
      for (int i = 0; i < 27; i++) jj_tokentable[i] = false;
      if (expectedKind >= 0) jj_tokentable[expectedKind] = true;
      for (int i = 0; i < 13; i++) {
         if (jj_expLA1[i] == jj_gen) {
            switch (i)
               {
               case 0 :
                  jj_tmptokenptr = jj_mask_0;
                  break;
               case 1 :
                  jj_tmptokenptr = jj_mask_1;
                  break;
               case 2 :
                  jj_tmptokenptr = jj_mask_2;
                  break;
               case 3 :
                  jj_tmptokenptr = jj_mask_3;
                  break;
               case 4 :
                  jj_tmptokenptr = jj_mask_4;
                  break;
               case 5 :
                  jj_tmptokenptr = jj_mask_5;
                  break;
               case 6 :
                  jj_tmptokenptr = jj_mask_6;
                  break;
               case 7 :
                  jj_tmptokenptr = jj_mask_7;
                  break;
               case 8 :
                  jj_tmptokenptr = jj_mask_8;
                  break;
               case 9 :
                  jj_tmptokenptr = jj_mask_9;
                  break;
               case 10 :
                  jj_tmptokenptr = jj_mask_10;
                  break;
               case 11 :
                  jj_tmptokenptr = jj_mask_11;
                  break;
               case 12 :
                  jj_tmptokenptr = jj_mask_12;
                  break;
               default :
                  break;
               }
            for (int j = 0; j < 27; j++) {
               if (jj_tmptokenptr[j]) {
                  jj_tokentable[j] = true;
               }
            }
         }
      }
      // EOF is listed bare, every other kind with "..." after it.
      if (jj_tokentable[0]) {
         jj_errortokens.addElement(tokenImage[0] + " ");
      }
      for (int i = 1; i < 27; i++) {
         if (jj_tokentable[i]) {
            jj_errortokens.addElement(tokenImage[i] + " ...");
         }
      }
      jj_endpos = 0;
      jj_maxsize = 1; // Must be at least 1 for "...".
      // Replays saved lookaheads to add multi-token sequences, then flushes the last one with pos
      // 0.
      jj_rescan_token();
      jj_add_error_token(0, 0);
      expected_tokens = new String[jj_errortokens.size()];
      for (int i = 0; i < jj_errortokens.size(); i++) {
        expected_tokens[i] = 
          (String) jj_errortokens.elementAt(i);
      }
      error_line = errorToken.beginLine;
      error_column = errorToken.beginColumn;
      error_string = "";
      // The encountered text is up to jj_maxsize token images from the failing token, joined by
      // spaces and stopping at EOF; substring(1) drops the leading space, so jj_maxsize 1 and a
      // token "foo" give "foo".
      Token tok = errorToken;
      for (int i = 0; i < jj_maxsize; i++) {
         if (tok.kind == EOF) {
            error_string += " " + tokenImage[0];
            break;
         }
         else {
            error_string += " " + tok.image;
            tok = tok.next;
         }
      }
      error_string = error_string.substring(1);
      jj_me.token_error();
   }

   /**
    * Tracing does nothing; both methods have empty bodies.
    */
   final public void enable_tracing() {
   }

   final public void disable_tracing() {
   }

  /**
   * Replays each saved lookahead attempt whose gen lies beyond jj_gen, meaning it scanned past the
   * current token, with jj_rescan set so jj_scan_token records what each position expected.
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
   * Reuses the first record in the chain whose gen no longer reaches past jj_gen, or appends a new
   * one. gen marks how far the scan went: with xla 2147483647, scanning "<!" and one more token
   * from the frontier uses two units, leaving jj_la at xla - 2, so gen is jj_gen + 2.
   */
  final private void jj_save(int index, int xla) {
    JJSGMLTagsParserBaseCalls p = jj_2_rtns[index];
    while (p.gen > jj_gen) {
      if (p.next == null) { p = p.next = new JJSGMLTagsParserBaseCalls(); break; }
      p = p.next;
    }
    p.gen = jj_gen + xla - jj_la; p.first = token; p.arg = xla;
  }

  /**
   * jj_scanpos is the lookahead cursor and jj_lastpos the furthest token it has reached; jj_la is
   * the remaining lookahead budget.
   */
  private Token jj_scanpos, jj_lastpos;
  private int jj_la;
  public SGMLTagsParserBaseTokenManager token_source;
  /**
   * The last consumed token; tokens already read by lookahead hang off its next chain.
   */
  public Token token;
}
