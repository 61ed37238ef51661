package com.sun.server.http.pagecompile.sgmlparser;

/**
 * Token kinds and lexical states shared by the parser and the token manager.
 */
public interface SGMLTagsParserBaseConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int MDO = 1;
  /** RegularExpression Id. */
  int STAGO = 2;
  /** RegularExpression Id. */
  int ETAGO = 3;
  /** RegularExpression Id. */
  int CONTENTLINE = 4;
  /** RegularExpression Id. */
  int CONTENT = 5;
  /** RegularExpression Id. */
  int COM = 6;
  /** RegularExpression Id. */
  int MU = 7;
  /** RegularExpression Id. */
  int TAGNAME = 8;
  /** RegularExpression Id. */
  int TAGJUNK = 9;
  /** RegularExpression Id. */
  int TAGC = 12;
  /** RegularExpression Id. */
  int A_EQ = 13;
  /** RegularExpression Id. */
  int ATTRLISTBQ = 14;
  /** RegularExpression Id. */
  int ALPHA = 15;
  /** RegularExpression Id. */
  int NUM = 16;
  /** RegularExpression Id. */
  int ALPHANUM = 17;
  /** RegularExpression Id. */
  int A_NAMEBASE = 18;
  /** RegularExpression Id. */
  int A_NAME = 19;
  /** RegularExpression Id. */
  int ATTLISTJUNK = 20;
  /** RegularExpression Id. */
  int ATTRVALBQ = 21;
  /** RegularExpression Id. */
  int ATTRVALTEXT = 22;
  /** RegularExpression Id. */
  int CDATA = 23;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int MARKUP = 1;
  /** Lexical state. */
  int TAG = 2;
  /** Lexical state. */
  int ATTLIST = 3;
  /** Lexical state. */
  int ATTRVAL = 4;
  /** Lexical state. */
  int ATTCOMM = 5;

  /** Token literal values. */
  String[] tokenImage = {
    "<EOF>",
    "\"<!\"",
    "\"<\"",
    "\"</\"",
    "<CONTENTLINE>",
    "<CONTENT>",
    "<COM>",
    "<MU>",
    "<TAGNAME>",
    "<TAGJUNK>",
    "\"--\"",
    "<token of kind 11>",
    "\">\"",
    "\"=\"",
    "<ATTRLISTBQ>",
    "<ALPHA>",
    "<NUM>",
    "<ALPHANUM>",
    "<A_NAMEBASE>",
    "<A_NAME>",
    "<ATTLISTJUNK>",
    "<ATTRVALBQ>",
    "<ATTRVALTEXT>",
    "<CDATA>",
    "<token of kind 24>",
    "<token of kind 25>",
    "\"--\"",
  };

}
