/*
 * Base for every piece of a parsed document, tying it to its ParsedDocument for the body text, the
 * owning servlet and error logging.
 */
package com.sun.server.http.ssi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DocumentChunk {
  protected ParsedDocument parsedDocument;

  /**
   * Callers pass the shared options here; this default drops them and calls the two-argument form,
   * which writes nothing unless a subclass overrides it.
   */
  public void service(ExecOptions execOptions, HttpServletRequest req, HttpServletResponse res)
       throws ServletException, IOException
  {
    service(req, res);
  }

  public void service(HttpServletRequest req, HttpServletResponse res)
       throws ServletException, IOException
  {
  }

  public ParsedDocument getParsedDocument() {
      return parsedDocument;
  }

  public char [] getBody() {
    return parsedDocument.body;
  }

  public ServerSideInclude getServlet() {
    return parsedDocument.getServlet();
  }

  public void errlog(int level, String message) {
     getServlet().errlog(level, message);
  }

  public void errlog(String message) {
     // Messages without an explicit level are logged at level 2.
     errlog(2, message);
  }

  public DocumentChunk(ParsedDocument pdoc) {
    this.parsedDocument = pdoc;
  }

  public DocumentChunk() {
  }
}
