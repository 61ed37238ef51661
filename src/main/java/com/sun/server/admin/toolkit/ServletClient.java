package com.sun.server.admin.toolkit;

import com.sun.server.admin.toolkit.security.MD5Digest;
import com.sun.server.util.Tracer;
import com.sun.server.util.awt.AwtUtil;
import com.sun.server.util.awt.StatusDialog;

import java.applet.Applet;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/** Low-level servlet interface */
public class ServletClient implements Runnable {
    /** The target URL of the servlet */
    private URL servlet;
    /** The applet used for status display, may be null */
    private Applet applet;

    /**
     * Construct a ServletClient that will communicate with a given URL.
     * @param servlet the URL of the servlet's location
     * @param applet the applet used for status display
     */
    public ServletClient(URL servlet, Applet applet) {
        this.servlet = servlet;
        this.applet = applet;
    }

    /**
     * Return the URL of the servlet.
     * @return the URL of the servlet
     */
    public URL getURL() {
        return(servlet);
    }

    /**
     * Send command to servlet.
     * @param service the service to reference
     * @param servletClass the target class name
     * @param servletMethod the method to be invoked in the target class
     * @param args function arguments
     * @param retry whether to offer a retry dialog when the server is down
     * @return a response object from the servlet
     */
    public synchronized AdminResponse sendMessage(String service,
                                                  String servletClass,
                                                  String servletMethod,
                                                  Properties args,
                                                  boolean retry) throws AdminException {
        boolean failed = false;
        boolean serverDown = false;
        StringBuffer buffer;
        String errMsg = "";
        PrintStream out;

        URL url;
        AdminResponse response = null;
        URLConnection connection;

        // show a working status from a separate thread

        if (applet != null) {
            // The status text is set from another thread. Because this method is synchronized,
            // only one request at a time can be in flight per client.
            new Thread(this).start();
        }

        // if there are no args, create the Properties object
        // here so that we don't have to check for null everywhere

        if (args == null) {
            // A null args becomes an empty Properties so the later put and the encoding need no
            // null checks. Caller-supplied args are modified in place by the "service" put.
            args = new Properties();
        }

        // the service is passed to the servlet as one of
        // the request properties, so that we don't have
        // to create a special Properties object with a
        // single property just to name the service

        if (service == null) {
           // The service is always sent, as an empty string when none was given.
           service = "";
        }
        args.put("service", service);

        // tell the servlet what to run
        try {

            // HTTP_METHOD is a constant "POST", so only the POST branch runs; the GET branch is
            // kept in step with it but is never reached as things stand.
            if (HTTP_METHOD.equals(HTTP_GET)) {

                // GET: encode all the properties into a query string;
                // use openStream to immediately connect and get the
                // response stream

                url = new URL(servlet + "?" + toEncodedString(servletClass,
                                                              servletMethod,
                                                              args));
                if (tracer.isTracing()) {
                    debug("GET " + servlet.getPort() + ": " +
                          servletClass + ", " + servletMethod + ", " +
                          args);
                }

                response = new AdminResponse(url.openStream());

            } else if (HTTP_METHOD.equals(HTTP_POST)) {

                // POST: create a connection and send all of our
                // properties form-urlencoded in the request body

                url = servlet;
                connection = url.openConnection();

                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // tell the servlet which kind of stream we will send

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


                // send the servlet invocation information:
                // servlet class, method, input parameters

                if (tracer.isTracing()) {
                    debug("POST " + servlet.getPort() + ": " +
                          getCommandString(servletClass, servletMethod, args));
                }

                out = new PrintStream(connection.getOutputStream());

                out.print(toEncodedString(servletClass,
                                          servletMethod,
                                          args));
                out.flush();
                out.close();

                // wait for the response

                InputStream is = connection.getInputStream();

                response = new AdminResponse(is);

            }

        } catch (FileNotFoundException ex) {

            failed = true;

            debug("Cannot connect (1): " + ex);

            // could be a server down problem

            serverDown = true;

        } catch (IOException ex) {

            debug("IO exception: " + ex.getMessage());

            failed = true;

            String msg = ex.getMessage();

            // response is still null whenever the exception comes from opening or reading the
            // stream, so this prefix only applies if AdminResponse was built before the failure.
            if (response != null) {
                errMsg = response.getStatusMsg() + " ";
            }

            if (msg != null) {
                errMsg += msg;
            }

            // one by one, check for different failure symptoms, and use
            // those we know to indicate a server down problem

            if (msg == null ||

                msg.equals("<null>") ||

                msg.startsWith(servlet.getHost() + ":" +
                               servlet.getPort() + "//")) {

                // it's a server down problem

                debug("Cannot connect (2): " + ex);
                serverDown = true;
            }
        }

        if (response == null) {

            failed = true;

        } else if (response.success == false) {

            failed = true;
            String msg = response.getStatusMsg();

            if (msg == null) {

                errMsg = "Internal problem: Command failed but provided no problem description.";

            } else if ((msg.indexOf("Invalid nonce") != -1 || msg.indexOf("You did not log in") != -1)
                       && nonceRetry == false) {

                // An invalid nonce or missing login is not reported as a failure; it leads to a
                // nonce refresh and one resend below.
                failed = false;

                // must generate a new nonce and try again

                nonceRetry = true;
                try {
                try {

                    // getNonce itself calls sendMessage for "acl"/"getAuthScheme". This is
                    // reentrant on the same monitor, so the synchronized lock is already held. It
                    // stores the result in cachedNonce so the retried request carries a new
                    // Authorization value.
                    getNonce(retry);

                } catch (AdminException ex) {

                  failed = true;
                  debug("Cannot connect (3) " + ex);
                  serverDown = true;

                } catch (IOException ex) {

                    failed = true;
                    errMsg = ex.getMessage();
                    debug("Cannot connect (4) " + ex);
                    serverDown = true;
                }
                if (failed == false) {
                    // Retrying after a fresh nonce recurses with the same args; the "service"
                    // entry is simply overwritten. Only one resend is made; if the server
                    // rejects the new nonce as well, that is reported as a failure.
                    return(sendMessage(service,
                                       servletClass,
                                       servletMethod,
                                       args,
                                       retry));
                }
                } finally {
                    nonceRetry = false;
                }

            } else if (msg.indexOf("Stale nonce") != -1) {
                // A stale nonce ends the session: the applet is told to log out instead of
                // refreshing the nonce automatically.
                errMsg = "Your session has timed out. Please log back in to continue work.";

                if (applet != null) {
                    AwtUtil.setBusy(false, applet); // leave wait mode
                }

                if (topApplet != null) {
                    topApplet.logout();
                }
            } else {
                errMsg = msg;
            }
        }

        if (failed == true) {

            String msg = errMsg;

            if (msg != null) {
                msg = msg.toLowerCase();
            }

            // first check if this is a server down problem

            if (msg == null ||

                msg.indexOf("connection refused") != -1 ||
                msg.indexOf("connection was refused") != -1 ||
                msg.indexOf("connection reset by peer") != -1 ||
                msg.indexOf("network error") != -1 ||
                msg.indexOf("broken pipe") != -1 ||
                msg.equals("unexpected eof") ||
                msg.indexOf("stream closed") != -1 ||
                msg.equals(AdminResponse.NO_VERSION_MESSAGE)) {

                // it's a server down problem; note that the server
                // might be running but unable to accept commands,
                // in which case we also claim that is a server
                // down problem

                debug("Cannot connect (5): " + errMsg);

                serverDown = true;
            }

            // fake an unsuccessful response to relay the message

            String version = AdminResponse.getWireVersion();

            if (version == null) {
                version = "Version: unknown";
            }

            // The synthetic response follows the layout AdminResponse parses: a version line, a
            // nonce line, a status line ("failure"), then the message text. This lets callers read
            // the failure like any server reply.
            StringBufferInputStream sb = new StringBufferInputStream(version + "\nnonce\nfailure\n" +
                                                                     errMsg);

            try {

                response = new AdminResponse(sb);

            } catch (IOException ex) {
                // never mind ...
            }

            // relay our analysis of the problem
            // to the main servlet applet

            if (serverDown == true) {
                if (topApplet != null && retry == true) {
                    debug("Show retry dialog");

                    topApplet.serverDown(this);
                }

                if (applet != null) {
                    AwtUtil.setBusy(false, applet); // leave wait mode
                }

                // ServerDownException is thrown only after the wait cursor is cleared, so callers
                // do not need to reset it. Other failures return the synthetic response instead of
                // throwing.
                throw(new ServerDownException(errMsg));
            }
        }

        if (applet != null) {
            // Three spaces rather than an empty string overwrite the "Working..." text set by run.
            applet.showStatus("   ");
        }

        return(response);
    }

    public static String getCommandString(String servletClass,
                                          String servletMethod,
                                          Properties args) {

        String command = servletClass;

        if (servletMethod != null && servletMethod.length() > 0) {
            command += ("." + servletMethod);
        }


        return(getCommandString(command, args));
    }

    public static String getCommandString(String command, Properties args) {

        StringBuffer output = new StringBuffer(command);

        //  add the command's properties

        output.append("(");

        Enumeration keys = args.keys();
        String delim = "";

        while (keys.hasMoreElements()) {

            String key = (String)keys.nextElement();
            String value = args.getProperty(key);

            if (value != null && value.length() > 0) {

               output.append(delim);
               output.append(key);
               output.append("=");
               output.append(value);
            }

            // delim is set even when the entry was skipped for an empty value, so the first
            // printed entry may be preceded by ", " if an earlier key had no value.
            delim = ", ";
        }

        output.append(")");

        return(output.toString());
    }

    public AdminResponse sendMessage(String service, String servletClass, String servletMethod,
                                     Properties args) throws AdminException {
        return(sendMessage(service, servletClass, servletMethod, args, true));
    }

    public AdminResponse getProperties(String service, Properties props) throws AdminException {
        StringBuffer names = new StringBuffer();
        Enumeration propNames = props.propertyNames();
        String delim = "";

        while (propNames.hasMoreElements()) {
            String name = (String)propNames.nextElement();

            names.append(delim);
            names.append(name);

            // The property names are space-separated, so a name containing a space cannot be
            // requested this way.
            delim = " ";
        }

        Properties args = new Properties();

        args.put("properties", names.toString());

        return (sendMessage(service, "properties", "get", args));
    }

    public AdminResponse getProperties(String service, String propNames) throws AdminException {
        Properties args = new Properties();

        args.put("properties", propNames);

        return (sendMessage(service, "properties", "get", args));
    }

    public AdminResponse getGroupProperties(String service, String group) throws AdminException {
        Properties args = new Properties();

        args.put("group", group);

        return (sendMessage(service, "properties", "get", args));
    }

    public AdminResponse changeProperties(String service, Properties props) throws AdminException {
        Properties args = new Properties();

        args.put("properties", propsToString(props));

        return (sendMessage(service, "properties", "set", args));
    }

    public AdminResponse changeGroupProperties(String service, String group,
                                               Properties add,
                                               Properties change,
                                               Properties delete) throws AdminException {
        Properties args = new Properties();

        args.put("group", group);

        if (add != null) {
            args.put("addProperties", propsToString(add));
        }

        if (change != null) {
            args.put("changeProperties", propsToString(change));
        }

        if (delete != null) {
            args.put("deleteProperties", propsToString(delete));
        }

        return (sendMessage(service, "properties", "set", args));
    }

    /** Applet thread callback to show a working status */
    public void run() {
        applet.showStatus("Working...");
    }

    public synchronized String getNonce(boolean retry) throws IOException {
        String nonce = null;

        try {
            AdminResponse resp = sendMessage("", "acl", "getAuthScheme", null, retry);

            // The nonce is the response body converted with an empty default; a null here is
            // turned into an IOException below.
            if (resp.success) {
                nonce = resp.toString("");
            } else {
                String detail = resp.getStatusMsg();

                // "ACLs disabled at server" is the one failure that means no authentication is
                // needed; in that case null is returned and cachedNonce is left unchanged.
                if (detail.equals("ACLs disabled at server") == false) {
                    throw(new IOException(detail));
                }

                // no access control at the server, so there is no nonce
                return(null);
            }

        } catch (ServerDownException ex) {
            // pass on the server down information

            throw(ex);

        } catch (AdminException ex) {
            throw(new IOException("Cannot communicate with the server"));

        } catch (IOException ex) {
            throw(new IOException("Cannot communicate with the server: " +
                                   ex.getMessage()));

        } finally {
            if (applet != null) {
                applet.showStatus("");
            }
        }

        if (nonce == null) {
            throw(new IOException("Cannot communicate with the server"));
        }

        cachedNonce = nonce;

        return(nonce);
    }

    public static void setAuthorization(String usr, String pwd) {
       username = usr;
       password = pwd;
    }

    public static String getUsername() {
        return(username);
    }

    public static String getPassword() {
        return(password);
    }

    public static ServletClient getServlet(Applet applet, String servlet, int port) {
        URL server = applet.getDocumentBase();
        String host = server.getHost();
        String proto = server.getProtocol();


        try {
          ServletClient servletClient;
          URL servletURL = new URL(proto, host, port, servlet);

          // Clients are cached per full URL (protocol, host, port and path), so every caller for
          // the same servlet shares one instance and its nonce. The first applet passed in is the
          // one kept for status display.
          servletClient = (ServletClient)cachedClients.get(servletURL);

          if (servletClient == null) {
            servletClient  = new ServletClient(servletURL, applet);
            cachedClients.put(servletURL, servletClient);
          }

          return(servletClient);
        } catch (MalformedURLException e) {
          String msg = "Cannot connect to servlet " + servlet +
                       " on " + host + ":" + port + ".";

          new StatusDialog(AwtUtil.findFrame(applet),
                           "Internal Problem",
                           msg).show();
          // After the dialog is shown, callers get null and must check for it.
          return(null);
        }
    }

    public static ServletClient getAdminServlet(Applet applet, int port) {
      return(getServlet(applet, "/servlet/admin", port));
    }

    public static ServletClient getAdminServlet(Applet applet) {
      // The admin servlet is reached on the same port the applet page was loaded from.
      return(getAdminServlet(applet, applet.getDocumentBase().getPort()));
    }

    public static void setTopApplet(ServletApplet top) {
        topApplet = top;
    }

/* ------------------------------ private ------------------------------ */

    private static final String HTTP_POST = "POST";
    private static final String HTTP_GET = "GET";
    private static final String HTTP_METHOD = "POST";
    private String authHeader;

    private static final String REALM = "adminRealm";
    private static final String MUST_RESTART = "The Java Server is not running. You must start the Java Server process.";
    private String cachedNonce;
    private boolean nonceRetry;
    private static String username;
    private static String password;
    private static ServletApplet topApplet;

    private String propsToString(Properties props) {
        StringBuffer str = new StringBuffer();
        Enumeration propNames = props.propertyNames();
        String delim = "";

        while (propNames.hasMoreElements()) {
            String name = (String)propNames.nextElement();

            str.append(delim);
            str.append(name);
            str.append("=");
            str.append(props.getProperty(name));

            // The entries are joined with newlines, for example a=1 and b=2 give "a=1\nb=2". A
            // value containing a newline would split into extra lines.
            delim = "\n";
        }

        return (str.toString());
    }

    private String toEncodedString(String servletClass,
                                   String servletMethod,
                                   Properties args) {
        StringBuffer buffer = new StringBuffer(100);

        buffer.append("class=");
        buffer.append(URLEncoder.encode(servletClass));
        buffer.append("&method=");
        buffer.append(URLEncoder.encode(servletMethod));

        if (cachedNonce != null) {
            // The digest is rebuilt on every request from the current cachedNonce, so a nonce
            // refresh takes effect on the next call without other state.
            authHeader = createAuthHeader();

            buffer.append("&Authorization=");
            buffer.append(URLEncoder.encode(authHeader));
        }

        if (args != null) {

            Enumeration keys = args.propertyNames();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Each key and value is URL-encoded separately; a key whose property value is null
                // would make getProperty return null here.
                buffer.append("&" + URLEncoder.encode(key) + "="
                              + URLEncoder.encode(args.getProperty(key)));
            }
        }

        return(buffer.toString());
    }

    private String createAuthHeader() {
        MD5Digest digester = new MD5Digest();

        String responseDigest =
            MD5Digest.computeDigest(getUsername(), getPassword(),
                                    REALM, HTTP_METHOD,
                                    "/servlet/admin", cachedNonce);

        // The digest inputs here (method, uri and realm) must match the ones passed to
        // computeDigest just above. Otherwise the server's check of the response will not match.
        authHeader = "Digest" + " " +

                     "username=" + "\"" + getUsername() + "\", " +
                     "response=" + "\"" + responseDigest + "\", " +
                     "nonce=" + "\"" + cachedNonce + "\", " +
                     "realm=" + "\""+ REALM + "\"" +
                     ", uri=" + "\"" + "/servlet/admin" + "\"";

        // The header is URL-encoded here, and toEncodedString encodes it again. The query value
        // therefore carries the header encoded twice.
        authHeader = URLEncoder.encode(authHeader);

        return(authHeader);
    }

    private static Hashtable cachedClients = new Hashtable();

    private static Tracer tracer = new Tracer("ServletClient");

    private static void debug(String msg) {
        tracer.trace(msg);
    }
}
