package com.sun.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A copy of the server root (the checkout) in a temporary directory, with the ports of its
 * services moved to free ones, and the programs started from it as a user starts them.
 * Every process it starts is ended by stop(), and by a shutdown hook.
 */
public class TestRoot {

    public final Path dir;
    /** the ports that stand for 8080 (web page service), 9090 (admin server) and 9091 */
    public final int web, admin, webAdmin;
    private final List<Process> processes = new ArrayList<>();

    public TestRoot() throws IOException {
        Path checkout = Paths.get("").toAbsolutePath();
        dir = Files.createTempDirectory("jserv-root");
        for (String d : new String[] {"bin", "properties", "realms", "public_html", "system", "servletbeans"}) {
            copy(checkout.resolve(d), dir.resolve(d));
        }
        // jserv() runs this script directly, so the copy must be executable.
        dir.resolve("bin/jserv").toFile().setExecutable(true);
        // A link rather than a copy: java() puts target/classes of the build on the class path.
        Files.createSymbolicLink(dir.resolve("target"), checkout.resolve("target"));
        web = freePort();
        admin = freePort();
        webAdmin = freePort();
        try (Stream<Path> files = Files.walk(dir.resolve("properties"))) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String s = new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
                // Only these literal texts change. A port written any other way in the properties
                // keeps its value.
                s = s.replace("port=8080", "port=" + web).replace("port=9090", "port=" + admin)
                     .replace("port=9091", "port=" + webAdmin);
                Files.write(p, s.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // The hook ends the processes and removes the root even if a test never calls stop().
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                // Files.walk lists a directory before its entries, so the directory exists before
                // files are copied into it.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a command in the root, its output going to the file out.<n>.log there. */
    public Process start(String... command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile());
        pb.redirectErrorStream(true);
        // The size before adding names the log, out.0.log for the first process. end() finds it
        // again by the process's index.
        pb.redirectOutput(dir.resolve("out." + processes.size() + ".log").toFile());
        Process p = pb.start();
        processes.add(p);
        return p;
    }

    /** bin/jserv with the given options. */
    public Process jserv(String... options) throws IOException {
        List<String> c = new ArrayList<>();
        c.add(dir.resolve("bin/jserv").toString());
        for (String o : options) {
            c.add(o);
        }
        return start(c.toArray(new String[0]));
    }

    /** A Java program of the build, started with the flags of bin/jserv, in the root. */
    public Process java(String mainClass, String... args) throws IOException {
        List<String> c = new ArrayList<>();
        c.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Flags are split on single spaces. Empty pieces, from doubled spaces or an unset
        // property, are dropped.
        for (String f : System.getProperty("jdk.flags", "").split(" ")) {
            if (!f.isEmpty()) {
                c.add(f);
            }
        }
        c.add("-Dserver.root=" + dir);
        c.add("-Djava.server.realm.home=" + dir.resolve("realms"));
        c.add("-cp");
        c.add(dir.resolve("target/classes").toString());
        c.add(mainClass);
        for (String a : args) {
            c.add(a);
        }
        return start(c.toArray(new String[0]));
    }

    /** Waits until something listens on the port. */
    public static void waitForPort(int port, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Polls every 200 ms. Past the deadline it fails the test with an AssertionError.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("nothing listens on port " + port);
                }
                Thread.sleep(200);
            }
        }
    }

    /** Waits until nothing listens on the port. */
    public static boolean waitForClose(int port, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // A connection that still succeeds means the port is open. The loop retries until
                // the deadline, then returns false.
                Thread.sleep(200);
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    /** Sends a raw request and returns the whole answer, read until the server closes. */
    public static String request(int port, String request) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // readAllBytes waits for the server to close, so a connection kept open fails after 20
            // seconds instead of hanging.
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = s.getInputStream();
            byte[] all = in.readAllBytes();
            return new String(all, StandardCharsets.ISO_8859_1);
        }
    }

    /** GET or HEAD of a path with Connection: close. */
    public static String get(int port, String method, String path) throws IOException {
        // Connection: close makes the server end the connection after one answer, which request()
        // needs in order to return.
        return request(port, method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
            + "\r\nConnection: close\r\n\r\n");
    }

    /** Writes a file of the root, making its directories. */
    public void write(String file, String text) throws IOException {
        Path p = dir.resolve(file);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Feeds input to a process started here, waits for it; returns its output and "exit N". */
    public String end(Process p, String input) throws Exception {
        // Closing the process's input after writing lets a program that reads to end of input
        // finish.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("a program did not end");
        }
        return read("out." + processes.indexOf(p) + ".log") + "exit " + p.exitValue();
    }

    public String read(String file) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.ISO_8859_1);
    }

    /** Ends every process started here, with its children, and deletes the root. */
    public synchronized void stop() {
        // Synchronized because the shutdown hook may run stop() while a test is still in it.
        for (Process p : processes) {
            // Children are ended first, since once the process itself is gone its descendants can
            // no longer be found through it.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            try {
                p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
        processes.clear();
        if (Files.exists(dir)) {
            // the link to target/ is deleted, not followed
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes every entry before the directory holding it. Failures are
                // ignored.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException | RuntimeException e) {
            }
        }
    }
}
