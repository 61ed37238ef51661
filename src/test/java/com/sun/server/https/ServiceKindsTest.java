/*
 * Runs the web server from a fresh test root and checks three extra services: a TLS service that
 * demands client certificates, a pipeline service, and a TLS variant of the pipeline service, plus
 * the web page service acting as a proxy with a disk cache. The start method must run first: it
 * generates one key pair with keytool, copies the service defaults, edits the property files and
 * launches the server, waiting on all four ports. The tests share the static root and ports, reach
 * the server over sockets or TLS, and check status lines, bodies, access logs and files written
 * under the root. A small in-process FTP server backs the proxy's ftp: case.
 */
package com.sun.server.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.server.TestRoot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service kinds besides the web page service, installed from properties/service_defaults
 * into the web server and started with bin/jserv: HTTPS on both HTTP stacks (with client
 * certificates, and pages that an ACL grants to certificate users), the HTTP/1.0 pipeline
 * service, and the proxy of the web page service with its disk cache, and its FTP proxy.
 */
public class ServiceKindsTest {

    /**
     * Key store password, used by keytool in start and again by https() to load that same file as
     * both key and trust material.
     */
    static final char[] PW = "changeit".toCharArray();
    static TestRoot root;
    /**
     * Ports picked once in start for the three installed services; the web page service keeps its
     * own port, root.web.
     */
    static int secure, pipeline, pipeSecure;

    @BeforeClass
    public static void start() throws Exception {
        root = new TestRoot();
        secure = TestRoot.freePort();
        pipeline = TestRoot.freePort();
        pipeSecure = TestRoot.freePort();
        // A single PKCS12 entry serves as the server's key, the certificate the client trusts, and
        // the client's own certificate, so the pages report peer=CN=127.0.0.1.
        Process keytool = root.start(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-keystore", "keystore.p12",
            "-storetype", "PKCS12", "-storepass", "changeit");
        // Exit code 0 means the key store file exists before the server is started with it.
        assertEquals(0, keytool.waitFor());

        // Only this service requires a client certificate; the extra line is appended after the
        // copied properties.
        install("secureservice", "secureservice", secure, "endpoint.main.ssl.need-clnt-auth=true");
        install("pipelineservice", "pipelineservice", pipeline);
        // The pipeline defaults are installed a second time under another name, with the service
        // and endpoint classes set to the HTTPS ones.
        install("pipelineservice", "pipesecure", pipeSecure, "service.class=com.sun.server.https.HttpsService",
            "endpoint.main.class=com.sun.server.https.SSLServiceEndpoint");
        // Maps the .stm extension to the server-parsed type, and the next line sends that type to
        // ssinclude, so t.stm is parsed through the MIME filter rather than by a file-name rule.
        append("pipelineservice/mime.properties", "stm=text/x-server-parsed-html");
        append("pipelineservice/mimeservlets.properties", "text/x-server-parsed-html=ssinclude");
        Path web = root.dir.resolve("properties/server/webserver/webpageservice/service.properties");
        // Only the exact text enable.proxy=false is replaced, with the flag plus three disk cache
        // settings; if the shipped file lacks that text, nothing changes.
        write(web, root.read("properties/server/webserver/webpageservice/service.properties")
            .replace("enable.proxy=false", "enable.proxy=true"
                + "\nproxy.diskcache.enable=true\nproxy.diskcache.path=proxycache\nproxy.diskcache.size=1000000"));
        // Registers the servlets that handle proxied http: and ftp: requests.
        append("webpageservice/servlets.properties", "servlet.proxy.code=com.sun.server.webserver.ProxyServlet\n"
            + "servlet.ftpproxy.code=com.sun.server.webserver.FtpProxyServlet");
        Path server = root.dir.resolve("properties/server/webserver/server.properties");
        // $0 keeps the matched autostart line and adds the three new service names to it, so they
        // start with the server; only the first match is edited.
        write(server, root.read("properties/server/webserver/server.properties").replaceFirst(
            "server.service.autostart=.*", "$0 secureservice pipelineservice pipesecure"));

        write(root.dir.resolve("public_html/inc.txt"), "included\n");
        // The same text is written as .shtml and .stm, so both routes must yield identical output:
        // the include, then the file size 9, between A, B and C.
        String ssi = "A<!--#include virtual=\"/inc.txt\" -->B<!--#fsize virtual=\"/inc.txt\" -->C";
        write(root.dir.resolve("public_html/t.shtml"), ssi);
        write(root.dir.resolve("public_html/t.stm"), ssi);
        // The page prints the scheme, the negotiated cipher suite, and the subject of the first
        // peer certificate, or none when the request has no certificate attribute.
        write(root.dir.resolve("public_html/ssl.jhtml"), "<java>Object c = request.getAttribute("
            + "\"javax.net.ssl.peer_certificates\");</java>scheme=<java type=print>request.getScheme()</java>"
            + ";cipher=<java type=print>request.getAttribute(\"javax.net.ssl.cipher_suite\")</java>;peer=<java"
            + " type=print>c == null ? \"none\" : ((javax.security.cert.X509Certificate[]) c)[0].getSubjectDN()"
            + "</java>;");

        // Passes the generated store to the server's JVM as both its default key store and trust
        // store, which lets it present the key and verify client certificates.
        root.jserv("-norestart", "-start_server", "webserver", "-vmargs",
            "-Djavax.net.ssl.keyStore=keystore.p12 -Djavax.net.ssl.keyStorePassword=changeit"
            + " -Djavax.net.ssl.trustStore=keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit");
        // Waits up to 60 s for each port, so no test runs before all four services listen.
        for (int port : new int[] {root.web, secure, pipeline, pipeSecure}) {
            TestRoot.waitForPort(port, 60000);
        }
    }

    @AfterClass
    public static void stop() {
        root.stop();
    }

    /** Copies a service type of service_defaults into the web server under a name, on a port. */
    static void install(String type, String name, int port, String... lines) throws IOException {
        // Each service gets its own directory beside the other services of the web server.
        Path to = root.dir.resolve("properties/server/webserver/" + name);
        Files.createDirectories(to);
        // Every file of the default type is copied; Files.copy without options throws if the
        // target exists, so a name can be installed only once per root.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(root.dir.resolve("properties/service_defaults/" + type))) {
            for (Path f : files) {
                Files.copy(f, to.resolve(f.getFileName()));
            }
        }
        Path p = to.resolve("service.properties");
        // Rewrites the port and the name in service.properties, then appends the extra lines and a
        // final newline; with no extra lines, only the newline is added.
        write(p, root.read(root.dir.relativize(p).toString())
            .replaceAll("endpoint.main.port=\\d+", "endpoint.main.port=" + port)
            .replaceAll("service.name=\\w+", "service.name=" + name) + String.join("\n", lines) + "\n");
    }

    /**
     * Appends a line after the file's current text, so the existing text must end with a newline
     * or the new line joins its last one.
     */
    static void append(String file, String line) throws IOException {
        Path p = root.dir.resolve("properties/server/webserver/" + file);
        write(p, root.read(root.dir.relativize(p).toString()) + line + "\n");
    }

    static void write(Path p, String s) throws IOException {
        // ISO-8859-1 writes one byte per character, so byte sizes such as Content-Length 9 match
        // character counts.
        Files.write(p, s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A GET over TLS, trusting the generated key store, which also gives the client certificate. */
    static String https(int port, String path, boolean withCertificate) throws Exception {
        // Loads the generated store each call, since the server is the only other holder of it.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.dir.resolve("keystore.p12"))) {
            ks.load(in, PW);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Without the certificate flag, null key managers leave the client with no certificate to
        // present; trust always comes from the same store.
        tls.init(withCertificate ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        try (Socket s = tls.getSocketFactory().createSocket("127.0.0.1", port)) {
            // A 20 s read timeout turns a stalled server into a test failure instead of a hang.
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            // An HTTP/1.0 request with no keep-alive lets the server close after one response, so
            // readAllBytes ends at end of stream.
            out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void httpsServesWithTheSessionAndTheClientCertificate() throws Exception {
        String r = https(secure, "/ssl.jhtml", true);
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        // The body must end exactly with the peer subject, so any trailing output fails the match.
        assertTrue(r, r.matches("(?s).*scheme=https;cipher=TLS_\\w+;peer=CN=127\\.0\\.0\\.1;$"));

        // the endpoint needs a client certificate: without one, no request gets through
        try {
            // A refused handshake may surface either as an IOException or as a stream without a
            // status line; both are accepted.
            r = https(secure, "/ssl.jhtml", false);
        } catch (IOException e) {
            r = e.toString();
        }
        assertFalse(r, r.startsWith("HTTP/"));

        // the pipeline stack's HTTPS service, without client authentication
        r = https(pipeSecure, "/ssl.jhtml", false);
        // The pipeline stack answers in HTTP/1.0 and, without client authentication, reports no
        // peer.
        assertTrue(r, r.startsWith("HTTP/1.0 200 "));
        assertTrue(r, r.matches("(?s).*scheme=https;cipher=TLS_\\w+;peer=none;$"));
    }

    @Test
    public void theSslSchemeAdmitsTheCertificateUsersThatTheAclGrants() throws Exception {
        root.write("public_html/private/index.html", "private page\n");
        // Exports the shared certificate to client.cer, which the realm later imports for user
        // joe.
        assertEquals(0, root.start(System.getProperty("java.home") + "/bin/keytool", "-exportcert", "-alias", "server",
            "-keystore", "keystore.p12", "-storepass", "changeit", "-file", "client.cer").waitFor());
        // the ACLs of the certificate realm belong to its user admin
        String realm = "realm=certificateRealm", acl = "aclName=privateAcl";
        // Creates the ACL, grants GET to admin, and binds the private resource of secureservice to
        // it under the SSL scheme.
        admin("acl.addAcl", realm, acl);
        admin("acl.addPermissions", realm, acl, "principal=admin", "principalType=User", "allowed=true", "permissions=GET");
        admin("acl.addConfig", realm, acl, "service=secureservice", "resource=private", "scheme=SSL");
        // The stored form is resource=scheme:realm:acl.
        assertTrue(root.read("properties/server/webserver/secureservice/acl.properties")
            .contains("private=SSL:certificateRealm:privateAcl\n"));

        // the client's certificate is not in the realm; then it is, without a permission; then with GET
        String r = https(secure, "/private/", true);
        // The status steps from 403 (certificate unknown to the realm) to 401 (user joe known, no
        // permission) to 200 after GET is granted.
        assertTrue(r, r.startsWith("HTTP/1.1 403 "));
        admin("certificate.getCertificate", realm, "user=joe", "url=" + root.dir.resolve("client.cer").toUri());
        r = https(secure, "/private/", true);
        assertTrue(r, r.startsWith("HTTP/1.1 401 "));
        admin("acl.addPermissions", realm, acl, "principal=joe", "principalType=User", "allowed=true", "permissions=GET");
        r = https(secure, "/private/", true);
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.endsWith("\r\n\r\nprivate page\n"));
    }

    /** An admin command (as bin/jsadmin admin/admin) on the web server, which must succeed. */
    static void admin(String... call) throws Exception {
        // Two slots are added: credentials first, then the command, the server, and the rest of
        // call; e.g. three call values give args of length 5. call must not be empty.
        String[] args = new String[call.length + 2];
        args[0] = "admin/admin";
        args[1] = call[0];
        args[2] = "server=webserver";
        System.arraycopy(call, 1, args, 3, call.length - 1);
        String r = root.end(root.java("com.sun.server.http.admin.CommandLine", args), "");
        // Success means the output ends with the command's success line followed by exit code 0.
        assertTrue(r, r.endsWith(" succeeded\nexit 0"));
    }

    @Test
    public void pipelineServesFilesIncludesFiltersAndReportsErrors() throws Exception {
        String r = TestRoot.get(pipeline, "GET", "/inc.txt");
        assertTrue(r, r.startsWith("HTTP/1.0 200 "));
        // Content-Length 9 is the byte length of the inc.txt text.
        assertTrue(r, r.contains("Content-Length: 9\r\n") && r.endsWith("\r\n\r\nincluded\n"));
        // sent back as If-Modified-Since, its own date says the file is unchanged
        r = TestRoot.request(pipeline, "GET /inc.txt HTTP/1.0\r\nIf-Modified-Since: "
            + r.split("Last-Modified: ")[1].split("\r\n")[0] + "\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.0 304 "));

        // *.shtml by its rule, *.stm through the filter stage by its MIME type
        for (String page : new String[] {"/t.shtml", "/t.stm"}) {
            r = TestRoot.get(pipeline, "GET", page);
            assertTrue(r, r.startsWith("HTTP/1.0 200 "));
            assertTrue(r, r.contains("Content-Type: text/html"));
            // The include is wrapped in PRE, and fsize prints 9 for the same file.
            assertTrue(r, r.endsWith("\r\n\r\nA<PRE>\nincluded\n</PRE>\nB9\nC"));
        }
        // exec of a CGI program named relative to the page
        root.write("cgi-bin/x.sh", "#!/bin/sh\necho 'Content-Type: text/plain'\necho\necho run\n");
        // The exec directive needs the script to be executable.
        root.dir.resolve("cgi-bin/x.sh").toFile().setExecutable(true);
        write(root.dir.resolve("public_html/x.shtml"), "A<!--#exec cgi=\"cgi-bin/x.sh\" -->B");
        r = TestRoot.get(pipeline, "GET", "/x.shtml");
        assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.endsWith("\r\n\r\nArun\nB"));
        // the parsed page is kept by the memory cache
        r = TestRoot.get(pipeline, "GET", "/servlet/memory-cache");
        // The memory cache servlet must list t.shtml with a size after the pages above were
        // parsed.
        assertTrue(r, r.contains("t.shtml<dd>size="));

        // a page's session is found again by its cookie
        write(root.dir.resolve("public_html/s.jhtml"), "<java type=print>request.getSession(true).getId()</java>");
        r = TestRoot.get(pipeline, "GET", "/s.jhtml");
        // The session id is the whole body, taken after the blank line that ends the headers.
        String id = r.substring(r.indexOf("\r\n\r\n") + 4);
        assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.contains("Set-Cookie: ") && id.length() > 0);
        // Splitting on ';' or CRLF keeps only the name=value part of the first Set-Cookie.
        r = TestRoot.request(pipeline, "GET /s.jhtml HTTP/1.0\r\nCookie: " + r.split("Set-Cookie: ")[1].split(";|\r\n")[0]
            + "\r\n\r\n");
        assertTrue(r, r.endsWith("\r\n\r\n" + id));

        // an exception of a servlet is reported by the reporter stage; the logger, which does not
        // handle exceptions, does not run after it
        r = TestRoot.get(pipeline, "GET", "/servlet/NoSuchServlet");
        assertTrue(r, r.startsWith("HTTP/1.0 500 "));
        // The error page names the invoker servlet, not the missing one.
        assertTrue(r, r.contains("The servlet named \"<b>invoker</b>\""));
        r = TestRoot.get(pipeline, "GET", "/no/such.html");
        assertTrue(r, r.startsWith("HTTP/1.0 404 "));

        String log = "";
        // Polls up to 50 times at 100 ms, since the access log line may appear after the response.
        for (int i = 0; i < 50 && !log.contains("/no/such.html"); i++) {
            Thread.sleep(100);
            log = root.read("logs/webserver/pipelineservice/access_log");
        }
        assertTrue(log, log.contains("\"GET /inc.txt HTTP/1.1\" 200 9\n"));
        assertTrue(log, log.contains("\"GET /no/such.html HTTP/1.1\" 404 "));
        // The failed servlet request must leave no access log line.
        assertFalse(log, log.contains("NoSuchServlet"));
    }

    @Test
    public void proxyFetchesAndKeepsPagesInItsDiskCache() throws Exception {
        Path page = root.dir.resolve("public_html/big.txt");
        // 20000-byte bodies, so the cached file's full size can be checked.
        String first = "1".repeat(20000), second = "2".repeat(20000);
        write(page, first);
        String url = "http://127.0.0.1:" + pipeline + "/big.txt";
        // The absolute URL in the request line makes the web page service fetch from the pipeline
        // service.
        String r = proxy(url, "");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, r.endsWith("\r\n\r\n" + first));
        // the disk cache keeps it in a directory named after the host
        Path cached = root.dir.resolve("proxycache/cache/0.0/big.txt");
        // Waits up to about 5 s until the cache file exists and has reached its full size.
        for (int i = 0; i < 50 && (!Files.exists(cached) || Files.size(cached) < 20000); i++) {
            Thread.sleep(100);
        }
        assertEquals(first, root.read("proxycache/cache/0.0/big.txt"));

        // a change at the origin is not seen until the client asks for no cache
        write(page, second);
        r = proxy(url, "");
        assertTrue(r, r.endsWith("\r\n\r\n" + first));
        r = proxy(url, "Pragma: no-cache\r\n");
        assertTrue(r, r.endsWith("\r\n\r\n" + second));

        r = proxy("http://127.0.0.1:" + pipeline + "/no/such.txt", "");
        assertTrue(r, r.startsWith("HTTP/1.1 404 "));
        // A freshly picked free port has no listener, so the proxy answers 502.
        r = proxy("http://127.0.0.1:" + TestRoot.freePort() + "/", "");
        assertTrue(r, r.startsWith("HTTP/1.1 502 "));

        // an ftp: URL goes to the FTP proxy
        int ftp = ftpServer("hello.txt", "over ftp\n");
        r = proxy("ftp://127.0.0.1:" + ftp + "/hello.txt", "");
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.endsWith("\r\n\r\nover ftp\n"));
    }

    /** An FTP server on a free port that serves one file, for the FTP proxy. */
    static int ftpServer(String name, String text) throws IOException {
        // Port 0 picks a free port on loopback; the backlog is 5.
        ServerSocket control = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                // Serves one control connection at a time until accept fails.
                while (true) {
                    try (Socket s = control.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        OutputStream out = s.getOutputStream();
                        ServerSocket data = null;
                        String reply = "220 ready", line;
                        // The current reply is sent before each command is read, so the first one
                        // sent is the 220 greeting.
                        do {
                            out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                            // A null line means the client closed the connection.
                            if ((line = in.readLine()) == null) {
                                break;
                            }
                            String cmd = line.split(" ")[0].toUpperCase();
                            if (cmd.equals("EPSV") || cmd.equals("PASV")) {
                                // Each EPSV or PASV opens a new one-shot data socket.
                                data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                                int p = data.getLocalPort();
                                // PASV splits the port into high and low bytes: port 40000 gives
                                // 156,64, since 156*256+64 = 40000.
                                reply = cmd.equals("EPSV") ? "229 passive (|||" + p + "|)"
                                    : "227 passive (127,0,0,1," + (p >> 8) + "," + (p & 255) + ")";
                            } else if (cmd.equals("RETR") && line.endsWith(name)) {
                                // The 150 goes out at once; 226 is sent at the top of the loop
                                // after the data socket is closed, which marks the end of the
                                // file.
                                out.write("150 sending\r\n".getBytes(StandardCharsets.ISO_8859_1));
                                try (Socket d = data.accept()) {
                                    d.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
                                }
                                reply = "226 sent";
                            } else {
                                // USER, PASS, QUIT and TYPE/MODE/CWD/NOOP get success codes; any
                                // other command, including RETR of another name, gets 550.
                                reply = cmd.equals("USER") ? "331 password" : cmd.equals("PASS") ? "230 in"
                                    : cmd.equals("QUIT") ? "221 bye" : cmd.matches("TYPE|MODE|CWD|NOOP") ? "200 ok"
                                    : "550 no";
                            }
                        } while (!line.startsWith("QUIT"));
                    }
                }
            } catch (IOException e) {
            }
        });
        // A daemon thread does not keep the test JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        return control.getLocalPort();
    }

    static String proxy(String url, String headers) throws IOException {
        // Sends an absolute-form URL to the web port with Connection: close, so the proxy ends the
        // connection after one answer.
        return TestRoot.request(root.web, "GET " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers
            + "Connection: close\r\n\r\n");
    }
}
