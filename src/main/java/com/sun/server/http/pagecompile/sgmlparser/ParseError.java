/*
 * Checked exception with no members, thrown through the parser's parse entry point.
 */
package com.sun.server.http.pagecompile.sgmlparser;

public class ParseError extends Exception {

}
