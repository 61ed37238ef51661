package com.sun.server.http.pagecompile.sgmlparser;

/**
 * The character source of the token manager. It keeps the characters of
 * the token being matched, so the token manager can step back over
 * characters it read ahead and take the token's text and position.
 */
public interface CharStream {

  /**
   * Returns the next character; throws IOException at the end of input.
   */
  char readChar() throws java.io.IOException;

  /**
   * Starts a new token and returns its first character.
   */
  char BeginToken() throws java.io.IOException;

  /**
   * Steps back amount characters; readChar returns them again.
   */
  void backup(int amount);

  /**
   * Returns the text of the current token.
   */
  String GetImage();

  /**
   * Returns the last len characters of the current token.
   */
  char[] GetSuffix(int len);

  /**
   * Releases the buffers once the stream is no longer needed.
   */
  void Done();

  /**
   * Begin positions are those of the current token's first character, end positions those of its
   * last.
   */
  int getBeginLine();

  int getBeginColumn();

  int getEndLine();

  int getEndColumn();

  /**
   * getLine and getColumn give the position of the last character read.
   */
  int getLine();

  int getColumn();
}
