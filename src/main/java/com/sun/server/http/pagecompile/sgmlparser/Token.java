package com.sun.server.http.pagecompile.sgmlparser;

/**
 * A token made by the token manager: its kind (one of the constants in
 * SGMLTagsParserBaseConstants), its text and where it starts and ends.
 * Tokens are chained through next; specialToken leads back through the
 * special (skipped but kept) tokens just before this one.
 */
public class Token {

  /** The kind of this token. */
  public int kind;

  /** Line and column of the first character of this token. */
  public int beginLine, beginColumn;

  /** Line and column of the last character of this token. */
  public int endLine, endColumn;

  /** The text of this token. */
  public String image;

  /** The next regular token, once the parser has read it. */
  public Token next;

  /** The special token just before this token, or null. */
  public Token specialToken;

  /**
   * Every field starts as 0 or null until the token manager fills it.
   */
  public Token() {
  }

  /**
   * Returns the text of this token.
   */
  public String toString() {
    // Returns null if image was never set.
    return image;
  }
}
