/*
 * Writes the value named by the var attribute, which is matched against a fixed set of CGI-style
 * names without regard to case. The value comes from the request, the servlet context, the command
 * name, the document file or the current date. Values are HTML-escaped before writing. An unknown
 * name instead writes the configured errmsg or a built-in notice as raw markup. A known name whose
 * value is null writes the name followed by undefined.
 */
package com.sun.server.http.ssi;

import com.sun.server.util.URLDecoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EchoCommand extends Command {

  /**
   * Returns null for null input, which service later turns into the undefined text; otherwise
   * every character found in the set below gets a backslash before it, so a&b becomes a\&b and
   * letters pass through unchanged.
   */
  private String escapeQueryString(String param) {
    if (param == null)
      return null;

    String escapedMetaChars = "&;`'\"|*?~<>^()[]{}$\\\n";
    String result = "";
    char ch;

    for (int i = 0; i < param.length(); i++) {
      ch = param.charAt(i);
      if (escapedMetaChars.indexOf(ch) != -1)
        result += "\\";
      result += ch;
    }

    return result;
  }

  /**
   * Replaces the five characters HTML treats as markup or quote delimiters with entities, so a
   * value such as a<b is shown as text, written as a&lt;b.
   */
  private static String escapeHtml(String text) {
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  public String toString() {
    return "echo " + attrs.get("var");
  }

  public void service(ExecOptions execOptions,
      HttpServletRequest req, HttpServletResponse res)
      throws IOException
    {
    String varStr = (String)attrs.get("var");

    String argStr = null;  // value to echo
    boolean markup = false; // argStr is HTML and is written as is

    if (varStr.equalsIgnoreCase("SERVER_SOFTWARE")) {

      argStr = getServlet().getServletContext().getServerInfo();

    } else if (varStr.equalsIgnoreCase("SERVER_NAME")) {

      argStr = req.getServerName();

    } else if (varStr.equalsIgnoreCase("GATEWAY_INTERFACE")) {

      argStr = "CGI/1.1";

    } else if (varStr.equalsIgnoreCase("SERVER_PROTOCOL")) {

      argStr = req.getProtocol();

    } else if (varStr.equalsIgnoreCase("SERVER_PORT")) {

      argStr = Integer.toString(req.getServerPort());

    } else if (varStr.equalsIgnoreCase("REQUEST_METHOD")) {

      argStr = req.getMethod();

    } else if (varStr.equalsIgnoreCase("SCRIPT_NAME")) {

      argStr = getName();
        // name of the command, not name of the included file

    } else if (varStr.equalsIgnoreCase("PATH_INFO")) {

      argStr = req.getPathInfo();
      // e.g., "", or "/HelloPathInfo"

    } else if (varStr.equalsIgnoreCase("PATH_TRANSLATED")) {

      argStr = req.getPathTranslated();
      // real file system path of the document

    } else if (varStr.equalsIgnoreCase("QUERY_STRING")) {

      argStr = req.getQueryString();

    } else if (varStr.equalsIgnoreCase("REMOTE_HOST")) {

      argStr = req.getRemoteHost();

    } else if (varStr.equalsIgnoreCase("REMOTE_ADDR")) {

      argStr = req.getRemoteAddr();

    } else if (varStr.equalsIgnoreCase("AUTH_TYPE")) {

      argStr = req.getAuthType();

    } else if (varStr.equalsIgnoreCase("REMOTE_USER")) {

      argStr = req.getRemoteUser();

    } else if (varStr.equalsIgnoreCase("CONTENT_TYPE")) {

      argStr = req.getContentType();

    } else if (varStr.equalsIgnoreCase("CONTENT_LENGTH")) {

      // getContentLength gives -1 when the length is unknown, so this prints -1 rather than
      // undefined.
      argStr = Integer.toString(req.getContentLength());

    } else if (varStr.equalsIgnoreCase("DOCUMENT_NAME")) {

      argStr = new File(req.getPathTranslated()).getName();
      //e.g. index.shtml

    } else if (varStr.equalsIgnoreCase("DOCUMENT_URI")) {

      argStr = req.getRequestURI();
      // e.g., /ssi/index.shtml

    } else if (varStr.equalsIgnoreCase("QUERY_STRING_UNESCAPED")) {

      argStr = escapeQueryString(URLDecoder.decode(req.getQueryString()));
      // e.g., popeye\'s\ fave, when raw query string is popeye%27s%20fave


    } else if (varStr.equalsIgnoreCase("DATE_LOCAL")) {

      // A missing timefmt option reaches formatCalendar as null, which then formats with %x, that
      // is %a %b %d %T %Y.
      argStr = NCSAFormatter.formatDate(execOptions.getOption("timefmt"), new Date());

    } else if (varStr.equalsIgnoreCase("LAST_MODIFIED")) {

      // last modified
      argStr = NCSAFormatter.formatDateInMillis(execOptions.getOption("timefmt"),
                  (new File(req.getPathTranslated())).lastModified());

    } else if (varStr.equalsIgnoreCase("DATE_GMT")) {

      // returns the local date, not the GMT date
      argStr = NCSAFormatter.formatDate(execOptions.getOption("timefmt"), new Date());

    } else {

      // The fallback text is markup, so this branch writes it without escaping; a configured
      // errmsg is likewise written raw.
      markup = true;
      argStr = execOptions.getOption("errmsg");
      if (argStr == null)
        argStr = "<p><b>Server misconfigured</b> NCSA echo var " +
                  "\"" + varStr + "\" isn't defined.";
    }

    // Known names whose source returned null end here; for example PATH_INFO with no extra path
    // prints PATH_INFO undefined.
    if (argStr == null)
      argStr = varStr + " undefined";

    PrintWriter writer = res.getWriter();
    writer.println(markup ? argStr : escapeHtml(argStr));
  }
}
