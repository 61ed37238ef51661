/*
 * Holds one literal text span of a parsed document as an offset and length into the document's
 * shared body array. On service it writes exactly that span to the response writer.
 */
package com.sun.server.http.ssi;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CharArrayChunk extends DocumentChunk {
  int off = -1;
  int len = -1;

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("chars[").append(off);
    sb.append(":").append(len).append("]");
    return sb.toString();
  };

  public void service(HttpServletRequest req, HttpServletResponse res)
      throws IOException {
    char [] buf = getBody();
    PrintWriter writer = res.getWriter();
    // Writes chars off through off+len-1 of the body; both fields stay -1 only until the
    // constructor sets them.
    writer.write(buf, off, len);
  }

  public CharArrayChunk(ParsedDocument pdoc, int off, int len) {
    super(pdoc);
    this.off = off;
    this.len = len;
  }
}
