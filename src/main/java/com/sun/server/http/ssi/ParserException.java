/*
 * Signals a template syntax error found while parsing a document.
 */
package com.sun.server.http.ssi;

class ParserException extends Exception {
    ParserException(String msg) {
	super(msg);
    }
}
