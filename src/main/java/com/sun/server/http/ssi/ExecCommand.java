/*
 * Runs the exec directive. A cmd attribute runs as a local process whose standard output is
 * streamed into the response. Otherwise a cgi attribute is resolved against the document's
 * directory and fetched over HTTP from the same server. With neither attribute, an error is logged
 * and a message is written. cmd is checked first, so it wins when both are present.
 */
package com.sun.server.http.ssi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExecCommand extends Command {
  /**
   * Copies in 1024-char pieces until read returns a non-positive count, and closes neither side.
   */
  protected void copy(Reader in, Writer out)
      throws IOException {
    char[] buf = new char[1024];

    // copy response to client
    int len = 0;
    while((len = in.read(buf)) > 0) {
       out.write(buf,0, len);
    }
  }

  protected void execCommand(String cmdString,
      HttpServletRequest req, HttpServletResponse res)
      throws IOException
  {
    InputStream processOut = null;
    OutputStream processIn = null;
    Process process = null;
    // Stays -1 unless waitFor returns, which tells the finally block whether the process may still
    // be running.
    int pcode = -1;

    try {
      process = Runtime.getRuntime().exec(cmdString);

      processOut = process.getInputStream();
      processIn = process.getOutputStream();

      // Reads the process output to its end before waiting, so the child is not blocked on a full
      // output pipe; bytes are decoded with the platform default charset.
      copy(new InputStreamReader(processOut), res.getWriter());

      try {
        // fetch the response code
        pcode = process.waitFor();
      } catch (InterruptedException ex) {
      }

    } finally {
      if (processOut != null) try {
        processOut.close();
      } catch (Exception ex) {
      }

      if (processIn != null) try {
        processIn.close();
      } catch (Exception ex) {
      }

      // Only a process whose exit code was never obtained is destroyed, whether through an
      // exception or an interrupted wait.
      if (process != null && pcode < 0) try {
        process.destroy();
      } catch (Exception ex) {
      }
    }
  }

  protected void execCGI(String protocolFileName,
      HttpServletRequest req, HttpServletResponse res)
      throws IOException
  {
    // fetches the script's output through the local server

    // the document may not include itself
    if (req.getRequestURI().equals(protocolFileName)) {
      errlog(getName() + " trying to include itself !"); //NOI18N
      return;
    }

    InputStreamReader cgiStream = null;

    try {
      URL localURL = new URL("http://" + req.getServerName() + ":" +
          req.getServerPort() + protocolFileName);

      cgiStream = new InputStreamReader(localURL.openStream());

      copy(cgiStream, res.getWriter());
    } catch (MalformedURLException ex) {
      errlog(getName() + " internal error: unable to build " + //NOI18N
        " internal URL to access script."); //NOI18N
    } finally {
      if(cgiStream != null) try {
        cgiStream.close();
      } catch (Exception ex) {
      }
    }
  }

  public void service(ExecOptions execOptions,
      HttpServletRequest req, HttpServletResponse res)
      throws IOException {

    String cmd = (String)attrs.get("cmd"); //NOI18N
    if(cmd != null) {
      execCommand(cmd, req, res);
      return;
    }

    String cgi = (String)attrs.get("cgi");
    if(cgi != null) {
      String pathInfo = req.getPathInfo();
      if (pathInfo == null)
        pathInfo = req.getRequestURI();
      // Keeps everything up to and including the last slash, so /ssi/page.shtml gives /ssi/ and
      // cgi=test.cgi becomes /ssi/test.cgi; a path without a slash gives an empty prefix.
      String protocolBaseDir = pathInfo.substring(0, pathInfo.lastIndexOf('/') + 1);
      if (!cgi.startsWith("/"))
        cgi = protocolBaseDir + cgi;

      execCGI(cgi, req, res);
      return;
    }

    errlog(getName() + " command failed: " + //NOI18N
      "no \"cgi\" or \"cmd\" attribute defined."); //NOI18N

    String message = execOptions.getOption("errmsg"); //NOI18N
    if(message == null)
       message = "No \"cgi\" or \"cmd\" attributes for \"exec\""; //NOI18N

    PrintWriter writer = res.getWriter();
    writer.println(message);
  }
}
