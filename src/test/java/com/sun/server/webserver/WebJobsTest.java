/*
 * Compiles an Echo servlet into the root's servlets directory, appends servlet, rule, ACL and
 * encoding entries to the web page service's properties, writes CGI scripts, pages, an imagemap
 * and a template, and then starts the web server once. The start method must run before any test;
 * the tests share the static root and check status lines, headers and bodies against root.web.
 * Requests are built by hand, mostly with Connection: close, while some send two requests on one
 * connection to test chunked bodies and per-request negotiation. Several tests write their own
 * pages under public_html before requesting them.
 */
package com.sun.server.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.server.TestRoot;

/**
 * The jobs of the web page service beyond static files, on a web server started with
 * bin/jserv: servlets, sessions, server-side includes, compiled pages, CGI, imagemaps,
 * PUT/DELETE, ranges, conditional GET, negotiation, chunked bodies, error pages, templates.
 */
public class WebJobsTest {

    static TestRoot root;
    /**
     * Grants the write methods under /upload/ through the writers ACL.
     */
    static final String AUTH = "Authorization: Basic YWRtaW46YWRtaW4=\r\n"; // admin:admin

    /**
     * Echo prints the name parameter, the greeting init argument and the path info; the count,
     * redirect, body and log parameters each switch on one extra behaviour.
     */
    static final String ECHO = "import java.io.*; import javax.servlet.http.*;\n"
        + "public class Echo extends HttpServlet {\n"
        + "  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n"
        + "    res.setContentType(\"text/plain\");\n"
        + "    PrintWriter out = new PrintWriter(res.getOutputStream());\n"
        + "    out.print(\"name=\" + req.getParameter(\"name\") + \" init=\" + getInitParameter(\"greeting\")"
        + " + \" path=\" + req.getPathInfo());\n"
        + "    if (req.getParameter(\"count\") != null) {\n"
        + "      HttpSession s = req.getSession(true);\n"
        + "      Integer n = (Integer) s.getValue(\"n\");\n"
        + "      s.putValue(\"n\", Integer.valueOf(n == null ? 1 : n.intValue() + 1));\n"
        + "      out.print(\" count=\" + s.getValue(\"n\") + \" url=\" + res.encodeUrl(\"/servlet/echo\"));\n"
        + "    }\n"
        + "    if (req.getParameter(\"redirect\") != null)\n"
        + "      out.print(\" redirect=\" + res.encodeRedirectUrl(req.getParameter(\"redirect\")));\n"
        + "    if (req.getParameter(\"body\") != null)\n"
        + "      out.print(\" body=\" + new String(req.getInputStream().readAllBytes(), \"ISO-8859-1\"));\n"
        + "    if (req.getParameter(\"log\") != null)\n"
        + "      getServletContext().log(new Exception(req.getParameter(\"log\")), \"logged\");\n"
        + "    out.flush();\n"
        + "  }\n"
        + "}\n";

    @BeforeClass
    public static void start() throws Exception {
        root = new TestRoot();
        // The servlets directory is where the invoker finds classes by name, as in /servlet/Echo.
        Path servlets = Files.createDirectories(root.dir.resolve("servlets"));
        root.write("Echo.java", ECHO);
        // Compiles against target/classes for the servlet API; a nonzero result fails start.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp",
            Paths.get("target/classes").toAbsolutePath().toString(), "-d", servlets.toString(),
            root.dir.resolve("Echo.java").toString());
        assertEquals(0, rc);
        String svc = "properties/server/webserver/webpageservice/";
        // The echo alias carries greeting=hi, so requests by the class name Echo print init=null.
        append(svc + "servlets.properties", "servlet.echo.code=Echo\nservlet.echo.initArgs=greeting=hi\n"
            + "servlet.template.code=com.sun.server.webserver.TemplateServlet\n");
        // Sends paths under /tmpl/ to the template servlet.
        append(svc + "rules.properties", "/tmpl/=template\n");
        // Protects upload/ with Basic authentication in defaultRealm under the writers ACL.
        append(svc + "acl.properties", "upload/=Basic:defaultRealm:writers\n");
        // Declares a gzip encoding for n.html, which makes n.html.gz a variant.
        append(svc + "accept.properties", "n.html.encoding=gzip\n");
        root.write("realms/data/defaultRealm/writers.acl", "User.admin=GET,POST,PUT,DELETE\n");
        // Used for every 404 answer of this service.
        root.write("system/errors/404.html", "<html><body>custom missing page</body></html>\n");
        // Prints the CGI variables and the command-line arguments, and on POST also echoes its
        // input.
        root.write("cgi-bin/env.sh", "#!/bin/sh\necho 'Content-Type: text/plain'\necho 'X-Cgi: yes'\necho\n"
            + "echo \"method=$REQUEST_METHOD query=$QUERY_STRING path=$PATH_INFO script=$SCRIPT_NAME args=$*\"\n"
            + "[ \"$REQUEST_METHOD\" = POST ] && echo \"body=$(cat)\"\n");
        root.dir.resolve("cgi-bin/env.sh").toFile().setExecutable(true);
        // Left non-executable, so the server refuses it with 403.
        root.write("cgi-bin/plain.sh", "#!/bin/sh\necho hi\n");
        // Sets a Status with a reason of several words.
        root.write("cgi-bin/gone.sh", "#!/bin/sh\necho 'Status: 404 Not Found'\necho 'Content-Type: text/plain'\n"
            + "echo\necho gone\n");
        root.dir.resolve("cgi-bin/gone.sh").toFile().setExecutable(true);
        // writes much to its output and error output before it reads its input
        root.write("cgi-bin/big.sh", "#!/bin/sh\necho 'Content-Type: text/plain'\necho\n"
            + "head -c 200000 /dev/zero | tr '\\0' a\nhead -c 100000 /dev/zero >&2\necho \"in=$(wc -c)\"\n");
        // This program writes 200000 bytes to output and 100000 to error output before it reads
        // its input, so the server must drain both while sending the body.
        root.dir.resolve("cgi-bin/big.sh").toFile().setExecutable(true);
        Files.createDirectories(root.dir.resolve("public_html/upload"));
        root.write("public_html/inc.txt", "part");
        root.write("public_html/r.txt", "0123456789abcdefghij");
        root.write("public_html/n.html", "plain");
        root.write("public_html/n.html.gz", "gz-variant");
        // Regions: default, a rectangle 0,0 to 10,10, a circle centred at 50,50 through 60,50
        // (radius 10), and a square polygon 100 to 120.
        root.write("public_html/m.map", "# a map\ndefault /default.html\nrect /rect.html 0,0 10,10\n"
            + "circle /circle.html 50,50 60,50\npoly /poly.html 100,100 120,100 120,120 100,120\n");
        // The template takes HEAD and BODY from the page and who from a definitions file.
        root.write("public_html/tmpl/default.template", "<html><subst data=\"HEAD\"/>[<subst data=\"BODY\"/>]"
            + "<subst data=\"who\"/></html>\n");
        root.write("public_html/default.definitions", "who=the site\n");
        root.write("public_html/tmpl/a.html", "<html><head><title>T</title></head><body>page body</body></html>\n");
        root.jserv("-norestart", "-start_server", "webserver");
        TestRoot.waitForPort(root.web, 60000);
    }

    @AfterClass
    public static void stop() {
        root.stop();
    }

    /**
     * Appends the text exactly as given, with no newline added; the file must already exist.
     */
    static void append(String file, String text) throws Exception {
        Files.write(root.dir.resolve(file), text.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
    }

    /** One request with Connection: close; headers end with CRLF each. */
    static String http(String method, String path, String headers, String body) throws Exception {
        // Content-Length counts characters of the body, and each header line given must end with
        // CRLF.
        return TestRoot.request(root.web, method + " " + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n"
            + headers + (body == null ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n"
            + (body == null ? "" : body));
    }

    static String get(String path) throws Exception {
        return http("GET", path, "", null);
    }

    static String body(String response) {
        // If no blank line is found, indexOf gives -1 and the substring starts at 3.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void servletsRunThroughTheInvokerWithParamsAndInitArgs() throws Exception {
        // /extra after the servlet name becomes the path info.
        String r = get("/servlet/echo/extra?name=bob");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertEquals("name=bob init=hi path=/extra", body(r));
        // by class name from the servlets/ dir, a posted form
        r = http("POST", "/servlet/Echo", "Content-Type: application/x-www-form-urlencoded\r\n", "name=alice");
        assertEquals("name=alice init=null path=null", body(r));
        r = get("/servlet/NoSuchServlet");
        assertTrue(r, r.startsWith("HTTP/1.1 404 "));
        // a servlet's log(exception, message) writes the stack trace to the event log
        get("/servlet/echo?log=trace42");
        // The stack trace is expected to have reached the event log by the time the response
        // arrives.
        String log = root.read("logs/webserver/webpageservice/event_log");
        assertTrue(log, log.contains("java.lang.Exception: trace42") && log.contains("at Echo.service"));
    }

    @Test
    public void sessionsFollowTheCookieAndTheRewrittenUrl() throws Exception {
        String r = get("/servlet/echo?count=1");
        // \w+ stops at the first non-word character, so only the id is captured.
        Matcher m = Pattern.compile("Set-Cookie: jwssessionid=(\\w+)").matcher(r);
        assertTrue(r, m.find());
        String id = m.group(1);
        // a new session without a cookie from the client: URLs are rewritten
        assertTrue(r, r.endsWith("count=1 url=/servlet/echo;$sessionid$" + id));
        // The returned cookie finds the same session, and the URL is no longer rewritten.
        r = http("GET", "/servlet/echo?count=1", "Cookie: jwssessionid=" + id + "\r\n", null);
        assertTrue(r, r.endsWith("count=2 url=/servlet/echo"));
        // a redirect to another host does not carry the session id
        r = get("/servlet/echo/x;$sessionid$" + id + "?count=1&redirect=http://elsewhere.example/");
        assertTrue(r, r.endsWith("path=/x count=3 url=/servlet/echo;$sessionid$" + id + " redirect=http://elsewhere.example/"));
    }

    @Test
    public void serverSideIncludesRunTheirDirectivesAndServlets() throws Exception {
        // Covers file and virtual includes, fsize, timefmt with flastmod, exec, echo, an embedded
        // servlet, and errmsg for a missing include.
        root.write("public_html/t.shtml", "<!--#include file=\"inc.txt\" -->|<!--#include virtual=\"/inc.txt\" -->|"
            + "<!--#fsize file=\"inc.txt\" -->|<!--#config timefmt=\"%Y\" --><!--#flastmod file=\"inc.txt\" -->|"
            + "<!--#exec cmd=\"echo run\" -->|<!--#echo var=\"DOCUMENT_URI\" -->|"
            + "<SERVLET CODE=\"Echo\"><PARAM NAME=\"name\" VALUE=\"p\"></SERVLET>|"
            + "<!--#config errmsg=\"oops\" --><!--#include file=\"nope.txt\" -->");
        String r = get("/t.shtml?a=b");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        // With timefmt %Y, flastmod prints only the year of inc.txt, which was written at start.
        assertEquals("part|part|4|" + LocalDate.now().getYear() + "|run\n|/t.shtml|name=p init=null path=/t.shtml|oops",
            body(r).trim());
    }

    @Test
    public void compiledPagesAreCompiledAndRecompiledWhenChanged() throws Exception {
        root.write("public_html/p.jhtml", "<java> int n = 6 * 7; </java>answer=<java type=print>n</java>"
            + " q=<java type=print>request.getParameter(\"q\")</java>");
        String r = get("/p.jhtml?q=zz");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertEquals("answer=42 q=zz", body(r));
        root.write("public_html/p.jhtml", "<java type=print>\"second\"</java>");
        // Moves the change time 5 s ahead, so the edited page is seen as newer than its compiled
        // form even with coarse timestamps.
        root.dir.resolve("public_html/p.jhtml").toFile().setLastModified(System.currentTimeMillis() + 5000);
        assertEquals("second", body(get("/p.jhtml")));
        root.write("public_html/bad.jhtml", "<java> int x = ; </java>");
        // A syntax error gives an error text, not a server failure.
        assertTrue(body(get("/bad.jhtml")).contains("Error getting compiled page"));
        // a java tag with attributes but no type is code; attributes may hold backslashes
        root.write("public_html/id.jhtml", "<java id=x> int n = 5; </java>n=<java type=print>n</java>");
        assertEquals("n=5", body(get("/id.jhtml")));
        // Backslashes in plain HTML and in servlet param values must pass through unchanged.
        root.write("public_html/bs.jhtml", "<a href=\"dir\\x.html\">x</a>"
            + "<servlet code=Echo><param name=name value=\"a\\b\"></servlet>");
        assertEquals("<a href=\"dir\\x.html\">x</a>name=a\\b init=null path=/bs.jhtml", body(get("/bs.jhtml")));
    }

    @Test
    public void cgiProgramsGetTheirEnvironmentAndBody() throws Exception {
        // /a/b after the script name becomes PATH_INFO, and x=1 becomes the query.
        String r = get("/cgi-bin/env.sh/a/b?x=1");
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.contains("X-Cgi: yes"));
        assertEquals("method=GET query=x=1 path=/a/b script=/cgi-bin/env.sh args=\n", body(r));
        // a query without '=' gives the arguments; the posted body is the program's input
        r = http("POST", "/cgi-bin/env.sh?one+two", "Content-Type: text/plain\r\n", "k=v");
        assertEquals("method=POST query=one+two path= script=/cgi-bin/env.sh args=one two\nbody=k=v\n", body(r));
        assertTrue(get("/cgi-bin/plain.sh").startsWith("HTTP/1.1 403 ")); // not executable
        assertTrue(get("/cgi-bin/none.sh").startsWith("HTTP/1.1 404 "));
        // a Status header with a reason of several words sets the status
        r = get("/cgi-bin/gone.sh");
        assertTrue(r, r.startsWith("HTTP/1.1 404 ") && body(r).equals("gone\n"));
        // a large body to a program that writes a large output before it reads its input
        r = http("POST", "/cgi-bin/big.sh", "Content-Type: text/plain\r\n", "b".repeat(200000));
        assertTrue(r.startsWith("HTTP/1.1 200 ") && body(r).equals("a".repeat(200000) + "in=200000\n"));
    }

    @Test
    public void imagemapsRedirectToTheRegionHitOrListTheMenu() throws Exception {
        // 5,5 lies in the rectangle; 52,51 is about 2.2 from the circle's centre; 110,110 lies
        // inside the square; 200,200 hits nothing and gives the default.
        String r = get("/m.map?5,5");
        assertTrue(r, r.startsWith("HTTP/1.1 302 ") && r.matches("(?s).*Location: http://[^/]+/rect.html\r\n.*"));
        assertTrue(get("/m.map?52,51").contains("/circle.html"));
        assertTrue(get("/m.map?110,110").contains("/poly.html"));
        assertTrue(get("/m.map?200,200").contains("/default.html"));
        // Without coordinates, the map is listed as a menu.
        r = get("/m.map");
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.contains("(rect)"));
    }

    @Test
    public void putAndDeleteNeedAProtectedPathAndArchiveOldVersions() throws Exception {
        String text = "Content-Type: text/plain\r\n";
        // Outside upload/ PUT gets 403 even with credentials; inside, no credentials gives 401, a
        // new file 201 and a replacement 204.
        assertTrue(http("PUT", "/up.txt", text + AUTH, "x").startsWith("HTTP/1.1 403 "));
        assertTrue(http("PUT", "/upload/up.txt", text, "x").startsWith("HTTP/1.1 401 "));
        String r = http("PUT", "/upload/up.txt", text + AUTH, "first");
        assertTrue(r, r.startsWith("HTTP/1.1 201 ") && r.contains("Location: /upload/up.txt"));
        r = http("PUT", "/upload/up.txt", text + AUTH, "second");
        assertTrue(r, r.startsWith("HTTP/1.1 204 "));
        assertEquals("second", root.read("public_html/upload/up.txt"));
        // a failed If-Match leaves the file as it is
        r = http("PUT", "/upload/up.txt", text + AUTH + "If-Match: \"nope\"\r\n", "third");
        assertTrue(r, r.startsWith("HTTP/1.1 412 "));
        assertEquals("second", root.read("public_html/upload/up.txt"));
        // the old version goes to archives/<client host>/
        try (Stream<Path> files = Files.walk(root.dir.resolve("archives"))) {
            Path old = files.filter(p -> p.endsWith("upload/up.txt.1")).findFirst().get();
            assertEquals("first", new String(Files.readAllBytes(old), StandardCharsets.ISO_8859_1));
        }
        // a chunked body, then another request on the same connection
        r = TestRoot.request(root.web, "PUT /upload/ch.txt HTTP/1.1\r\nHost: x\r\n" + text + AUTH
            + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"
            + "GET /upload/ch.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n" + AUTH + "\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 201 ") && r.endsWith("\r\n\r\nhello world"));
        assertTrue(http("DELETE", "/upload/up.txt", AUTH, null).startsWith("HTTP/1.1 204 "));
        // DELETE removes the file from public_html.
        assertFalse(Files.exists(root.dir.resolve("public_html/upload/up.txt")));
    }

    @Test
    public void chunkedBodyReachesTheServletWhole() throws Exception {
        // A chunk extension and a trailer header must be skipped, leaving only the chunk data as
        // the body.
        String r = TestRoot.request(root.web, "POST /servlet/echo?body=1 HTTP/1.1\r\nHost: x\r\nConnection: close\r\n"
            + "Transfer-Encoding: chunked\r\n\r\n5;ext=1\r\nhello\r\n6\r\n world\r\n0\r\nX-Trailer: t\r\n\r\n");
        assertTrue(r, r.endsWith(" body=hello world"));
    }

    @Test
    public void rangesAndConditionalGets() throws Exception {
        // bytes=2-5 is inclusive: four bytes, 2345, of the 20.
        String r = http("GET", "/r.txt", "Range: bytes=2-5\r\n", null);
        assertTrue(r, r.startsWith("HTTP/1.1 206 ") && r.contains("Content-Range: bytes 2-5/20"));
        assertEquals("2345", body(r));
        // Two ranges give a multipart answer; the suffix -3 is the last three bytes, 17-19, which
        // are hij.
        r = http("GET", "/r.txt", "Range: bytes=0-1,-3\r\n", null);
        assertTrue(r, r.contains("Content-Type: multipart/byteranges; boundary="));
        assertTrue(r, r.contains("Content-Range: bytes 0-1/20\r\n\r\n01\r\n")
            && r.contains("Content-Range: bytes 17-19/20\r\n\r\nhij\r\n"));
        // the Last-Modified sent back as If-Modified-Since: not modified
        Matcher m = Pattern.compile("Last-Modified: ([^\r]+)").matcher(get("/r.txt"));
        assertTrue(m.find());
        r = http("GET", "/r.txt", "If-Modified-Since: " + m.group(1) + "\r\n", null);
        assertTrue(r, r.startsWith("HTTP/1.1 304 "));
        // A date before the file was written gives the full 200.
        r = http("GET", "/r.txt", "If-Modified-Since: Sat, 01 Jan 2000 00:00:00 GMT\r\n", null);
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
    }

    @Test
    public void negotiationPicksTheVariantForThatRequestOnly() throws Exception {
        // the second request on the connection asks for no encoding and gets the plain file
        String r = TestRoot.request(root.web, "GET /n.html HTTP/1.1\r\nHost: x\r\nAccept-Encoding: gzip\r\n\r\n"
            + "GET /n.html HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        assertTrue(r, r.contains("Content-Encoding: gzip"));
        assertTrue(r, r.contains("\r\n\r\ngz-variant") && r.endsWith("\r\n\r\nplain"));
        // the shipped defaults accept any language and charset
        r = http("GET", "/index.html", "Accept-Language: fr\r\nAccept-Charset: utf-8\r\n", null);
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
    }

    @Test
    public void errorsAreAnsweredWithTheCustomPage() throws Exception {
        String r = get("/no/such.html");
        assertTrue(r, r.startsWith("HTTP/1.1 404 "));
        assertEquals("<html><body>custom missing page</body></html>\n", body(r));
    }

    @Test
    public void templatesWrapThePageWithTheNearestTemplate() throws Exception {
        // HEAD becomes the page's head content and BODY its body content, and who comes from
        // default.definitions.
        String r = get("/tmpl/a.html?x=1");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, r.endsWith("<html><title>T</title>[page body]the site</html>\n"));
    }
}
