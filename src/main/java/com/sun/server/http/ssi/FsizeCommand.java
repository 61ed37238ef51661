/*
 * Writes the size of the file named by the file or virtual attribute, formatted by the current
 * sizefmt option. Names that cannot be resolved are logged and answered with errmsg or a default
 * message.
 */
package com.sun.server.http.ssi;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FsizeCommand extends NCSAFileCommand {

  public void service(ExecOptions execOptions,
      HttpServletRequest req, HttpServletResponse res)
      throws IOException {

    File f = resolveFile(req);

    if(f == null) {
      errlog(getName() + " command failed: " + //NOI18N
        " unable to resolve \"virtual\" or \"file\" into File."); //NOI18N

      String message = execOptions.getOption("errmsg");
      if(message == null)
         message = "Unable to resolve \"virtual\" or \"file\" into File.";

      PrintWriter writer = res.getWriter();
      writer.println(message);
      return;
    }

    String sizefmt = execOptions.getOption("sizefmt");

    PrintWriter writer = res.getWriter();
    // Without sizefmt the byte count gets comma groups, so 1234567 gives 1,234,567. With abbrev,
    // 3000000 bytes divide down to 2M, and anything up to 1024 bytes shows as 1k.
    writer.println(NCSAFormatter.formatFileSize(sizefmt, f.length()));
  }
}
