/*
 * Runs the standalone servlet runner in a separate JVM on a free port, with target/classes on the
 * class path, examples as the servlet directory and public_html as the document root. The tests
 * send raw HTTP/1.0 requests through TestRoot.request and check the status line, headers and body
 * text. The relative paths resolve against the working directory, so the tests expect to run from
 * the project root. The runner is killed forcibly after the class.
 */
package sun.servlet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.server.TestRoot;

/**
 * The standalone servlet runner, started as the README says, serves the example servlets of
 * examples/ and the documents of public_html/.
 */
public class HttpServerTest {

    static int port;
    static Process runner;

    @BeforeClass
    public static void start() throws Exception {
        port = TestRoot.freePort();
        // handlers idle for more than 500 ms end, so later requests need new ones
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "target/classes", "sun.servlet.http.HttpServer",
            "-p", "" + port, "-t", "500", "-d", "examples", "-r", "public_html");
        pb.redirectErrorStream(true);
        // Output goes to a temporary file rather than a pipe, because nothing reads it and a full
        // pipe buffer could block the runner.
        pb.redirectOutput(File.createTempFile("servletrunner", ".log"));
        runner = pb.start();
        TestRoot.waitForPort(port, 30000);
    }

    @AfterClass
    public static void stop() {
        runner.destroyForcibly();
    }

    static String get(String path) throws Exception {
        // The blank line ends the request; HTTP/1.0 needs no Host header.
        return TestRoot.request(port, "GET " + path + " HTTP/1.0\r\n\r\n");
    }

    @Test
    public void servletGetsItsInitArgsAndTheQueryAndFormParameters() throws Exception {
        String r = get("/servlet/simpleservlet?a=1&b=x%20y");
        assertTrue(r, r.startsWith("HTTP/1.0 200 "));
        assertTrue(r, r.contains("Content-Type: text/plain"));
        assertTrue(r, r.contains("\r\n\r\nHello from the servlet runner\nuri: /servlet/simpleservlet\n"));
        assertTrue(r, r.contains("\na=1\n") && r.contains("\nb=x y\n"));

        String form = "c=3&d=x+y";
        // Content-Length is form.length(), which equals the byte count only because the form is
        // plain ASCII; the answer must hold both the query's a=1 and the body's fields.
        r = TestRoot.request(port, "POST /servlet/simpleservlet?a=1 HTTP/1.0\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n" + form);
        assertTrue(r, r.startsWith("HTTP/1.0 200 "));
        assertTrue(r, r.contains("\na=1\n") && r.contains("\nc=3\n") && r.contains("\nd=x y\n"));
    }

    @Test
    public void servletByClassNameIsNotTheAliasWithItsInitArgs() throws Exception {
        // the class of the alias "simpleservlet", named directly: no init args
        String r = get("/servlet/examples.SimpleServlet");
        assertTrue(r, r.startsWith("HTTP/1.0 200 "));
        assertTrue(r, !r.contains("Hello"));
        r = get("/servlet/simpleservlet");
        assertTrue(r, r.contains("Hello from the servlet runner"));
    }

    @Test
    public void sessionIsKeptByItsCookie() throws Exception {
        String r = get("/servlet/session");
        // The captured group stops at the first semicolon or carriage return, so only name=value
        // is sent back in the Cookie header.
        Matcher m = Pattern.compile("Set-Cookie: (sessionid=[^;\r]+)").matcher(r);
        assertTrue(r, m.find() && r.endsWith("visits: 1\n"));
        // after the handlers have timed out
        Thread.sleep(1000);
        r = TestRoot.request(port, "GET /servlet/session HTTP/1.0\r\nCookie: " + m.group(1) + "\r\n\r\n");
        assertTrue(r, r.endsWith("visits: 2\n"));
        // A request without the cookie starts a new session, so it counts from 1 again.
        assertTrue(get("/servlet/session").endsWith("visits: 1\n"));
    }

    @Test
    public void servesDocumentsAnd404() throws Exception {
        String page = new String(Files.readAllBytes(Paths.get("public_html/index.html")), "ISO-8859-1");
        String r = get("/index.html");
        assertTrue(r, r.startsWith("HTTP/1.0 200 "));
        assertTrue(r, r.contains("Content-Type: text/html"));
        // The page was read as ISO-8859-1, where one byte is one character, so its length is the
        // byte count in Content-Length.
        assertTrue(r, r.contains("Content-Length: " + page.length()));
        assertTrue(r, r.endsWith("\r\n\r\n" + page));

        // The last path reaches above the document root and must get 404 like the unknown servlet
        // and the missing page.
        for (String path : new String[] {"/servlet/nosuch", "/nosuch.html", "/../pom.xml"}) {
            r = get(path);
            // Thirteen characters cover the status line's "HTTP/1.0 404 " exactly.
            assertEquals(path + ": " + r, "HTTP/1.0 404 ", r.substring(0, 13));
        }
    }
}
