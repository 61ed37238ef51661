/*
 * Integration tests that drive a running admin server and its child web server through
 * bin/jsadmin, the CommandLine and AddService programs and raw HTTP requests, then check both the
 * replies and the property files the servers write under the test root. start prepares the root
 * before launch: it puts the bean class into the servlets directory, writes a session key file and
 * turns the access lists of the web server's admin service off, then waits for all three ports.
 * All tests share the static root and jserv process, and several depend on state left by earlier
 * ones: f adds a second bean servlet, h starts the shop service that g created, and j expects the
 * exact process tree built up so far.
 */
package com.sun.server.http.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.server.TestRoot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The admin server started with bin/jserv starts the web server as its child, and the admin
 * clients (CommandLine, AddService) administer both through the admin servlet. The tests run in
 * name order: the last one stops everything.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminServerTest {

    /**
     * Shared test root; its admin, webAdmin and web fields are the ports the tests talk to and dir
     * is the directory the servers run from.
     */
    static TestRoot root;
    /**
     * The bin/jserv process started once for the whole class; pid and the last two tests inspect
     * its process tree and exit code.
     */
    static Process jserv;

    /** A servlet bean with one property, loaded by the server from its servlets directory. */
    public static class Counter extends HttpServlet implements java.io.Serializable {
        /**
         * Starts at 0 in a fresh instance and becomes a bean property through the getter and
         * setter below, so bean.set in test f can change it to 7.
         */
        private int count;

        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/plain");
            // The body is the greeting init parameter, the count and the raw query string,
            // separated by spaces: "Hi 0 a=1" for /servlet/hello?a=1 in test e, "null 7 x" in test
            // f where no initArgs were given.
            res.getOutputStream().print(getInitParameter("greeting") + " " + count + " " + req.getQueryString());
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        root = new TestRoot();
        // The target path mirrors the package and the binary name with '$', so the class name
        // given in servlet.*.code matches a class file below servlets.
        Path bean = root.dir.resolve("servlets/com/sun/server/http/admin/AdminServerTest$Counter.class");
        Files.createDirectories(bean.getParent());
        Files.copy(root.dir.resolve("target/test-classes/com/sun/server/http/admin/AdminServerTest$Counter.class"), bean);
        // Test b expects the admin server to have read and deleted this file, and then key42 to
        // log in while key43 is refused.
        root.write("sk.txt", "key42\n");
        // Appended rather than rewritten so the other settings of the template stay; test b needs
        // this to reach the digest check on the web server's admin port.
        Files.write(root.dir.resolve("properties/server/webserver/adminservice/service.properties"),
            "enable.acls=false\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        jserv = root.jserv();
        // Each wait allows up to 60000 ms, since the web server only starts after the admin server
        // launches it.
        TestRoot.waitForPort(root.admin, 60000);
        TestRoot.waitForPort(root.webAdmin, 60000);
        TestRoot.waitForPort(root.web, 60000);
    }

    @AfterClass
    public static void stop() {
        root.stop();
    }

    /** Runs a program of the build in the root, feeding it input; returns its output and exit code. */
    static String run(String input, String mainClass, String... args) throws Exception {
        return root.end(root.java(mainClass, args), input);
    }

    /** bin/jsadmin (CommandLine) as admin/admin with the given call and arguments. */
    static String admin(String... call) throws Exception {
        // The argument list is the script, the credentials "admin/admin", then the call and its
        // name=value arguments; stdin gets an empty input.
        List<String> args = new ArrayList<>(Arrays.asList(root.dir.resolve("bin/jsadmin").toString(), "admin/admin"));
        args.addAll(Arrays.asList(call));
        return root.end(root.start(args.toArray(new String[0])), "");
    }

    /** The pid of the java process of a server: the admin server is the child of bin/jserv. */
    static long pid(String server) {
        // For the admin server only direct children of jserv are searched; for other servers, any
        // descendant whose command line carries -Dserver.name=<server>. Only handles whose command
        // ends in /java count, and -1 means none was found, which the restart loops treat as not
        // up yet.
        return (server.equals("adminserver") ? jserv.children() : jserv.descendants().filter(h ->
            h.info().commandLine().orElse("").contains("-Dserver.name=" + server)))
            .filter(h -> h.info().command().orElse("").endsWith("/java")).mapToLong(ProcessHandle::pid)
            .findFirst().orElse(-1);
    }

    @Test
    public void a_theAdminServerStartsTheWebServerAndListsServersAndServices() throws Exception {
        assertTrue(TestRoot.get(root.web, "GET", "/").startsWith("HTTP/1.1 200 "));
        String r = admin("server.listStates");
        // startsWith pins the order: adminserver state, then webserver state, then the exit code
        // line.
        assertTrue(r, r.startsWith("server.adminserver.state=Running\nserver.webserver.state=Running\nexit 0"));
        r = admin("server.listAll");
        assertTrue(r, r.contains("server.webserver.service.webpageservice.endpoint.main.port=" + root.web + "\n"));
        // The service and server lists each end with a space before the newline, as the server
        // writes them.
        assertTrue(r, r.contains("server.webserver.services=webpageservice adminservice \nservers=adminserver webserver \n"));
        r = admin("service.listStates", "server=webserver");
        assertTrue(r, r.startsWith("adminservice.state=Running\nwebpageservice.state=Running\nexit 0"));
        r = admin("server.get", "server=webserver", "property=server.description");
        assertTrue(r, r.contains("server.description=Web server\n"));
    }

    @Test
    public void b_aWrongPasswordOrNoLoginIsRefused() throws Exception {
        String r = admin("-password", "wrong", "server.list");
        assertTrue(r, r.endsWith("jsadmin: Cannot authenticate with this username and password.\nexit 1"));
        assertTrue(root.read("logs/adminserver/adminservice/error_log")
            .contains("Unrecognized password. Scheme: Digest, realm: adminRealm"));
        // the session key the admin server read (and deleted) at its start logs in without a password
        assertFalse(Files.exists(root.dir.resolve("sk.txt")));
        // run feeds no input here because -sk replaces the username and password.
        r = run("", "com.sun.server.http.admin.CommandLine", "-sk", "key42", "server.list");
        assertTrue(r, r.equals("adminserver\nwebserver\nexit 0"));
        r = run("", "com.sun.server.http.admin.CommandLine", "-sk", "key43", "server.list");
        assertTrue(r, r.equals("jsadmin: Incorrect session key provided.\nexit 1"));
        // Content-Length 24 is the length of "class=server&method=list"; without a login the reply
        // is a 200 whose body is the wire version, 32 hex digits, then failure and the message.
        r = TestRoot.request(root.admin, "POST /servlet/admin HTTP/1.1\r\nHost: x\r\nConnection: close\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 24\r\n\r\n"
            + "class=server&method=list");
        String version = new com.sun.server.admin.webserver.JWSVersion().getWireVersion();
        // Pattern.quote keeps any dots in the version string from matching any character.
        assertTrue(r, r.matches("(?s)HTTP/1.1 200 .*\r\n\r\n" + java.util.regex.Pattern.quote(version) + "\r\n[0-9a-f]{32}\r\n"
            + "failure\r\nYou did not log in yet.\r\n"));
        // with the access lists of the web server's admin service off, the digest is still checked
        String body = "class=server&method=list&Authorization=" + java.net.URLEncoder.encode(
            "Digest username=\"admin\", uri=\"/servlet/admin\", nonce=\"0\", response=\"0\"", "UTF-8");
        r = TestRoot.request(root.webAdmin, "POST /servlet/admin HTTP/1.1\r\nHost: x\r\nConnection: close\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        assertTrue(r, r.contains("\r\nfailure\r\nUnrecognized password"));
    }

    @Test
    public void c_aStoppedServiceClosesItsPortAndReopensItWhenStarted() throws Exception {
        admin("service.stop", "server=webserver", "service=webpageservice");
        assertTrue(TestRoot.waitForClose(root.web, 20000));
        String r = admin("service.listStates", "server=webserver");
        assertTrue(r, r.contains("webpageservice.state=Not Running\n"));
        admin("service.start", "server=webserver", "service=webpageservice");
        TestRoot.waitForPort(root.web, 20000);
        // Restarting the service keeps both services in the autostart list in the server's
        // properties file.
        assertTrue(root.read("properties/server/webserver/server.properties")
            .contains("server.service.autostart=adminservice webpageservice\n"));
        r = admin("service.flushCache", "server=webserver", "service=webpageservice");
        assertTrue(r, r.endsWith(") succeeded\nexit 0"));
    }

    @Test
    public void d_propertiesSetChangesTheFileAndTheRunningService() throws Exception {
        String file = "properties/server/webserver/webpageservice/service.properties";
        // properties.set changes both the file and the live service: the icon directory listing
        // gives 403 while browsing is off and 200 again once it is restored below.
        admin("properties.set", "server=webserver", "service=webpageservice", "properties=enable.browseDirs=false");
        assertTrue(root.read(file).contains("enable.browseDirs=false\n"));
        assertTrue(TestRoot.get(root.web, "GET", "/system/icons/").startsWith("HTTP/1.1 403 "));
        String r = admin("properties.get", "server=webserver", "service=webpageservice", "properties=enable.browseDirs");
        assertTrue(r, r.contains("enable.browseDirs=false\n"));
        r = admin("properties.set", "server=webserver", "service=webpageservice", "properties=no.such.key=1");
        // An unknown key is reported in the output, yet the exit code is still 0.
        assertTrue(r, r.contains("jsadmin: Internal problem setting property: Cannot find property no.such.key.\nexit 0"));
        admin("properties.set", "server=webserver", "service=webpageservice", "properties=enable.browseDirs=true");
        assertTrue(TestRoot.get(root.web, "GET", "/system/icons/").startsWith("HTTP/1.1 200 "));
    }

    @Test
    public void e_anAddedServletIsCalledAndARemovedOneIsGone() throws Exception {
        String[] svc = {"server=webserver", "service=webpageservice", "name=hello"};
        String code = "servlet.hello.code=" + Counter.class.getName();
        // initArgs greeting=Hi becomes the init parameter that doGet prints.
        String r = admin("servlet.add", svc[0], svc[1], svc[2], code, "servlet.hello.initArgs=greeting=Hi");
        assertTrue(r, r.contains("servlet.add(") && r.contains(") succeeded\nexit 0"));
        assertTrue(root.read("properties/server/webserver/webpageservice/servlets.properties")
            .contains(code + "\n"));
        r = TestRoot.get(root.web, "GET", "/servlet/hello?a=1");
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.endsWith("\r\n\r\nHi 0 a=1"));
        r = admin("servlet.add", svc[0], svc[1], svc[2], code);
        assertTrue(r, r.contains("jsadmin: Cannot add servlet hello because it already exists.\n"));
        // one added loaded is loaded with its code; one that fails to load leaves nothing for the next save
        r = admin("servlet.add", svc[0], svc[1], "name=now", "servlet.now.code=" + Counter.class.getName(),
            "servlet.now.loaded=true");
        assertTrue(r, r.contains(") succeeded\nexit 0"));
        assertTrue(TestRoot.get(root.web, "GET", "/servlet/now").startsWith("HTTP/1.1 200 "));
        // no.Such cannot be loaded, so the add fails, and the check at the end shows no
        // servlet.bad entries were saved.
        r = admin("servlet.add", svc[0], svc[1], "name=bad", "servlet.bad.code=no.Such", "servlet.bad.loaded=true");
        assertTrue(r, r.contains("jsadmin: Cannot add servlet bad"));
        admin("servlet.remove", svc[0], svc[1], svc[2]);
        assertTrue(TestRoot.get(root.web, "GET", "/servlet/hello").startsWith("HTTP/1.1 404 "));
        assertFalse(root.read("properties/server/webserver/webpageservice/servlets.properties").contains("servlet.bad."));
    }

    @Test
    public void f_aBeanServletsPropertiesAreSetAndSaved() throws Exception {
        String[] svc = {"server=webserver", "service=webpageservice"};
        String code = "servlet.counter.code=" + Counter.class.getName();
        // bean=true makes counter a bean servlet, so bean.set and bean.get reach its count
        // property and its state is serialized to servletbeans/counter.ser.
        admin("servlet.add", svc[0], svc[1], "name=counter", code, "servlet.counter.bean=true");
        String r = admin("bean.set", svc[0], svc[1], "servlet.name=counter", "count=7");
        assertTrue(r, r.contains(") succeeded\nexit 0"));
        r = admin("bean.get", svc[0], svc[1], "servlet.name=counter");
        assertTrue(r, r.startsWith("count=7\n"));
        assertTrue(TestRoot.get(root.web, "GET", "/servlet/counter?x").endsWith("\r\n\r\nnull 7 x"));
        assertTrue(Files.size(root.dir.resolve("servletbeans/counter.ser")) > 0);
        // "file" is an existing servlet that is not a bean, so bean.get reports an internal error.
        r = admin("bean.get", svc[0], svc[1], "servlet.name=file");
        assertTrue(r, r.contains("jsadmin: Internal error: servlet \"file\" not a bean.\n"));
    }

    @Test
    public void g_addServiceCopiesTheTemplateAndRegistersTheService() throws Exception {
        // The seven input lines answer AddService's prompts in order; the files checked below show
        // "shop" as service.name and "A shop" as service.description.
        String r = run("admin\nadmin\nwebserver\n\nshop\nA shop\ny\n", "com.sun.server.http.admin.AddService");
        assertTrue(r, r.contains("Servers running on your system:\n    webserver\n") && r.endsWith("exit 0"));
        assertTrue(root.read("properties/server/webserver/administer_services.properties")
            .contains("server.service.administer=shop webpageservice adminservice\n"));
        String props = root.read("properties/server/webserver/shop/service.properties");
        assertTrue(props, props.contains("service.name=shop\n") && props.contains("service.description=A shop\n"));
        assertTrue(Files.exists(root.dir.resolve("properties/server/webserver/shop/rules.properties")));
        r = admin("server.listAll");
        assertTrue(r, r.contains("server.webserver.service.shop.description=A shop\n"));
    }

    @Test
    public void h_aChildThatExitsWith0StaysDownAndOneThatExits255IsStartedAgain() throws Exception {
        String props = "properties/server/adminserver/server.properties";
        // Stopping the server empties server.autostart in the admin server's properties, and
        // starting it again puts webserver back.
        admin("server.stop", "server=webserver");
        assertTrue(TestRoot.waitForClose(root.web, 30000));
        String r = admin("server.listStates");
        assertTrue(r, r.contains("server.webserver.state=Not Running\n"));
        assertTrue(root.read(props).contains("server.autostart=\n"));
        admin("server.start", "server=webserver");
        TestRoot.waitForPort(root.web, 30000);
        assertTrue(root.read(props).contains("server.autostart=webserver\n"));

        long web = pid("webserver");
        admin("server.restart", "server=webserver");
        // Polls at most 150 times every 200 ms, about 30 s, until a java process with a different,
        // positive pid serves webserver.
        for (int i = 0; i < 150 && (pid("webserver") == web || pid("webserver") < 0); i++) {
            Thread.sleep(200);
        }
        assertTrue(pid("webserver") > 0 && pid("webserver") != web);
        TestRoot.waitForPort(root.web, 30000);

        // the restarted web server has the service AddService made; it starts on a port of its own
        r = admin("service.listStates", "server=webserver");
        // The restarted server knows the shop service but does not run it; a free port keeps it
        // from clashing with the web port.
        assertTrue(r, r.contains("shop.state=Not Running\n"));
        int port = TestRoot.freePort();
        admin("service.changeHostAndPort", "server=webserver", "service=shop", "host=127.0.0.1", "port=" + port);
        admin("service.start", "server=webserver", "service=shop");
        TestRoot.waitForPort(port, 20000);
        assertTrue(TestRoot.get(port, "GET", "/").startsWith("HTTP/1.1 200 "));
    }

    @Test
    public void i_theAdminServerExitsWith255AndBinJservStartsItAgain() throws Exception {
        long adminPid = pid("adminserver");
        admin("server.restart");
        // Up to 200 polls of 200 ms, about 40 s; jserv staying alive shows it launched a new admin
        // server instead of exiting.
        for (int i = 0; i < 200 && (pid("adminserver") == adminPid || pid("adminserver") < 0); i++) {
            Thread.sleep(200);
        }
        assertTrue(jserv.isAlive());
        TestRoot.waitForPort(root.admin, 30000);
        TestRoot.waitForPort(root.web, 30000);
        String r = admin("server.listStates");
        assertTrue(r, r.startsWith("server.adminserver.state=Running\nserver.webserver.state=Running\n"));
    }

    @Test
    public void j_stopEndsEveryProcessWithExitCodeZero() throws Exception {
        // Handles are captured before the stop so their liveness can still be checked after jserv
        // has exited.
        List<ProcessHandle> all = jserv.descendants().collect(Collectors.toList());
        assertEquals(all.toString(), 3, all.size());
        String r = admin("-stop");
        assertTrue(r, r.contains("server.stop(server=adminserver) succeeded\nexit 0"));
        assertTrue(jserv.waitFor(60, TimeUnit.SECONDS));
        // A full stop ends jserv with exit code 0 and keeps webserver in the admin server's
        // autostart list.
        assertEquals(0, jserv.exitValue());
        assertFalse(all.stream().anyMatch(ProcessHandle::isAlive));
        assertTrue(root.read("properties/server/adminserver/server.properties").contains("server.autostart=webserver\n"));
    }
}
