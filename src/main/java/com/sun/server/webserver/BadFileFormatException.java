package com.sun.server.webserver;

/**
   * Exception thrown if a file cannot be
   * correctly loaded or a line read.
   */
  
class BadFileFormatException extends Exception {
  /**
   * Package-private, so only code in this package can create it.
   */
  BadFileFormatException() {
    super();
  }
  BadFileFormatException(String s) {
    super(s);
  }
}
