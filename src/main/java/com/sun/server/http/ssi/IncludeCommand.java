/*
 * Inserts the contents of the file named by the file or virtual attribute into the response. The
 * wrapping is chosen from the MIME type the servlet context reports for the file name: plain text
 * is enclosed in PRE tags, and anything else is copied as is.
 */
package com.sun.server.http.ssi;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IncludeCommand extends NCSAFileCommand {

  protected void copy(Reader in, PrintWriter out)
      throws IOException {
    char[] buf = new char[1024];

    // copy response to client
    int len = 0;
    while((len = in.read(buf)) >= 0) {
       out.write(buf, 0, len);
    }
  }

  protected void copy(File f, PrintWriter out)
      throws IOException {

    FileReader reader = null;

    try {
      // FileReader decodes with the platform default charset, and the finally block closes it even
      // when copying fails.
      reader = new FileReader(f);
      copy(reader, out);
    } finally {
      if(reader != null)
        reader.close();
    }
  }

  public void service(ExecOptions execOptions,
      HttpServletRequest req, HttpServletResponse res)
      throws IOException {

    File includeFile = resolveFile(req);
    // A name that resolves but points to no existing file lands here too; for an unresolved name,
    // the default message shows null as the file.
    if(includeFile == null || !includeFile.exists()) {
      String message = execOptions.getOption("errmsg");
      if(message == null)
        message = "<b>Server misconfigured</b> Unable to find file " +
                     "\"" + includeFile + "\"";
      PrintWriter writer = res.getWriter();
      writer.println(message);
      return;
    }

    String mimeType = getServlet().getServletContext().getMimeType(includeFile.toString());

    if (mimeType != null && mimeType.startsWith("text/html")) { //NOI18N

      copy(includeFile, res.getWriter());

    } else if (mimeType != null && mimeType.startsWith("text/plain")) { //NOI18N

      PrintWriter writer = res.getWriter();
      writer.println("<PRE>");  //NOI18N
      copy(includeFile, writer);
      writer.println("</PRE>"); //NOI18N

    } else {
      copy(includeFile, res.getWriter());
    }
  }
}
