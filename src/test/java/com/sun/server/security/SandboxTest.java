package com.sun.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.server.TestRoot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The web server started with bin/jserv runs with the servlet security manager (as shipped):
 * local servlets are trusted, a servlet loaded from a servlet.NAME.codebase jar runs under the
 * ACL servletAcl of realm servletMgrRealm, as user "unsigned" or as the user whose certificate
 * signed its jar. The tests run in name order: the last one stops the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SandboxTest {

    static TestRoot root;
    static Process jserv;
    static String outside, written;

    /** A servlet that reads or writes the file arg, runs the program arg, or throws an Error, as op says. */
    static String servlet(String name) {
        // op and arg come from the query. A SecurityException is rethrown only when uncaught is
        // given. An Error is not caught by catch (Exception) and leaves service.
        return "public class " + name + " extends javax.servlet.GenericServlet {\n"
            + "  public void service(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res)"
            + " throws java.io.IOException {\n"
            + "    String op = req.getParameter(\"op\"), arg = req.getParameter(\"arg\"), r;\n"
            + "    try {\n"
            + "      if (op.equals(\"read\")) { new java.io.FileInputStream(arg).close(); r = \"read\"; }\n"
            + "      else if (op.equals(\"write\")) { new java.io.FileOutputStream(arg).close(); r = \"written\"; }\n"
            + "      else if (op.equals(\"error\")) throw new NoClassDefFoundError(arg);\n"
            + "      else r = \"exit \" + Runtime.getRuntime().exec(arg).waitFor();\n"
            + "    } catch (SecurityException e) {\n"
            + "      if (req.getParameter(\"uncaught\") != null) throw e;\n"
            + "      r = \"denied \" + e.getMessage();\n"
            + "    } catch (Exception e) { r = \"failed \" + e; }\n"
            + "    res.getOutputStream().print(r);\n"
            + "  }\n"
            + "}\n";
    }

    @BeforeClass
    public static void start() throws Exception {
        root = new TestRoot();
        Path src = Files.createDirectories(root.dir.resolve("src"));
        Path classes = Files.createDirectories(root.dir.resolve("servlets"));
        // The three servlets are the same code; they differ only in where they are loaded from.
        for (String name : new String[] {"Local", "Unsigned", "Signed"}) {
            Files.write(src.resolve(name + ".java"), servlet(name).getBytes(StandardCharsets.ISO_8859_1));
        }
        // The compiler returns 0 on success; target/classes is on the class path for the servlet
        // API.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
            "-cp", root.dir.resolve("target/classes").toString(), src.resolve("Local.java").toString(),
            src.resolve("Unsigned.java").toString(), src.resolve("Signed.java").toString()));
        // jar deletes the class files, so Unsigned and Signed can load only from their code base
        // jars while Local stays local.
        jar("Unsigned", classes);
        jar("Signed", classes);
        String bin = System.getProperty("java.home") + "/bin/";
        assertTrue(root.end(root.start(bin + "keytool", "-genkeypair", "-keystore", "ks.p12", "-storepass", "changeit",
            "-alias", "trusted", "-dname", "CN=Trusted", "-keyalg", "RSA"), "").endsWith("exit 0"));
        assertTrue(root.end(root.start(bin + "jarsigner", "-keystore", "ks.p12", "-storepass", "changeit",
            "Signed.jar", "trusted"), "").endsWith("exit 0"));

        Path props = root.dir.resolve("properties/server/webserver/webpageservice/servlets.properties");
        // Appended to the existing servlets, with each code base as a file URI.
        Files.write(props, ("servlet.local.code=Local\n"
            + "servlet.unsigned.code=Unsigned\nservlet.unsigned.codebase=" + root.dir.resolve("Unsigned.jar").toUri() + "\n"
            + "servlet.signed.code=Signed\nservlet.signed.codebase=" + root.dir.resolve("Signed.jar").toUri() + "\n")
            .getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
        outside = root.dir.resolve("public_html/index.html").toString();
        written = root.dir.resolve("written.txt").toString();

        jserv = root.jserv("-norestart", "-start_server", "webserver");
        TestRoot.waitForPort(root.web, 60000);
        // admin talks to the admin port, so both listeners must be up.
        TestRoot.waitForPort(root.webAdmin, 60000);
    }

    @AfterClass
    public static void stop() {
        root.stop();
    }

    /** The class file of the named servlet, moved into the jar NAME.jar in the root. */
    static void jar(String name, Path classes) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(root.dir.resolve(name + ".jar")))) {
            jar.putNextEntry(new JarEntry(name + ".class"));
            jar.write(Files.readAllBytes(classes.resolve(name + ".class")));
        }
        Files.delete(classes.resolve(name + ".class"));
    }

    /** CommandLine as admin/admin on the web server. */
    static String admin(String... call) throws Exception {
        // Unlike the helper in ServiceKindsTest, server=webserver goes last, and the output is
        // returned rather than checked.
        String[] args = new String[call.length + 2];
        args[0] = "admin/admin";
        System.arraycopy(call, 0, args, 1, call.length);
        args[args.length - 1] = "server=webserver";
        return root.end(root.java("com.sun.server.http.admin.CommandLine", args), "");
    }

    /** What the servlet answers to op and arg, or the whole answer when it is not a 200. */
    static String call(String servlet, String op, String arg) throws IOException {
        // arg goes into the query unencoded, which lets a caller add parameters such as
        // "&uncaught=1".
        String r = TestRoot.get(root.web, "GET", "/servlet/" + servlet + "?op=" + op + "&arg=" + arg);
        // Anything but a 200 is returned whole, so callers can check the status line.
        return r.startsWith("HTTP/1.1 200 ") ? r.substring(r.indexOf("\r\n\r\n") + 4) : r;
    }

    @Test
    public void a_anUnsignedCodebaseServletMayOnlyLoad() throws Exception {
        // the first requests of the server: the server classes they need load under the servlet
        assertEquals("denied file.read:" + outside, call("unsigned", "read", outside));
        // its own code base may be read
        assertEquals("read", call("unsigned", "read", root.dir.resolve("Unsigned.jar").toString()));
        // The write refusal carries no path, unlike the read refusal.
        assertEquals("denied file.write", call("unsigned", "write", written));
        assertFalse(Files.exists(root.dir.resolve("written.txt")));
        assertEquals("denied exec:/bin/true", call("unsigned", "exec", "/bin/true"));

        // uncaught, the refusal is the servlet's error; the servlet goes on answering
        String r = call("unsigned", "read", outside + "&uncaught=1");
        // Rethrown, the refusal becomes a 500 that still names the file.
        assertTrue(r, r.startsWith("HTTP/1.1 500 ") && r.contains("file.read:" + outside));
        assertEquals("read", call("unsigned", "read", root.dir.resolve("Unsigned.jar").toString()));
        // an Error of the servlet gets an error answer (the invoker's 404), and does not stop it
        r = call("unsigned", "error", "x");
        // Any 4xx or 5xx is accepted for the Error.
        assertTrue(r, r.matches("(?s)HTTP/1\\.1 [45]\\d\\d .*"));
        assertEquals("read", call("unsigned", "read", root.dir.resolve("Unsigned.jar").toString()));
    }

    @Test
    public void b_aSignedServletGetsTheRightsOfTheUserWhoseCertificateSignedIt() throws Exception {
        // no user of the realm has the certificate: it may not even load
        assertTrue(call("signed", "read", outside).startsWith("HTTP/1.1 404 "));

        String jar = root.dir.resolve("Signed.jar").toUri().toString();
        String r = admin("certificate.getCertificate", "realm=servletMgrRealm", "user=trusted", "url=" + jar);
        assertTrue(r, r.endsWith(" succeeded\nexit 0"));
        r = admin("acl.addPermissions", "realm=servletMgrRealm", "aclName=servletAcl", "principal=trusted",
            "principalType=User", "allowed=true", "permissions=LOAD,FILEREAD,EXEC");
        assertTrue(r, r.endsWith(" succeeded\nexit 0"));

        // the first program the server runs
        assertEquals("exit 0", call("signed", "exec", "/bin/true"));
        assertEquals("read", call("signed", "read", outside));
        assertEquals("denied file.write", call("signed", "write", written));
        // the unsigned servlet keeps its own rights
        assertEquals("denied file.read:" + outside, call("unsigned", "read", outside));
    }

    @Test
    public void c_aLocalServletIsTrusted() throws Exception {
        assertEquals("read", call("local", "read", outside));
        assertEquals("exit 0", call("local", "exec", "/bin/true"));
        // Creates written.txt, so this must run after a_anUnsignedCodebaseServletMayOnlyLoad.
        assertEquals("written", call("local", "write", written));
        assertTrue(Files.exists(root.dir.resolve("written.txt")));
    }

    @Test
    public void d_stopEndsTheServerAndItsSandboxedServletsWithExitCode0() throws Exception {
        // Must be the last test: name order puts d_ after the others, and the server is gone
        // afterwards.
        assertTrue(admin("server.stop").endsWith(" succeeded\nexit 0"));
        assertTrue(jserv.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, jserv.exitValue());
    }
}
