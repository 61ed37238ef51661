/*
 * Expands server-side includes in a page before sending it. The page comes from the translated
 * file, or from the request body when there is no translated path. run reads the input one byte at
 * a time, with the shared lookahead in currentChar. Ordinary text is copied to the response. A
 * servlet element is replaced by the output of the servlet it names, and NCSA-style comment
 * directives are replaced by what execNCSAInclude produces. The whole result is buffered so the
 * content length is known before the headers are written, and the body is sent only for methods
 * other than HEAD.
 */
package com.sun.server.webserver;

import com.sun.server.http.HttpServletContext;
import com.sun.server.http.HttpServletManager;
import com.sun.server.http.ssi.NCSAFormatter;
import com.sun.server.log.TraceLog;
import com.sun.server.util.URLDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;

/**
 * One instance holds parser state (currentChar, inside) and config settings (errMsg, timeFmt,
 * sizeFmt) in fields, so each call to run reads and changes that shared state.
 */
class SSIncludeServletRun {

    HttpServletManager servletManager;
    HttpServletContext context;
    HttpServiceParameters httpParams;
    /**
     * True from an opening servlet tag until its closing tag. While it is set, literal text is not
     * written and NCSA directives are not scanned.
     */
    boolean inside = false;
    /**
     * Response object reused for every embedded servlet call; run swaps its writer in before each
     * call and clears it afterwards.
     */
    HttpServiceResponse newRes = new HttpServiceResponse();
    /**
     * One-byte lookahead shared by every scan method. Each method leaves it on the first byte it
     * did not consume, or on -1 at end of input.
     */
    int currentChar;
    /**
     * Printed in place of a failed directive; it starts empty and a config errmsg attribute
     * replaces it.
     */
    String errMsg = "";
    /**
     * Set by a config timefmt attribute and null until then; passed to strftimeV2 and
     * NCSAFormatter for every date this object prints.
     */
    String timeFmt;
    String sizeFmt;
    /**
     * Decimal units, so the "abbrev" size format counts 1,000,000 bytes as one M and 1,000 bytes
     * as one k.
     */
    static final long oneMB = 1000000;
    static final long oneKB = 1000;
    TraceLog errorLog;

    /**
     * The context's parameters are cast to HttpServiceParameters, so the context must supply that
     * type.
     */
    SSIncludeServletRun(
            HttpServletContext context,
            HttpServletManager servletManager,
            TraceLog errorLog) {
        this.context = context;
        this.servletManager = servletManager;
        this.errorLog = errorLog;
        this.httpParams = (HttpServiceParameters) this.context.getParameters();
    }

    /**
     * Directives run in the order they appear and see earlier config changes. Output goes into the
     * response's buffer, and the status, length, headers and body are sent only after the whole
     * input has been read.
     */
    void run(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        Properties servletAttrs = null;
        Properties servletParams = null;
        Hashtable envVars = null;
        Hashtable accessVars = null;
        String identifier = null;

        // A result of -1 ends the request here, and nothing else is written.
        int ok = HttpAcceptBase.composePathInfo(req, res);
        if (ok == -1) {
            return;
        }

        // This is null when the request has no translated path, and the page is then read from the
        // request body instead.
        String fn = req.getPathTranslated();

        // Don't parse if file doesn't exist
        if (fn != null && !(new File(fn)).exists()) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Keep-alive is turned off for every included page.
        res.setContentType("text/html");
        ((HttpRequest) req).setKeepAlive(false);

        InputStream in;

        if (fn == null) {
            in = req.getInputStream();
        } else {
            try {
                FileInputStream fis = new FileInputStream(fn);
                in = new BufferedInputStream(fis, 8192);
            } catch (FileNotFoundException e) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }

        HttpOutputStream bufb = ((HttpServiceResponse) res).getHttpOutputStream();
        // Buffer-only mode also lets the total length be measured before any header goes out.
        bufb.setWriteToBufferOnly(true); // for HEAD request to work properly

        // Prime the lookahead; the loop below expects currentChar to already hold the next unread
        // byte.
        currentChar = in.read();

        while (currentChar >= 0) {

            if (currentChar == '<') {

                // After this read, a following '/' marks a closing tag, and any other byte starts
                // a tag name or an NCSA "!--#" prefix.
                currentChar = in.read(); // skip '<'
                if (currentChar == '/') // end of tag </...>
                {
                    currentChar = in.read(); // skip '/'
                    // This scans the name after "</". The lookahead is left on the byte after the
                    // name, which is normally the '>'.
                    String identifierLower = scanIdentifier(in);

                    // Only a closing servlet tag is handled here. It runs the pending servlet, and
                    // the read at the end of the block consumes the byte after the name, normally
                    // its '>'.
                    if (identifierLower.equalsIgnoreCase("servlet")) {
                        // No valid opening tag was seen, for example because it had neither name
                        // nor code, so the tag only ends the servlet section.
                        if (servletAttrs == null) {
                            currentChar = in.read();
                            inside = false;
                            continue;
                        }

                        Servlet servlet = null;

                        // A named servlet already known to the manager is reused. Otherwise the
                        // code attribute doubles as the name used to load and call it.
                        String name = (String) servletAttrs.get("name");
                        if (name != null) {
                            servlet = servletManager.getServlet(name);
                        } else {
                            name = (String) servletAttrs.get("code");
                        }

                        // A loading failure is only logged. servlet stays null, and the element
                        // then produces no output.
                        if (servlet == null) {
                            try {
                                servletManager.loadServlet(name, (String) servletAttrs.get("code"), (String) servletAttrs.get("codebase"), servletAttrs);
                                servlet = servletManager.getServlet(name);
                                if (servlet == null) {
                                    throw new Exception();
                                }
                            } catch (Exception e) {
                                errorLog.write(new StringBuffer("ssinclude failed to load servlet name=").append(name).append("code=").append(servletAttrs.get("code")).append("codebase=").append(servletAttrs.get("codebase")).toString());
                            }
                        }

                        if (servlet != null) {
                            if (servletParams == null) {
                                servletParams = new Properties();
                            }
                            // Request parameters are stored after the param values, so a request
                            // parameter replaces a same-named param entry. For example, param a=x
                            // with query a=y leaves a as {"y"}.
                            mergeParams(servletParams, req);
                            // A clone carries the merged parameters, so the outer request keeps
                            // its own parameters.
                            HttpServiceRequest nsreq = (HttpServiceRequest) ((HttpServiceRequest) req).clone();
                            nsreq.setParameters(servletParams);

                            Enumeration paramNames = nsreq.getParameterNames();
                            while (paramNames.hasMoreElements()) {
                                String paramName = (String) paramNames.nextElement();
                            }

                            // The embedded servlet writes through a PrintWriter into the same
                            // buffered stream as the page, so its output lands in place.
                            HttpOutputStream oldbufb = ((HttpServiceResponse) res).getHttpOutputStream();

                            OutputStreamWriter osw = new OutputStreamWriter(oldbufb);
                            PrintWriter pw = new PrintWriter(osw);

                            newRes.setWriter(pw);
                            newRes.setHttpOutputStream(oldbufb);

                            try {
                                servletManager.callServletService(name, nsreq, newRes);
                            } catch (Exception e) {
                                errorLog.write(new StringBuffer(String.valueOf(servlet.getClass().getName())).append(" servlet threw exception: ").toString());
                                errorLog.write(e);
                            }
                            // The flush pushes the servlet's text into the buffer before parsing
                            // resumes. The writer is cleared so the next call gets a new one.
                            pw.flush();
                            newRes.setWriter(null);
                            // Params are reset so the next servlet element starts with an empty
                            // set.
                            servletParams = null;
                        }
                        currentChar = in.read();
                        inside = false;
                        continue;
                    }
                    // Any other closing tag is echoed without its '>'. The loop then writes the
                    // '>' as ordinary text through the lookahead.
                    bufb.print(new StringBuffer("</").append(identifierLower).toString());
                    continue;
                }

                // For "<!--#..." this returns an empty name and leaves the lookahead on '!'.
                // scanNCSAIdentifier can then read the directive prefix.
                String tagName = scanIdentifier(in);

                // A param tag counts only between servlet tags. Outside them, "<param" is echoed
                // like any other unknown tag.
                if (inside && tagName.equalsIgnoreCase("param")) {
                    if (servletParams == null) {
                        servletParams = new Properties();
                    }
                    // On return the lookahead sits on '>'. Because inside is true, the bottom of
                    // the loop writes nothing and only reads past it.
                    Properties paramAttrs = scanTag(in);
                    String paramName = (String) paramAttrs.get("name");
                    if (paramName == null) {
                        errorLog.write("Warning: <param name=... value=...> tag requires name attribute.");
                        currentChar = in.read();
                        continue;
                    }
                    String value = (String) paramAttrs.get("value");
                    if (value == null) {
                        errorLog.write("Warning: <param name=... value=...> tag requires value attribute.");
                        currentChar = in.read();
                        continue;
                    }

                    if (servletParams != null) {
                        // A repeated name adds to the array. For example, two params named a with
                        // values x and y give {"x","y"}.
                        if (servletParams.containsKey(paramName)) {
                            String oldVals[] = (String[]) servletParams.get(paramName);
                            String newVals[] = new String[oldVals.length + 1];
                            for (int ii = 0; ii < oldVals.length; ii++) {
                                newVals[ii] = oldVals[ii];
                            }
                            newVals[oldVals.length] = value;
                            servletParams.put(paramName, newVals);
                        } else {
                            String newVals[] = new String[1];
                            newVals[0] = value;
                            servletParams.put(paramName, newVals);
                        }
                    } else {
                        errorLog.write("Warning: <param> tag outside <servlet> ... </servlet>.");
                    }
                } else if (tagName.equalsIgnoreCase("servlet")) // keep track of servlet name/code/codebase here
                {
                    // The attributes are kept until the closing tag. If neither code nor name is
                    // present, they are dropped, but inside is still set, so the element's body is
                    // still hidden.
                    servletAttrs = scanTag(in);
                    if (servletAttrs.get("code") == null && servletAttrs.get("name") == null) {
                        errorLog.write("Warning: <servlet> tag requires either a name or code attribute.");
                        servletAttrs = null;
                    }
                    // This read skips the '>' left by scanTag.
                    currentChar = in.read();
                    inside = true;
                    continue;
                } else { //do something with other tags

                    // No directive is scanned inside a servlet section, so identifier keeps an old
                    // value there. The next test checks inside first, so that old value is never
                    // used.
                    if (!inside) {
                        // This returns "" when the tag does not start with '!', a partial prefix
                        // such as "!--" for a plain comment, or the directive name after "!--#".
                        identifier = scanNCSAIdentifier(in, bufb);
                    }
                    // The directive name is followed by its attributes. For example, `<!--#include
                    // virtual="/a.html" -->` gives virtual=/a.html, and each '-' of the closing
                    // "-->" adds an empty-named entry. The read below then skips the '>'.
                    if (!inside && !identifier.equals("")) {
                        if (!identifier.startsWith("!")) {
                            Properties servTagAttrs = scanTag(in);
                            currentChar = in.read();

                            try {
                                execNCSAInclude(identifier, servTagAttrs, bufb, req);
                            } catch (NullPointerException e) {
                                // directives with missing attributes are skipped
                            }
                        } else {
                            // For a plain comment, the consumed prefix is echoed with its '<'. The
                            // rest of the comment follows as ordinary text.
                            bufb.print(new StringBuffer(String.valueOf('<')).append(identifier).toString());
                        }
                    } else if (inside && tagName.equals("")) {
                    } else {
                        // Ordinary tags such as "<p" are echoed without their '>', which the loop
                        // copies next.
                        bufb.print(new StringBuffer(String.valueOf('<')).append(tagName).toString());
                    }
                    continue;
                }
            }

            // This is the literal-text path. It also writes the byte that stopped an echoed tag
            // name.
            if (!inside) {
                bufb.write(currentChar);
            }

            currentChar = in.read();
        }
        // The order here is required. The buffer is measured, then the headers are written, then
        // the raw body, so Content-Length matches the bytes sent.
        bufb.flush();
        byte[] buf = bufb.getBuffer();
        int len = bufb.getTotal();
        res.setContentLength(len);

        ((HttpServiceResponse) res).writeHeaders();

        // For HEAD, the headers carry the length of the body that would have been sent, but the
        // body itself is not written.
        String method = req.getMethod();
        if (!method.equals("HEAD")) {
            bufb.writeRaw(buf, 0, len);
            bufb.getRawOutputStream().flush();
        }

        // The input stream is closed only here, after the response is finished.
        bufb.finish();

        bufb.close();
        in.close();
    }

    private String getDocRoot() {
        return (this.httpParams.getDocRoot(null));
    }

    /**
     * Skips spaces, tabs, CR and LF, stopping at the first other byte or at end of input (-1).
     */
    void skipSpace(InputStream in)
            throws IOException {
        while (currentChar >= 0 && (currentChar == ' ' || currentChar == '\t' || currentChar == '\n' || currentChar == '\r')) {
            currentChar = in.read();
        }
    }

    /**
     * Reads ASCII letters, digits and '_' only. If the lookahead is anything else, it returns ""
     * and consumes nothing.
     */
    String scanIdentifier(InputStream in)
            throws IOException {
        StringBuffer sb = new StringBuffer();
        while (
                (currentChar >= 'a' && currentChar <= 'z') || (currentChar >= 'A' && currentChar <= 'Z') || (currentChar >= '0' && currentChar <= '9') || currentChar == '_') {
            sb.append((char) currentChar);
            currentChar = in.read();
        }
        return sb.toString();
    }

    /**
     * Consumes "!", "-", "-", "#" one at a time. At the first byte that does not match, it returns
     * the prefix read so far, so the caller can echo it. After the full "!--#" it returns the
     * directive name.
     */
    private String scanNCSAIdentifier(InputStream in, ServletOutputStream bufb)
            throws IOException {
        if (currentChar == '!') {
            currentChar = in.read();
            if (currentChar == '-') {
                currentChar = in.read();
                if (currentChar == '-') {
                    currentChar = in.read();
                    if (currentChar == '#') {
                        currentChar = in.read();
                        return scanIdentifier(in);
                    } else {
                        return new String("!--");
                    }
                } else {
                    return new String("!-");
                }
            } else {
                return new String("!");
            }
        } else {
            return new String("");
        }
    }

    /**
     * Reads name=value pairs up to, but not including, the closing '>' or the end of input. Names
     * are lowercased, and a name with no '=' gets the value "".
     */
    Properties scanTag(InputStream in)
            throws IOException {
        Properties props = new Properties();
        skipSpace(in);
        // The lookahead stays on '>', so callers must read past it themselves.
        while (currentChar >= 0 && currentChar != '>') {
            String tag = scanIdentifier(in);
            String value = "";
            skipSpace(in);

            // A value may be quoted with ' or ". A quoted value runs to the matching quote; an
            // unquoted one stops at whitespace or '>'.
            if (currentChar == '=') {
                int qChar = -1;
                currentChar = in.read();
                skipSpace(in);
                // qChar stays -1 for an unquoted value, which selects the first half of the loop
                // condition below.
                if (currentChar == '\'' || currentChar == '"') {
                    qChar = currentChar;
                    currentChar = in.read();
                }
                StringBuffer sb = new StringBuffer();
                while (currentChar > 0 &&
                        (
                        (qChar < 0 && currentChar != ' ' && currentChar != '\t'
                        && currentChar != '\n' && currentChar != '\r' && currentChar != '>') ||
                        (qChar >= 0 && currentChar != qChar))) {
                    sb.append((char) currentChar);

                    currentChar = in.read();
                }
                // This consumes the closing quote. For an unquoted value qChar is -1, and the loop
                // has already stopped on a byte that is not -1.
                if (currentChar == qChar) {
                    currentChar = in.read();
                }
                skipSpace(in);
                value = sb.toString();
            } else if (currentChar == '-')// skip a '-' such as the one of a closing "-->"
            {
                // Skipping the dash keeps the loop moving. A '-' is not an identifier byte, so
                // without this the loop would repeat forever.
                currentChar = in.read();
            }
            // An empty name is stored here too, which is how each dash of "-->" shows up as an
            // empty-named entry.
            props.put(tag.toLowerCase(), value);

            skipSpace(in);
        }
        return props;
    }

    /**
     * Copies each request parameter's value array into the servlet's parameter set, replacing any
     * entry with the same name.
     */
    void mergeParams(Properties servletParams, HttpServletRequest req) {
        Enumeration e = req.getParameterNames();
        while (e.hasMoreElements()) {
            String nm = (String) e.nextElement();
            servletParams.put(nm, req.getParameterValues(nm));
        }
    }

    /**
     * Null values are skipped because a Hashtable throws on a null value. A variable whose value
     * is unknown is simply left out.
     */
    private void putvar(Hashtable vars, String name, String value) {
        if (value != null) {
            vars.put(name, value);
        }
    }

    /**
     * Fills vars with CGI-style names plus the NCSA document variables. The tables are built anew
     * for each echo directive, so the dates reflect the time of that directive.
     */
    private void initNCSAvars(Hashtable vars, HttpServletRequest req, String scriptURI) {
        DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        Calendar c = Calendar.getInstance();
        Date tod = c.getTime();

        putvar(vars, "SERVER_SOFTWARE", context.getServerInfo());
        putvar(vars, "SERVER_NAME", req.getServerName());
        putvar(vars, "GATEWAY_INTERFACE", "CGI/1.1");
        putvar(vars, "SERVER_PROTOCOL", req.getProtocol());
        putvar(vars, "SERVER_PORT", (new Integer(req.getServerPort())).toString());
        putvar(vars, "REQUEST_METHOD", req.getMethod());
        putvar(vars, "SCRIPT_NAME", scriptURI);
        putvar(vars, "PATH_INFO", req.getPathInfo());
        putvar(vars, "PATH_TRANSLATED", req.getPathTranslated());
        putvar(vars, "QUERY_STRING", req.getQueryString());
        putvar(vars, "REMOTE_HOST", req.getRemoteHost());
        putvar(vars, "REMOTE_ADDR", req.getRemoteAddr());
        putvar(vars, "AUTH_TYPE", req.getAuthType());
        putvar(vars, "REMOTE_USER", req.getRemoteUser());
        putvar(vars, "CONTENT_TYPE", req.getContentType());
        putvar(vars, "CONTENT_LENGTH", (new Integer(req.getContentLength())).toString());
        putvar(vars, "DOCUMENT_ROOT", req.getRealPath("/"));
        putvar(vars, "DOCUMENT_NAME", (new File(req.getPathTranslated())).getName());
        String uri = req.getRequestURI();
        // the request URI may come with or without its query
        if (uri.indexOf('?') != -1) {
            uri = uri.substring(0, uri.indexOf('?'));
        }
        putvar(vars, "DOCUMENT_URI", uri);
        // The query string is URL-decoded, then each shell-special character gets a backslash,
        // then the result is HTML-escaped.
        putvar(vars, "QUERY_STRING_UNESCAPED", ImagemapServlet.htmlEscape(escapeQueryString(URLDecoder.decode(req.getQueryString()))));

        // The last-modified time is read from the page file itself, and formatted with the current
        // timeFmt.
        Date lastmod_d = new Date((new File(req.getPathTranslated())).lastModified());
        strftimeV2 lastmod = new strftimeV2(timeFmt, lastmod_d);
        lastmod.init();
        putvar(vars, "LAST_MODIFIED", lastmod.getTheDate());

        strftimeV2 date_local = new strftimeV2(timeFmt, null);
        date_local.init();
        putvar(vars, "DATE_LOCAL", date_local.getTheDate());

        // formatted in a GMT calendar of its own, not by changing every thread's default time zone
        Calendar date_gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The GMT calendar is formatted with the same timeFmt as the local dates.
        putvar(vars, "DATE_GMT", NCSAFormatter.formatCalendar(timeFmt, date_gmt));
    }

    /**
     * Puts a backslash before each character found in specials. For example, "a&b" becomes "a\&b".
     * A null input returns null, which putvar then skips.
     */
    private String escapeQueryString(String queryString) {
        if (queryString == null) {
            return null;
        }

        String ret = "";
        String specials = "&;`'\"|*?~<>^()[]{}$\\\n";
        char c1;
        for (int i = 0; i < queryString.length(); i++) {
            c1 = queryString.charAt(i);
            if (specials.indexOf(c1) != -1) {
                ret = new StringBuffer(String.valueOf(ret)).append("\\").toString();
            }
            ret = new StringBuffer(String.valueOf(ret)).append(c1).toString();
        }
        return ret;
    }

    /**
     * Runs one directive, chosen by a case-insensitive match on its name. Any other name writes
     * nothing.
     */
    private void execNCSAInclude(String fname, Properties servTagAttrs,
            ServletOutputStream bufb,
            HttpServletRequest req)
            throws IOException, NullPointerException {

        if (fname.equalsIgnoreCase("echo")) {
            Hashtable vars = new Hashtable();
            // The script name passed in is the full request URI, query included if present.
            initNCSAvars(vars, req, req.getRequestURI());
            String va = (String) servTagAttrs.get("var");
            String val;
            // An unknown variable prints nothing.
            if ((val = (String) vars.get(va)) != null) {
                bufb.print(val);
            }
        } else if (fname.equalsIgnoreCase("config")) {
            // Only the attributes present are changed. The new settings stay on this object and
            // apply to every later directive.
            String _errMsg;
            if ((_errMsg = (String) servTagAttrs.get("errmsg")) != null) {
                errMsg = _errMsg;
            }
            String _timeFmt;
            if ((_timeFmt = (String) servTagAttrs.get("timefmt")) != null) {
                timeFmt = _timeFmt;
            }
            String _sizeFmt;
            if ((_sizeFmt = (String) servTagAttrs.get("sizefmt")) != null) {
                sizeFmt = _sizeFmt;
            }
        } else if (fname.equalsIgnoreCase("include")) {
            // When both virtual and file are given, virtual wins. Only the virtual path is
            // URL-decoded before use.
            String _virtual = (String) servTagAttrs.get("virtual");
            String _file = (String) servTagAttrs.get("file");
            // The same choice of path is made for flastmod and fsize below. With neither
            // attribute, errMsg is printed and the directive is logged.
            if (_virtual != null) {
                include(URLDecoder.decode(_virtual), req, bufb);
            } else if (_file != null) {
                include(_file, req, bufb);
            } else {
                bufb.print(errMsg);
                bufb.flush();
                errorLog.write(new StringBuffer("Error in Server Side Include - Not a valid attribute to:").append(fname).toString());
            }
        } else if (fname.equalsIgnoreCase("flastmod")) {
            String _virtual = (String) servTagAttrs.get("virtual");
            String _file = (String) servTagAttrs.get("file");
            if (_virtual != null) {
                lastmod(URLDecoder.decode(_virtual), req, bufb);
            } else if (_file != null) {
                lastmod(_file, req, bufb);
            } else {
                bufb.print(errMsg);
                bufb.flush();
                errorLog.write(new StringBuffer("Error in Server Side Include - Not a valid attribute to:").append(fname).toString());
            }
        } else if (fname.equalsIgnoreCase("fsize")) {
            String _virtual = (String) servTagAttrs.get("virtual");
            String _file = (String) servTagAttrs.get("file");
            if (_virtual != null) {
                fsize(URLDecoder.decode(_virtual), req, bufb);
            } else if (_file != null) {
                fsize(_file, req, bufb);
            } else {
                bufb.print(errMsg);
                bufb.flush();
                errorLog.write(new StringBuffer("Error in Server Side Include - Not a valid attribute to: ").append(fname).toString());
            }
        } else if (fname.equalsIgnoreCase("exec")) {
            // A cgi value is fetched over HTTP, and a cmd value is run as a local process. When
            // both are given, cgi wins.
            String _cgi = (String) servTagAttrs.get("cgi");
            String _cmd = (String) servTagAttrs.get("cmd");
            if (_cgi != null) {
                execCGI(_cgi, req, bufb);
            } else if (_cmd != null) {
                execCMD(_cmd, req, bufb);
            } else {
                bufb.print(errMsg);
                bufb.flush();
                errorLog.write("Error in Server Side Include - Don't support cmd option to: exec");
            }
        }
    }

    /**
     * A path starting with '/' is used as is. Any other path is resolved against the directory of
     * the path info. For example, pathInfo "/docs/page.shtml" and f "foot.html" give
     * "/docs/foot.html".
     */
    private String constructFileName(HttpServletRequest req, String f)
            throws IOException {
        String fname = "";
        if (f.charAt(0) == '/') {
            fname = f;
        } else {
            String pathInfo = req.getPathInfo();
            fname = new StringBuffer(String.valueOf(pathInfo.substring(0, pathInfo.lastIndexOf('/') + 1))).append(f).toString();
        }
        return fname;
    }

    private void execCMD(String cmd, HttpServletRequest req, ServletOutputStream ow)
            throws IOException {
        Process p = Runtime.getRuntime().exec(cmd);
        // This is the process's standard output. It is copied to the page until end of stream
        // before waiting, so the process cannot block on a full output pipe.
        InputStream err = p.getInputStream();
        copy(err, ow);
        try {
            // If the wait is interrupted, errMsg is printed and the error is logged. The output
            // copied so far stays in the page.
            p.waitFor();
        } catch (InterruptedException ie) {
            ow.print(errMsg);
            ow.flush();
            errorLog.write(new StringBuffer("Error in Server Side Include - InterruptedException occured while executing: ").append(cmd).toString());
            errorLog.write(ie.getMessage());
            return;
        }
    }

    private void execCGI(String f,
            HttpServletRequest req,
            ServletOutputStream ow)
            throws IOException {
        // The target is requested from this same server, with the page's path info and query
        // string appended after "?".
        String fname = constructFileName(req, f);
        File filePath = new File(req.getRealPath(fname));
        /* Skip a CGI that is the requesting page itself */
        if (!req.getRequestURI().equals(fname)) {
            // Self-requests are skipped because the requested page's own URI equals fname, which
            // would otherwise recurse.
            URL url = new URL(req.getScheme(), req.getServerName(), req.getServerPort(), new StringBuffer(String.valueOf(fname)).append(req.getPathInfo()).append("?").append(req.getQueryString()).toString());
            try {
                InputStream result = url.openStream();
                copy(result, ow);
                result.close();
            } catch (Exception e) {
                ow.print(errMsg);
                ow.flush();
                errorLog.write(new StringBuffer("Error in Server Side Include - Exception occured while executing cgi: ").append(fname).toString());
                errorLog.write(e.getMessage());
                return;
            }
        }
    }

    private void fsize(String f,
            HttpServletRequest req,
            ServletOutputStream ow)
            throws IOException {
        String fname = constructFileName(req, f);
        // '/' is turned into the platform separator before mapping to a real path. A missing file
        // prints errMsg followed by a line break.
        String path = req.getRealPath(fname.replace('/', File.separatorChar));

        if (!(new File(path)).exists()) {
            ow.println(errMsg);
            return;
        }
        // The size is in bytes and is formatted according to sizeFmt.
        long length = (new File(path)).length();
        ow.print(formatTheFileSize(length));
        ow.flush();
    }

    private void lastmod(String f,
            HttpServletRequest req,
            ServletOutputStream ow)
            throws IOException {
        String fname = constructFileName(req, f);
        String path = req.getRealPath(fname.replace('/', File.separatorChar));
        File fp = new File(path);
        if (!fp.exists()) {
            ow.println(errMsg);
            return;
        }
        // The time is formatted with timeFmt as it stands at this directive, after any earlier
        // config.
        Date lastmod_d = new Date(fp.lastModified());
        strftimeV2 lastmod = new strftimeV2(timeFmt, lastmod_d);
        lastmod.init();
        ow.print(lastmod.getTheDate());
    }

    /**
     * The file must exist under the real path. Its content is then fetched over HTTP from this
     * server, so the page includes whatever the server returns for that path.
     */
    private void include(String f,
            HttpServletRequest req,
            ServletOutputStream ow)
            throws IOException {
        String fname = constructFileName(req, f);

        // Unlike fsize and lastmod, the path is mapped as is, with no separator replacement.
        String path = req.getRealPath(fname);
        if (!(new File(path)).exists()) {
            ow.println(errMsg);
            return;
        }

        /* Skip a file that is the requesting page itself */
        if (!req.getRequestURI().equals(fname)) {

            // Only the path goes into the URL; the current request's query string is not passed
            // on.
            URL url = new URL(req.getScheme(), req.getServerName(), req.getServerPort(), fname);
            InputStream result = url.openStream();
            copy(result, ow);
            result.close();
        }
    }

    /**
     * Copies in 8192-byte chunks until end of stream, then flushes. Closing the input is left to
     * the caller.
     */
    private void copy(InputStream in, ServletOutputStream out)
            throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        out.flush();
    }

    private String formatTheFileSize(long size) {
        String ret = "";
        // Abbreviated sizes use integer division and decimal units. For example, 2,500,000 gives
        // "2M", 1,500 gives "1k", and anything up to 1,000 gives "1K".
        if (sizeFmt != null && sizeFmt.equals("abbrev")) {
            if (size > oneMB) {
                long m = (size / oneMB);
                ret = new Long(m).toString();
                ret = new StringBuffer(String.valueOf(ret)).append("M").toString();
            } else if (size > oneKB) {
                long m = (size / oneKB);
                ret = new Long(m).toString();
                ret = new StringBuffer(String.valueOf(ret)).append("k").toString();
            } else {
                ret = "1K";
            }
        } else {
            // Any other format, including a null one, prints the full byte count with commas every
            // three digits.
            ret = new Long(size).toString();
            int idx = ret.length() - 3;
            // For 1234567, idx starts at 4, giving "1234,567". It then drops to 1, giving
            // "1,234,567", and stops at -2.
            while (idx > 0) {
                String tmp = ret.substring(0, idx);
                String res = ret.substring(idx, ret.length());
                ret = new StringBuffer(String.valueOf(tmp)).append(",").append(res).toString();
                idx -= 3;
            }
        }
        return ret;
    }
}
