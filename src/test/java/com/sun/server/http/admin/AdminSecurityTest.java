/*
 * Runs one server root for the class: start writes a one-line index page into each of five
 * directories under public_html, makes the certificates directory of servletMgrRealm, runs
 * bin/jserv without options and waits for the web port and webAdmin. Each admin call runs
 * CommandLine as its own Java process, as admin/admin on webserver's webpageservice, and returns
 * the process output followed by "exit N". Tests then fetch pages over raw HTTP to see a change
 * take effect at once. The realm state is shared, so most tests work on their own users, ACLs and
 * page directory.
 */
package com.sun.server.http.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.server.TestRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users, groups, ACLs and their configuration, certificates, logs and the log analyzer,
 * administered with CommandLine on the web server that the admin server (bin/jserv) starts,
 * and seen taking effect on the pages of its web page service.
 */
public class AdminSecurityTest {

    /**
     * Every admin call names this server and service. REALM is passed only by calls that act on
     * the default realm; others name unixRealm, ntRealm or servletMgrRealm instead.
     */
    static final String WEB = "server=webserver", SVC = "service=webpageservice", REALM = "realm=defaultRealm";
    static TestRoot root;

    @BeforeClass
    public static void start() throws Exception {
        root = new TestRoot();
        for (String d : new String[] {"secret", "dig", "lan", "old", "nt"}) {
            Files.createDirectories(root.dir.resolve("public_html/" + d));
            root.write("public_html/" + d + "/index.html", d + " page\n");
        }
        Files.createDirectories(root.dir.resolve("realms/data/servletMgrRealm/certificates"));
        // Without options; admin calls need both the web page port and webAdmin listening, so the
        // test waits for each for up to 60 s.
        root.jserv();
        TestRoot.waitForPort(root.web, 60000);
        TestRoot.waitForPort(root.webAdmin, 60000);
    }

    @AfterClass
    public static void stop() {
        root.stop();
    }

    /** CommandLine as admin/admin on the web server's web page service. */
    static String admin(String... call) throws Exception {
        // CommandLine gets the credentials, then the method name call[0], then server and service,
        // then the rest of call as name=value pairs. For example, admin("user.list", REALM) runs
        // CommandLine admin/admin user.list server=webserver service=webpageservice
        // realm=defaultRealm.
        List<String> args = new ArrayList<>(Arrays.asList("admin/admin", call[0], WEB, SVC));
        args.addAll(Arrays.asList(call).subList(1, call.length));
        // The empty input closes the program's standard input at once. end waits up to 60 s, then
        // returns the log of that process with "exit N" appended.
        return root.end(root.java("com.sun.server.http.admin.CommandLine", args.toArray(new String[0])), "");
    }

    /** Allows (or refuses) GET to a principal in an ACL of the default realm. */
    static String permit(String acl, String principal, String type, boolean allowed) throws Exception {
        // principalType is User, Group or Computer in these tests. With allowed=false the same
        // call records a refusal of GET instead of a permission.
        return admin("acl.addPermissions", REALM, "aclName=" + acl, "principal=" + principal,
            "principalType=" + type, "allowed=" + allowed, "permissions=GET");
    }

    static String b64(String s) {
        // Passwords go to user.add and user.modify Base64-encoded, and Basic credentials use the
        // same encoding. ISO-8859-1 makes each character one byte, so b64("bobpw") is "Ym9icHc=".
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A GET of the web page service with the given Authorization header (or none). */
    static String get(String path, String authorization) throws Exception {
        // The Authorization line is left out entirely for null, which asks for the page as an
        // anonymous client.
        return TestRoot.request(root.web, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
            + (authorization == null ? "" : "Authorization: " + authorization + "\r\n") + "\r\n");
    }

    static String basic(String path, String user, String password) throws Exception {
        // Name and password are joined at a colon, so a password holding a colon, such as "a:b"
        // below, still yields colin:a:b.
        return get(path, "Basic " + b64(user + ":" + password));
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        // x & 0xff turns a negative byte into 0 to 255, so each byte prints as exactly two
        // lower-case hex digits and the 16-byte digest gives 32 characters.
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
            b.append(String.format("%02x", x & 0xff));
        }
        return b.toString();
    }

    @Test
    public void anAddedUserGroupAclEntryAndConfigProtectAPage() throws Exception {
        admin("user.add", REALM, "user=bob", "password=" + b64("bobpw"));
        admin("user.add", REALM, "user=carol", "password=" + b64("carolpw"));
        admin("group.add", REALM, "group=staff");
        admin("group.addMember", REALM, "group=staff", "user=carol");
        admin("acl.addAcl", REALM, "aclName=secretAcl");
        permit("secretAcl", "bob", "User", true);
        permit("secretAcl", "staff", "Group", true);
        String r = admin("acl.addConfig", REALM, "aclName=secretAcl", "resource=secret", "scheme=Basic");
        // A successful CommandLine call ends its output with " succeeded" and exit 0. Other calls
        // show refusals only in their text.
        assertTrue(r, r.endsWith(" succeeded\nexit 0"));

        r = admin("user.list", REALM);
        // The admin user of the realm is listed first, before the users added here.
        assertTrue(r, r.startsWith("admin\n") && r.contains("\nbob\n") && r.contains("\ncarol\n"));
        assertTrue(admin("group.listMembers", REALM, "group=staff").startsWith("carol\nexit 0"));
        assertTrue(root.read("properties/server/webserver/webpageservice/acl.properties")
            .contains("secret=Basic:defaultRealm:secretAcl\n"));
        r = admin("acl.listConfig", REALM);
        // The configuration made above reads back as the resource list, then its scheme and ACL.
        assertTrue(r, r.startsWith("resources=secret\nsecret.scheme=Basic\nsecret.acl=secretAcl\nexit 0"));

        r = get("/secret/", null);
        // Without credentials the protected directory answers 401 with a Basic challenge naming
        // defaultRealm.
        assertTrue(r, r.startsWith("HTTP/1.1 401 ") && r.contains("WWW-Authenticate: Basic realm=\"defaultRealm\""));
        r = basic("/secret/", "bob", "bobpw");
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.endsWith("secret page\n"));
        assertTrue(basic("/secret/", "carol", "carolpw").startsWith("HTTP/1.1 200 "));
        assertTrue(basic("/secret/", "bob", "wrong").startsWith("HTTP/1.1 401 "));
        // admin is a user of the realm without an entry in the ACL
        assertTrue(basic("/secret/", "admin", "admin").startsWith("HTTP/1.1 401 "));

        // a user's own refusal beats the permission of the group
        permit("secretAcl", "carol", "User", false);
        // carol still belongs to staff, which is allowed GET, yet her own refusal makes the
        // request fail.
        assertTrue(basic("/secret/", "carol", "carolpw").startsWith("HTTP/1.1 401 "));
        r = admin("acl.listAclEntries", REALM, "aclName=secretAcl");
        // The entries appear in the order they were added, the refusal as disallowed. Then come
        // the principals of each type, with Computer empty.
        assertEquals("User.bob.allowed=GET\nGroup.staff.allowed=GET\nUser.carol.disallowed=GET\n"
            + "User=bob,carol\nGroup=staff\nComputer=\nexit 0", r);
        // Removing carol's entries drops her refusal, so the staff permission applies to her
        // again.
        admin("acl.removeAclEntries", REALM, "aclName=secretAcl", "principal=carol", "principalType=User");
        assertTrue(basic("/secret/", "carol", "carolpw").startsWith("HTTP/1.1 200 "));

        // a changed password counts at once; a removed group member loses the group's permission
        admin("user.modify", REALM, "user=bob", "password=" + b64("newpw"));
        assertTrue(basic("/secret/", "bob", "bobpw").startsWith("HTTP/1.1 401 "));
        assertTrue(basic("/secret/", "bob", "newpw").startsWith("HTTP/1.1 200 "));
        admin("group.removeMember", REALM, "group=staff", "user=carol");
        assertTrue(basic("/secret/", "carol", "carolpw").startsWith("HTTP/1.1 401 "));

        // a password may hold a colon, a name a space; a removed user cannot join the group again
        admin("user.add", REALM, "user=colin", "password=" + b64("a:b"));
        admin("user.add", REALM, "user=joe smith", "password=" + b64("joepw"));
        admin("group.addMember", REALM, "group=staff", "user=colin");
        admin("group.addMember", REALM, "group=staff", "user=joe smith");
        assertTrue(basic("/secret/", "colin", "a:b").startsWith("HTTP/1.1 200 "));
        assertTrue(basic("/secret/", "joe smith", "joepw").startsWith("HTTP/1.1 200 "));
        admin("group.removeMember", REALM, "group=staff", "user=joe smith");
        // joe smith leaves the group before removal. Adding him back afterwards must not let him
        // in, as the 401 below checks.
        r = admin("user.remove", REALM, "user=joe smith");
        assertTrue(r, r.endsWith(" succeeded\nexit 0"));
        admin("group.addMember", REALM, "group=staff", "user=joe smith");
        assertTrue(basic("/secret/", "joe smith", "joepw").startsWith("HTTP/1.1 401 "));
    }

    @Test
    public void digestAuthenticationChecksTheResponseToTheNonce() throws Exception {
        admin("user.add", REALM, "user=dora", "password=" + b64("dorapw"));
        admin("acl.addAcl", REALM, "aclName=digAcl");
        permit("digAcl", "dora", "User", true);
        admin("acl.addConfig", REALM, "aclName=digAcl", "resource=dig", "scheme=Digest");
        String r = get("/dig/", null);
        // The nonce is captured as word characters only, between the quotes of the Digest
        // challenge.
        Matcher m = Pattern.compile("WWW-Authenticate: Digest realm=\"defaultRealm\", nonce=\"(\\w+)\"").matcher(r);
        assertTrue(r, r.startsWith("HTTP/1.1 401 ") && m.find());
        for (String pw : new String[] {"dorapw", "wrong"}) {
            // The response is MD5(HA1:nonce:HA2) without qop, where HA1 = MD5(user:realm:password)
            // and HA2 = MD5(method:uri), each in hex. Only the right password should give 200.
            String response = md5(md5("dora:defaultRealm:" + pw) + ":" + m.group(1) + ":" + md5("GET:/dig/"));
            r = get("/dig/", "Digest username=\"dora\", realm=\"defaultRealm\", nonce=\"" + m.group(1)
                + "\", uri=\"/dig/\", response=\"" + response + "\"");
            assertTrue(r, r.startsWith(pw.equals("wrong") ? "HTTP/1.1 401 " : "HTTP/1.1 200 "));
        }
    }

    @Test
    public void anAclOfHostsOnlyIsJudgedByTheClientAddressWithoutCredentials() throws Exception {
        admin("acl.addAcl", REALM, "aclName=lanAcl");
        admin("acl.addConfig", REALM, "aclName=lanAcl", "resource=lan", "scheme=Basic");
        // a new ACL lets every user GET
        assertTrue(get("/lan/", null).startsWith("HTTP/1.1 200 "));
        permit("lanAcl", "10.1.2.3", "Computer", true);
        // Once the ACL names a host, a client at another address gets 403 rather than a credential
        // challenge.
        assertTrue(get("/lan/", null).startsWith("HTTP/1.1 403 "));
        permit("lanAcl", "127.0.0.*", "Computer", true);
        assertTrue(get("/lan/", null).startsWith("HTTP/1.1 200 "));
        // The ACL file holds one line per entry in the order added, + marking a permission and
        // Host. the address.
        assertEquals("+Host.10.1.2.3=GET\n+Host.127.0.0.*=GET\n", root.read("realms/data/defaultRealm/lanAcl.acl"));
    }

    @Test
    public void whatIsInUseCannotBeRemoved() throws Exception {
        admin("user.add", REALM, "user=olga", "password=" + b64("olgapw"));
        admin("group.add", REALM, "group=old");
        admin("group.addMember", REALM, "group=old", "user=olga");
        admin("acl.addAcl", REALM, "aclName=oldAcl");
        admin("acl.addConfig", REALM, "aclName=oldAcl", "resource=old", "scheme=Basic");
        // a new ACL lets every user GET, and HEAD is GET
        assertTrue(get("/old/", null).startsWith("HTTP/1.1 200 "));
        // HEAD to the same unprotected directory must succeed as GET does.
        String r = TestRoot.request(root.web, "HEAD /old/ HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        permit("oldAcl", "old", "Group", true);
        // Once the ACL grants only a group, an anonymous request gets 401.
        assertTrue(get("/old/", null).startsWith("HTTP/1.1 401 "));

        r = admin("acl.removeAcl", REALM, "aclName=oldAcl");
        // The message is matched exactly as printed, double space included; removal is refused
        // while the resource old uses the ACL.
        assertTrue(r, r.contains("This ACL is currently  protecting one or more resources.\nService webpageservice:\nold\n"));
        r = admin("user.remove", REALM, "user=olga");
        // Refused calls print a jsadmin: message yet still exit 0, so the test checks the text
        // rather than the exit code.
        assertTrue(r, r.contains("jsadmin: Principal \"olga\" is in group \"old\".\nexit 0"));
        r = admin("group.remove", REALM, "group=old");
        assertTrue(r, r.contains("jsadmin: Principal \"old\" is granted a permission in ACL \"oldAcl\".\nexit 0"));
        r = admin("group.addMember", REALM, "group=old", "user=nobody");
        assertTrue(r, r.contains("jsadmin: User nobody does not exist.\nexit 0"));

        // With the configuration gone, the directory is open again, and the ACL can then be
        // removed along with its file.
        admin("acl.removeConfig", REALM, "resource=old");
        assertTrue(get("/old/", null).startsWith("HTTP/1.1 200 "));
        r = admin("acl.removeAcl", REALM, "aclName=oldAcl");
        assertTrue(r, r.endsWith(" succeeded\nexit 0"));
        assertTrue(!Files.exists(root.dir.resolve("realms/data/defaultRealm/oldAcl.acl")));
    }

    @Test
    public void theUnixRealmListsTheSystemAccountsThroughTheNativeLibrary() throws Exception {
        String r = admin("user.list", "realm=unixRealm");
        // root comes first in the list from the system accounts.
        assertTrue(r, r.startsWith("root\n") && r.endsWith("exit 0"));
    }

    @Test
    public void theNtRealmLogsInAnAccountOfThisMachineThroughTheStandIn() throws Exception {
        // useradd, chpasswd and userdel need root, so the test is skipped for any other user.
        Assume.assumeTrue("only root makes accounts", "root".equals(System.getProperty("user.name")));
        // The process id makes the account name unique per run.
        String user = "jsnt" + ProcessHandle.current().pid(), nt = "realm=ntRealm";
        root.end(root.start("useradd", user), "");
        try {
            // chpasswd reads user:password lines from standard input, fed here through end.
            root.end(root.start("chpasswd"), user + ":ntpw\n");
            String r = admin("user.list", nt);
            assertTrue(r, r.contains("\n" + user + "\n"));
            admin("acl.addAcl", nt, "aclName=ntAcl");
            admin("acl.addPermissions", nt, "aclName=ntAcl", "principal=" + user, "principalType=User",
                "allowed=true", "permissions=GET");
            r = admin("acl.addConfig", nt, "aclName=ntAcl", "resource=nt", "scheme=Basic");
            assertTrue(r, r.endsWith(" succeeded\nexit 0"));
            r = basic("/nt/", user, "ntpw");
            assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.endsWith("nt page\n"));
            assertTrue(basic("/nt/", user, "wrong").startsWith("HTTP/1.1 401 "));
            assertTrue(basic("/nt/", "nosuch" + user, "ntpw").startsWith("HTTP/1.1 401 "));
        } finally {
            // Runs even when an assertion fails, so the account never outlives the test.
            root.end(root.start("userdel", user), "");
        }
    }

    @Test
    public void logOutputGivesTheLastLinesAndPerformanceTheFigures() throws Exception {
        TestRoot.get(root.web, "GET", "/index.html?tail");
        String log = "logs/webserver/webpageservice/access_log";
        // Waits up to about 5 s for the marked request to appear in the access log before asking
        // for its tail.
        for (int i = 0; i < 50 && !root.read(log).contains("tail"); i++) {
            Thread.sleep(100);
        }
        String r = admin("serviceMonitoring.logOutput", "logType=access", "bytesRequested=60");
        String all = root.read(log);
        // The first output line is the full length of the log. The output must end with the log's
        // last 50 characters, and all of it must stay under 90.
        assertTrue(r, r.startsWith(all.length() + "\n") && r.endsWith(all.substring(all.length() - 50) + "exit 0"));
        assertTrue(r, r.length() < 90);

        r = admin("serviceMonitoring.performance");
        // The short name gives four memory and thread figures. The full class name adds request
        // totals, each at least 1 after the requests made above.
        assertTrue(r, r.matches("TotalMemory=\\d+\nFreeMemory=\\d+\nTotalHandlerThreads=\\d+\nFreeHandlerThreads=\\d+\nexit 0"));
        r = admin("com.sun.server.webserver.admin.ServiceMonitoringAdmin.performance");
        assertTrue(r, r.matches("TotalMemory=\\d+\nFreeMemory=\\d+\nTotalHandlerThreads=\\d+\nFreeHandlerThreads=\\d+\n"
            + "TotalRequests=[1-9]\\d*\nGetRequests=[1-9]\\d*\nexit 0"));
    }

    @Test
    public void logAnalyzerCountsHostsHoursAndUrlsOverThePeriod() throws Exception {
        // an older log with requests at an hour other than now, today and 3, 20, 200 and 400 days ago
        int hour = (LocalTime.now().getHour() + 12) % 24;
        StringBuilder old = new StringBuilder();
        for (int days : new int[] {0, 3, 20, 200, 400}) {
            old.append(String.format("host.edu - - [%s:%02d:30:00 +0000] \"GET /old.html HTTP/1.0\" 200 10\n",
                LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern("dd/MMM/yyyy", Locale.US)), hour));
        }
        // The older log sits beside access_log; the test expects the analyzer to count it together
        // with the current one.
        root.write("logs/webserver/webpageservice/access_log.1", old.toString());
        // and two requests of a URL now, in the current log
        get("/counted.html", null);
        get("/counted.html?q", null);
        String r = admin("logAnalyzer.update", "offset=0", "reloadAllData=true");
        // Output may start with lines beginning with #, then must give the new offset.
        assertTrue(r, r.matches("(?s)(#.*\n)*offset=\\d+\nexit 0"));
        String h = String.format("%02d", hour);
        // Pairs of period and expected count of old lines: only today's line is in day (1); 0 and
        // 3 days in week (2); add 20 in month (3); add 200 in year (4). The 400-day line is in
        // none.
        String[] expect = {"day", "1", "week", "2", "month", "3", "year", "4"};
        for (int i = 0; i < expect.length; i += 2) {
            r = admin("logAnalyzer.count", "patterns=edu," + h + ",OLD.html,counted.html", "type=" + expect[i]);
            // counted.html was requested twice today, so it counts 2 in every period. OLD.html
            // must match /old.html, so the pattern is expected to match regardless of case.
            assertTrue(expect[i] + ": " + r, r.contains("edu=" + expect[i + 1] + "\n") && r.contains(h + "=" + expect[i + 1] + "\n")
                && r.contains("OLD.html=" + expect[i + 1] + "\n") && r.contains("counted.html=2\n"));
        }
    }

    @Test
    public void aCertificateFromASignedJarBecomesAUser() throws Exception {
        String tools = System.getProperty("java.home") + "/bin/";
        // Keystore options shared by keytool and jarsigner, in the order each passes them.
        String[] ks = {"-keystore", "ks.p12", "-storepass", "changeit"};
        root.end(root.start(tools + "keytool", "-genkeypair", "-alias", "joe", "-keyalg", "RSA", "-dname", "CN=Joe, O=Test",
            ks[0], ks[1], ks[2], ks[3]), "");
        // A jar with a single entry a.txt holding one byte, enough for jarsigner to sign.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(root.dir.resolve("joe.jar")))) {
            jar.putNextEntry(new ZipEntry("a.txt"));
            jar.write('a');
        }
        // Signs joe.jar with the key under alias joe; the certificate inside then carries CN=Joe,
        // O=Test.
        assertTrue(root.end(root.start(tools + "jarsigner", ks[0], ks[1], ks[2], ks[3], "joe.jar", "joe"), "").endsWith("exit 0"));
        String realm = "realm=servletMgrRealm";
        // The signed jar is handed over as a file: URI, and its signer certificate is stored for
        // the user joe.
        String r = admin("certificate.getCertificate", realm, "user=joe", "url=" + root.dir.resolve("joe.jar").toUri());
        assertTrue(r, r.endsWith(" succeeded\nexit 0"));
        r = admin("certificate.getAllCertificates", realm);
        assertTrue(r, r.contains("joe\nCN=Joe, O=Test\n"));
        admin("certificate.deleteCertificate", realm, "user=joe");
        // The first delete removes joe. The second finds no such user, reports it, and still exits
        // 0.
        r = admin("certificate.deleteCertificate", realm, "user=joe");
        assertTrue(r, r.contains("jsadmin: User joe does not exist.\nexit 0"));
    }
}
