/*
 * Base for directive chunks, holding the directive name and its attribute table; it is built
 * either through the full constructor or through the no-arg one followed by init.
 */
package com.sun.server.http.ssi;

import java.util.Hashtable;

public abstract class Command extends DocumentChunk {
  protected String name;
  protected Hashtable attrs;

  public String getName() {
    return name;
  }

  public void init(ParsedDocument pdoc, String name, Hashtable attrs) {
    this.parsedDocument = pdoc;
    this.name = name;
    this.attrs = attrs;
  }

  public Command(ParsedDocument pdoc, String name, Hashtable attrs) {
    super(pdoc);
    this.name = name;
    this.attrs = attrs;
  }

  public Command() {
  }
}
