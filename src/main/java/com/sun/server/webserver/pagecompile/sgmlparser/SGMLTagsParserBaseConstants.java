/*
 * Token kind numbers shared by the parser and its token manager, a separate set of numbers 0 to 5,
 * and the printable image of each kind used in parse error messages.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

public interface SGMLTagsParserBaseConstants {

  int EOF = 0;
  int MDO = 1;
  int STAGO = 2;
  int ETAGO = 3;
  int CONTENTLINE = 4;
  int CONTENT = 5;
  int COM = 6;
  int MU = 7;
  int TAGNAME = 8;
  int TAGJUNK = 9;
  int TAGC = 12;
  int A_EQ = 13;
  int ATTRLISTBQ = 14;
  int ALPHA = 15;
  int NUM = 16;
  int ALPHANUM = 17;
  int A_NAMEBASE = 18;
  int A_NAME = 19;
  int ATTLISTJUNK = 20;
  int ATTRVALBQ = 21;
  int ATTRVALTEXT = 22;
  int CDATA = 23;

  /**
   * These reuse the values 0 to 5 and are not token kinds.
   */
  int DEFAULT = 0;
  int MARKUP = 1;
  int TAG = 2;
  int ATTLIST = 3;
  int ATTRVAL = 4;
  int ATTCOMM = 5;

  /**
   * Indexed by token kind with 27 entries, which sets the size of the parser's tables; kinds 10,
   * 11 and 24 to 26 have no named constant.
   */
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
