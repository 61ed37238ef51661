/*
 * Holds the proxy's settings: the upstream HTTP and FTP proxy host and port, disk and RAM cache
 * settings, keep-alive, the log name and level, and two host lists, each kept alongside a
 * RegexpPool for pattern matching. Settings arrive through load(ExProperties), which routes each
 * known key to its setter. That call comes either from update(), when an Observable passes a
 * properties object, or from the private file loader. Several setters push a change outward:
 * keep-alive to the JVM system property and HttpClient, proxy host, port and log name to static
 * ProxyServlet methods, and cache path and size to the proxy servlet's disk cache. save() writes
 * the current values back to fileName as key=value lines.
 */
package com.sun.server.webserver;

import com.sun.server.log.TraceLog;
import com.sun.server.util.ExProperties;
import com.sun.server.util.RegexpPool;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.net.www.http.HttpClient;

class ProxyProperties implements Observer {
    private String fileName;
    private TraceLog errorLog;
    /**
     * Each host list is paired with the pool below it. add() stores every host in the pool with
     * the host string as both pattern and value, so a successful match returns the registered
     * pattern itself.
     */
    private Vector hosts = new Vector(10, 10);
    private Vector localHosts = new Vector(5, 1);
    private RegexpPool re = new RegexpPool();
    private RegexpPool reLocal = new RegexpPool();
    private String HttpProxyHost;
    /**
     * These defaults apply until a setter or load() replaces them. save() writes a port only when
     * its host is non-null.
     */
    private String HttpProxyPort = "80";
    private String FtpProxyHost;
    private String FtpProxyPort = "8080";
    private String diskCachePath;
    private int ramCacheEntrySize;
    private int diskCacheSize;
    private boolean diskCacheOn = false;
    private boolean proxyKeepAlive = false;
    private String httpProxyServlets = "proxy";
    private String ftpProxyServlets = "ftpproxy";
    private int proxyLogLevel = 1;
    private HttpService service;
    private static final String HTTP_PROXY_SERVLETS = "proxy.http.servlets";
    private static final String FTP_PROXY_SERVLETS = "proxy.ftp.servlets";
    private static final String INSIDER_LIST = "proxy.hosts.insidefirewall";
    private static final String LOCAL_HOSTS = "proxy.hosts.local";
    private static final String HTTP_PROXY_HOST = "proxy.http.host";
    private static final String HTTP_PROXY_PORT = "proxy.http.port";
    private static final String FTP_PROXY_HOST = "proxy.ftp.host";
    private static final String FTP_PROXY_PORT = "proxy.ftp.port";
    private static final String PROXY_CACHE_PATH = "proxy.diskcache.path";
    private static final String PROXY_CACHE_SIZE = "proxy.diskcache.size";
    private static final String PROXY_CACHE_ON = "proxy.diskcache.enable";
    private static final String PROXY_KEEP_ALIVE = "proxy.keepalive.enable";
    private static final String RAM_CACHE_ENTRY_SIZE = "proxy.ramcache.entrysize";
    private static final String PROXY_LOG_NAME = "proxy.log.name";
    private static final String PROXY_LOG_LEVEL = "proxy.log.level";
    private String proxyLog = "logs/proxy_log";
    private ProxyServlet proxyServlet;
    private HttpServiceParameters params;

    /**
     * Starts keep-alive from the JVM's http.keepAlive property when it is set. setProxyKeepAlive
     * writes that value back and makes HttpClient reread its properties.
     */
    public ProxyProperties(HttpService service, HttpServiceParameters params) {
        this.errorLog = service.errorLog;
        this.service = service;
        this.params = params;
        String keepAlive = System.getProperty("http.keepAlive");
        if (keepAlive != null)
            setProxyKeepAlive(keepAlive);
    }

    /**
     * A notification whose argument is not an ExProperties fails the cast and is silently ignored.
     */
    public void update(Observable obj, Object arg) {
        try {
            load((ExProperties) arg);
        } catch (ClassCastException e) {
        }
    }

    Enumeration listLocalHosts() {
        return localHosts.elements();
    }

    boolean addLocalHost(String host) {
        return add(host, localHosts, reLocal);
    }

    boolean deleteLocalHost(String host) {
        return delete(host, localHosts, reLocal);
    }

    /**
     * Returns the value that add() registered for the matching pattern, which is the host string
     * itself.
     */
    String matchLocalHost(String url) {
        return (String) reLocal.match(url);
    }

    Enumeration listHostsInsideFirewall() {
        return hosts.elements();
    }

    boolean addHostInsideFirewall(String host) {
        return add(host, hosts, re);
    }

    boolean deleteHostInsideFirewall(String host) {
        return delete(host, hosts, re);
    }

    String matchHostInsideFirewall(String url) {
        return (String) re.match(url);
    }

    /**
     * Overwrites the file completely. Optional entries are skipped while unset, and list entries
     * are written comma-separated so that parseCommaList can read them back on load. An
     * IOException is logged to the error log and its stack trace is printed.
     */
    void save() {
        try {
            FileOutputStream propertyFile = new FileOutputStream(fileName);
            PrintStream ps = new PrintStream(propertyFile);
            if (getHttpProxyHost() != null) {
                ps.println(HTTP_PROXY_HOST + "=" + getHttpProxyHost());
                ps.println(HTTP_PROXY_PORT + "=" + getHttpProxyPort());
            }
            if (getFtpProxyHost() != null) {
                ps.println(FTP_PROXY_HOST + "=" + getFtpProxyHost());
                ps.println(FTP_PROXY_PORT + "=" + getFtpProxyPort());
            }
            if (!localHosts.isEmpty()) {
                ps.print(LOCAL_HOSTS + "=");
                writeEnumeration(localHosts, ps);
            }
            if (!hosts.isEmpty()) {
                ps.print(INSIDER_LIST + "=");
                writeEnumeration(hosts, ps);
            }
            if (diskCachePath != null) {
                ps.println(PROXY_CACHE_PATH + "=" + diskCachePath);
                ps.println(PROXY_CACHE_SIZE + "=" + diskCacheSize);
            }
            if (httpProxyServlets != null) {
                ps.println(HTTP_PROXY_SERVLETS + "=" + httpProxyServlets);
            }
            if (ftpProxyServlets != null) {
                ps.println(FTP_PROXY_SERVLETS + "=" + ftpProxyServlets);
            }

            // These five entries are written every time, even when they still hold their defaults.
            ps.println(RAM_CACHE_ENTRY_SIZE + "=" + ramCacheEntrySize);
            ps.println(PROXY_CACHE_ON + "=" + diskCacheOn);
            ps.println(PROXY_KEEP_ALIVE + "=" + proxyKeepAlive);
            ps.println(PROXY_LOG_NAME + "=" + proxyLog);
            ps.println(PROXY_LOG_LEVEL + "=" + proxyLogLevel);
            ps.close();
        } catch (IOException e) {
            errorLog.write("IOException while saving " + fileName);
            e.printStackTrace();
        }
    }

    String getHttpProxyHost() {
        return HttpProxyHost;
    }

    String getHttpProxyPort() {
        return HttpProxyPort;
    }

    String getFtpProxyHost() {
        return FtpProxyHost;
    }

    String getFtpProxyPort() {
        return FtpProxyPort;
    }

    boolean getProxyKeepAlive() {
        return proxyKeepAlive;
    }

    /**
     * Resolves the log name against the service root. For example, the default "logs/proxy_log"
     * with a root of "/srv/ws" on Unix gives "/srv/ws/logs/proxy_log".
     */
    String getProxyLog() {
        return serviceFile(proxyLog);
    }

    int getProxyLogLevel() {
        return proxyLogLevel;
    }

    void setProxyLogLevel(String level) {
        // A non-numeric value throws NumberFormatException. When called from load(), that
        // exception ends the loop, and any remaining keys are not applied.
        proxyLogLevel = Integer.parseInt(level);
    }


    void setProxyLog(String s) {
        proxyLog = s;
        // Tells ProxyServlet through a static call so it can pick up the new log name.
        ProxyServlet.setProxyLog();
    }

    void setProxyKeepAlive(String value) {
        // Any value other than a case-insensitive "true" turns keep-alive off. The raw string is
        // still stored in the system property, and resetProperties makes HttpClient reread it.
        proxyKeepAlive = value.equalsIgnoreCase("true");
        System.getProperties().put("http.keepAlive", value);
        HttpClient.resetProperties();
    }

    void setHttpProxyHost(String host) {
        HttpProxyHost = host;
        // ProxyServlet.setProxy is a static call, made here and in setHttpProxyPort so it can pick
        // up the changed host or port.
        ProxyServlet.setProxy();
    }

    void setHttpProxyPort(String port) {
        HttpProxyPort = port;
        ProxyServlet.setProxy();
    }

    void setFtpProxyHost(String host) {
        FtpProxyHost = host;
    }

    void setFtpProxyPort(String port) {
        FtpProxyPort = port;
    }

    void setDiskCachePath(String path) {
        diskCachePath = path;
        // The disk cache is rebuilt only when caching is already enabled and the servlet can be
        // found. Properties enumerate in no fixed order, so during load() the enable key may
        // arrive after this one, and then no rebuild happens here. setDiskCacheOn never builds the
        // cache itself.
        if (diskCacheOn && getProxyServlet() != null) {
            getProxyServlet().createDiskCache();
        }
    }

    void setHttpProxyServlets(String path) {
        httpProxyServlets = path;
    }

    String getHttpProxyServlets() {
        return httpProxyServlets;
    }

    void setFtpProxyServlets(String path) {
        ftpProxyServlets = path;
    }

    String getFtpProxyServlets() {
        return ftpProxyServlets;
    }

    void setDiskCacheSize(String value) {
        // Parses with Integer.parseInt, so a non-numeric value throws before the cache is touched.
        diskCacheSize = Integer.parseInt(value);
        if (diskCacheOn && getProxyServlet() != null) {
            getProxyServlet().createDiskCache();
        }
    }

    void setDiskCacheOn(String value) {
        // The match is case-sensitive, unlike keep-alive: "TRUE" leaves the disk cache disabled.
        if (value.equals("true")) {
            diskCacheOn = true;
        } else {
            diskCacheOn = false;
        }
    }

    void setRamCacheEntrySize(String value) {
        ramCacheEntrySize = Integer.parseInt(value);
    }

    int getRamCacheEntrySize() {
        return ramCacheEntrySize;
    }

    String getDiskCachePath() {
        return diskCachePath;
    }

    int getDiskCacheSize() {
        return diskCacheSize;
    }

    boolean getDiskCacheOn() {
        return diskCacheOn;
    }

    private ProxyServlet getProxyServlet() {
        // Looks up the servlet named "proxy" once and caches it after the first non-null result.
        // The guard checks params' servlet manager, while the lookup goes through the service's.
        // If the servlet registered as "proxy" is not a ProxyServlet, the cast throws.
        if (proxyServlet == null && params.getServletManager() != null) {
            proxyServlet = (ProxyServlet) (service.getServletManager().getServlet("proxy"));
        }
        return proxyServlet;
    }

    private String serviceFile(String path) {
        // Converts '/' to the platform separator, then prefixes the service root. For example, on
        // Windows with root "C:\ws", "logs/proxy_log" becomes "C:\ws\logs\proxy_log". A path that
        // starts with a separator gets the root prepended directly, so "/tmp/x" still lands under
        // the root.
        String s = path.replace('/', File.separatorChar);
        String replaceName = service.getParameters().getServiceRoot();
        if (s.startsWith(File.separator))
            return replaceName + s;
        return replaceName + File.separator + s;
    }

    /**
     * A duplicate returns false without touching the pool. The pool is updated before the list, so
     * a pattern the pool rejects with an exception never enters the list, and the two stay in
     * step.
     */
    private boolean add(String host, Vector list,
                        RegexpPool re) {
        if (list.contains(host)) {
            return false;
        }
        try {
            re.add(host, host);
            list.addElement(host);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the host from the pool only when the list held it, which keeps the list and pool
     * consistent.
     */
    private boolean delete(String host, Vector list,
                           RegexpPool re) {
        if (list.contains(host)) {
            list.removeElement(host);
            re.delete(host);
            return true;
        } else
            return false;
    }

    /**
     * Prints the elements as "a,b,c" followed by a newline. An empty vector would print only the
     * newline, but save() checks isEmpty first.
     */
    private void writeEnumeration(Vector hosts, PrintStream ps) {
        Enumeration elements = hosts.elements();
        boolean first = true;

        while (elements.hasMoreElements()) {
            if (!first)
                ps.print(",");
            else
                first = false;
            ps.print((String) elements.nextElement());
        }
        ps.println();
    }

    /**
     * Keys it does not recognise are ignored. List keys add to the existing lists rather than
     * replacing them, and add() skips hosts that are already present. Keys are applied in whatever
     * order the properties enumerate.
     */
    public void load(ExProperties props) {
        Enumeration names = props.propertyNames();
        String name, value;

        while (names.hasMoreElements()) {
            name = (String) names.nextElement();
            value = props.getProperty(name);

            if (name.equals(INSIDER_LIST)) {
                parseCommaList(value, hosts, re);
            } else if (name.equals(HTTP_PROXY_SERVLETS)) {
                setHttpProxyServlets(value);
            } else if (name.equals(FTP_PROXY_SERVLETS)) {
                setFtpProxyServlets(value);
            } else if (name.equals(LOCAL_HOSTS)) {
                parseCommaList(value, localHosts, reLocal);
            } else if (name.equals(HTTP_PROXY_HOST)) {
                setHttpProxyHost(value);
            } else if (name.equals(HTTP_PROXY_PORT)) {
                setHttpProxyPort(value);
            } else if (name.equals(FTP_PROXY_HOST)) {
                setFtpProxyHost(value);
            } else if (name.equals(FTP_PROXY_PORT)) {
                setFtpProxyPort(value);
            } else if (name.equals(PROXY_CACHE_PATH)) {
                setDiskCachePath(value);
            } else if (name.equals(PROXY_CACHE_SIZE)) {
                setDiskCacheSize(value);
            } else if (name.equals(RAM_CACHE_ENTRY_SIZE)) {
                setRamCacheEntrySize(value);
            } else if (name.equals(PROXY_CACHE_ON)) {
                setDiskCacheOn(value);
            } else if (name.equals(PROXY_KEEP_ALIVE)) {
                setProxyKeepAlive(value);
            } else if (name.equals(PROXY_LOG_NAME)) {
                setProxyLog(value);
            } else if (name.equals(PROXY_LOG_LEVEL)) {
                setProxyLogLevel(value);
            }
        }
    }

    /**
     * Reads fileName as properties and applies them. Any IOException terminates the JVM through
     * exit().
     */
    private void load() {
        try {
            FileInputStream f = new FileInputStream(fileName);
            DataInputStream d = new DataInputStream(f);
            ExProperties props = new ExProperties();
            props.load(f);
            load(props);
        } catch (IOException e) {
            e.printStackTrace();
            exit("IOException while reading " + fileName);
        }
    }

    private void parseCommaList(String str, Vector hosts,
                                RegexpPool re) {
        // StringTokenizer skips empty tokens, so "a,,b" yields "a" and "b". It does not trim
        // whitespace, so "a, b" yields " b" with its leading space.
        StringTokenizer st = new StringTokenizer(str, ",");

        while (st.hasMoreTokens()) {
            add(st.nextToken(), hosts, re);
        }
    }

    /**
     * Logs the message, echoes it to standard output, then ends the process with status 1.
     */
    private void exit(String msg) {
        errorLog.write(msg);
        System.out.println(msg);
        System.exit(1);
    }
}
