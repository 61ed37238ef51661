/*
 * Starts one copy of the server root for every test in the class, runs bin/jserv with the options
 * below, and waits until the web port accepts connections; each test then sends raw HTTP to that
 * port through TestRoot and checks the status line, headers and body as strings. TestRoot reads
 * each answer until the server closes the connection. A request therefore either carries
 * Connection: close or relies on the server closing after an error.
 */
package com.sun.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web server started with bin/jserv serves files, listings and errors, and logs them.
 */
public class WebServerTest {

    /**
     * Set once in start before any test runs and ended in stop after all of them, so tests share
     * one running server and must not stop or replace it.
     */
    static TestRoot root;

    @BeforeClass
    public static void start() throws Exception {
        root = new TestRoot();
        // Made before the server starts, so that /empty is an existing directory requested without
        // its trailing slash.
        Files.createDirectories(root.dir.resolve("public_html/empty"));
        root.jserv("-norestart", "-start_server", "webserver");
        TestRoot.waitForPort(root.web, 60000);
    }

    @AfterClass
    public static void stop() {
        root.stop();
    }

    @Test
    public void servesTheIndexPageWithTypeAndLength() throws Exception {
        // Read as ISO-8859-1, one character per byte, so page.length() is the byte count that
        // Content-Length must carry. The page also compares equal to a body decoded the same way.
        String page = new String(Files.readAllBytes(root.dir.resolve("public_html/index.html")), "ISO-8859-1");
        String r = TestRoot.get(root.web, "GET", "/");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, r.contains("Content-Type: text/html"));
        assertTrue(r, r.contains("Content-Length: " + page.length()));
        // The blank line before the page shows that the body follows the header block directly,
        // and nothing comes after it.
        assertTrue(r, r.endsWith("\r\n\r\n" + page));

        String head = TestRoot.get(root.web, "HEAD", "/index.html");
        assertTrue(head, head.startsWith("HTTP/1.1 200 "));
        assertTrue(head, head.contains("Content-Length: " + page.length()));
        // HEAD gives the same length as GET, but the answer must end right after the blank line,
        // with no body.
        assertTrue(head, head.endsWith("\r\n\r\n"));
    }

    @Test
    public void missingFileIs404AndDirectoryIsListed() throws Exception {
        String r = TestRoot.get(root.web, "GET", "/no/such/file.html");
        assertTrue(r, r.startsWith("HTTP/1.1 404 "));

        r = TestRoot.get(root.web, "GET", "/system/icons/");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, r.contains("Index of /system/icons/"));
        assertTrue(r, r.contains("<A HREF=\"back.gif\">"));

        // a directory without a trailing slash is redirected to the one with it
        r = TestRoot.get(root.web, "GET", "/empty");
        // Only the first two digits are checked, so any 3xx redirect status passes.
        assertTrue(r, r.startsWith("HTTP/1.1 30"));
    }

    @Test
    public void cachedFilesCarryAnETagThatConditionsMatch() throws Exception {
        String r = TestRoot.get(root.web, "GET", "/index.html");
        // The status line comes first, so a found ETag is never at index 0. The value runs to the
        // CRLF ending the header, quotes included, and is sent back unchanged.
        int at = r.indexOf("ETag: ");
        assertTrue(r, at > 0);
        String etag = r.substring(at + 6, r.indexOf("\r\n", at));
        String cond = "GET /index.html HTTP/1.1\r\nHost: x\r\nConnection: close\r\n";
        r = TestRoot.request(root.web, cond + "If-None-Match: " + etag + "\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 304 "));
        r = TestRoot.request(root.web, cond + "If-Match: " + etag + "\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        r = TestRoot.request(root.web, cond + "If-Match: \"other\"\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 412 "));
    }

    @Test
    public void badRequestsGetTheirStatus() throws Exception {
        // HTTP/1.1 without a Host header
        String r = TestRoot.request(root.web, "GET / HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 400 "));
        // The Host header is present but the version is not one the server takes. There is no
        // Connection: close, so the test relies on the server closing after the 505.
        r = TestRoot.request(root.web, "GET / HTTP/2.7\r\nHost: x\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 505 "));
    }

    @Test
    public void keepAliveServesTwoRequestsOnOneConnection() throws Exception {
        String one = "GET /index.html HTTP/1.1\r\nHost: x\r\n\r\n";
        String r = TestRoot.request(root.web, one + "GET /index.html HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        // The first request has no Connection: close, so the second travels on the same socket.
        // Splitting with limit -1 keeps trailing pieces, so two status lines give three pieces,
        // and three minus one is two.
        assertEquals(r, 2, r.split("HTTP/1.1 200 ", -1).length - 1);
    }

    @Test
    public void logsEachRequestInCommonLogFormat() throws Exception {
        TestRoot.get(root.web, "GET", "/index.html?logged");
        Path access = root.dir.resolve("logs/webserver/webpageservice/access_log");
        String log = "";
        // The line may not be in the log when the response arrives. The log is re-read every 100
        // ms, up to 50 times (about 5 s), until the query marker shows up.
        for (int i = 0; i < 50 && !log.contains("logged"); i++) {
            Thread.sleep(100);
            log = root.read("logs/webserver/webpageservice/access_log");
        }
        // Common Log Format: client address, two dashes, a date like [dd/Mon/yyyy:hh:mm:ss +zzzz],
        // the quoted request line with its query, status 200 and a byte count. (?s) lets the .* on
        // either side span other lines.
        assertTrue(log, log.matches("(?s).*127\\.0\\.0\\.1 - - \\[\\d\\d/\\w\\w\\w/\\d{4}:\\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\\] "
            + "\"GET /index.html\\?logged HTTP/1.1\" 200 \\d+\n.*"));
        assertTrue(Files.exists(access.resolveSibling("error_log")));
        assertTrue(root.read("logs/webserver/webpageservice/event_log").contains("Service started"));
    }
}
