/*
 * Data-only linked node: two ints, a Token and the next node.
 */
package com.sun.server.http.pagecompile.sgmlparser;

class JJSGMLTagsParserBaseCalls {
   int gen;
   Token first;
   int arg;
   JJSGMLTagsParserBaseCalls next;
}
