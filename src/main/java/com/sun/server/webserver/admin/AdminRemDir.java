package com.sun.server.webserver.admin;

import com.sun.server.http.AdminServlet;
import com.sun.server.util.ExProperties;
import com.sun.server.webserver.util.RemDir;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class AdminRemDir {

  /**
   * Removes a Directory
   * <pre>
   * servlet:                   - the servlet invoking this method
   * out:                       - the servlet out stream
   * props:                     - the list of client-supplied properties
   *
   * Output Properties
   * -----------------
   * general:                   - status code
   * </pre>
   */
  public static void remDir(AdminServlet servlet, ServletOutputStream out,
                            ExProperties props) throws IOException {
    String dir = props.getProperty("dirToRem");
    if (dir == null) {
      servlet.fail(out, "Internal problem: No directory specified");
      return;
    }

    try {
      // Create the full path name below the server root
      String root = System.getProperty("server.root");
      // The client-supplied name is joined below the server root before any check is made.
      dir = root + File.separatorChar + dir;

      // Both paths are canonicalized so that ".." segments and links cannot escape the root; the
      // trailing separator keeps a sibling such as "/srvroot2" from passing a prefix test against
      // "/srv".
      String basePath = new File(String.valueOf(root)).getCanonicalPath();
      if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separatorChar;
      }
      String targetPath = new File(dir).getCanonicalPath();
      // Rejects any target outside the root, including the root itself, since the root
      // canonicalizes without the appended separator.
      if (!targetPath.startsWith(basePath)) {
        servlet.fail(out, "Directory must be below the server root: " + dir);
        return;
      }

      RemDir removeDir = new RemDir(dir);
      if (removeDir.remove()) {
        servlet.succeed(out);
        out.println(dir + " successfully deleted. ");
      }
      else {
        servlet.failAndLog(out, removeDir.getErrorMsg());
      }
    }
    catch (SecurityException e) {
      servlet.failAndLog(out, "Security Exception: while removing " + dir);
    }
    catch (IOException ioe) {
      servlet.failAndLog(out, ioe.getMessage());
    }
  }
}
