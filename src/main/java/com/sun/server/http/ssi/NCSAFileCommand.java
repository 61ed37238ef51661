/*
 * Resolves the file or virtual attribute to a File once and caches it; file takes precedence, and
 * virtual is mapped through the servlet context's real-path lookup.
 */
package com.sun.server.http.ssi;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public abstract class NCSAFileCommand extends Command {
  File resolvedFile;

  public File resolveFile(HttpServletRequest req) {
    // Locking on this keeps concurrent requests from racing on the first resolution; req is not
    // consulted, so every later call returns the same cached File.
    synchronized (this) {
      if (resolvedFile == null) {
        String virtualFile = (String)attrs.get("virtual");
        String file = (String)attrs.get("file");

       // "file" takes precedence over "virtual"
       if(file == null && virtualFile != null)
           file = getServlet().getServletContext().getRealPath(virtualFile);

        // Nothing is cached on failure, so a later call tries again.
        if(file == null)
          return null;
        else
          resolvedFile = new File(file);
      }
    }

    return resolvedFile;
  }
}
