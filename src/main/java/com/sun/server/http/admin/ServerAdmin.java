package com.sun.server.http.admin;

import com.sun.server.PropertyConfig;
import com.sun.server.ServerParameters;
import com.sun.server.ServerProcess;
import com.sun.server.ServiceManager;
import com.sun.server.admin.toolkit.AdminException;
import com.sun.server.admin.toolkit.AdminResponse;
import com.sun.server.admin.toolkit.ServletClient;
import com.sun.server.http.AdminServlet;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.sharedpassword.SharedPasswordRealm;
import com.sun.server.realm.sharedpassword.SharedPasswordUser;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.StateConstants;
import com.sun.server.util.TracerManager;
import com.sun.server.util.TypeUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/**
 * This class administers Java server engines.
 * <p>
 * In particular, it informs you of the current state of servers,
 * starts and stops servers, and enables and disables tracing.
 */

public class ServerAdmin {
    private static final String AUTOSTART_PROP = "server.autostart";
    private static final String SERVER_ADMIN_PROP = "server.administer";
    private static final String SERVICE_ADMIN_PROP = "server.service.administer";

    private static final int PROCESS_WAIT_SECONDS = 45;

    private StringBuffer autoStartBuffer =  new StringBuffer();
    boolean stoppingChildren = false;

/**
 * List all configured servers.
 */
public void
list (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    ExProperties names = getServerNames ();
    if (names == null) {
        servlet.fail (out,
                      "No servers found in " + ServerParameters.getServerDirName ());
        return;
    }
    servlet.succeed (out);
    Enumeration keys = names.keys ();
    while (keys.hasMoreElements ()) {
        out.println ((String) keys.nextElement ());
    }
}

/**
 * List the state of all configured servers.
 * A server may be either stopped, starting, running, or shutting down.
 */
public void
listStates (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    servlet.succeed (out);
    ServerParameters parameters = ServerProcess.getParameters ();
    Vector v = getAdministeredServers (servlet, out);
    if (v == null)
        return;
    for (int i = 0; i < v.size (); i++) {
        String server = (String) v.elementAt (i);
        out.println ("server." + server + ".state=" +
                     getServerState (server, parameters));
    }
}


/**
 * List everything we know about configured servers.
 */
public void
listAll (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    servlet.succeed (out);
    Vector v = getAdministeredServers (servlet, out);
    if (v == null)
        return;
    StringBuffer servers = new StringBuffer ("servers=");
    ServerParameters thisServer = ServerProcess.getParameters ();
    ServerParameters sp = null;
    for (int i = 0; i < v.size (); i++) {
        String name = (String) v.elementAt (i);
        servers.append (name).append (" ");
        String prefix = "server." + name + ".";

        String state = getServerState (name, thisServer);
        out.println (prefix + "state=" + state);

        boolean thisServerStarted = false;
        // Services of other servers stay unknown. Only services of this process
        // can be asked from ServiceManager.
        int svcState = StateConstants.STATE_UNKNOWN;
        if (name.equals (thisServer.getServerName ())) {
            sp = thisServer;
            thisServerStarted = true;
        } else {
            sp =  new ServerParameters (name);
        }
        out.println (prefix + "description=" + sp.getDescription ());

        String names[] = sp.getServiceNames ();
        ExProperties ep = new ExProperties ();
        for (int j = 0; j < names.length; j++)
            ep.put (names[j], "");
        // Services are listed only when server.service.administer is set. Its space-separated
        // names are filtered against the configured services.
        String prop = sp.getProperty (SERVICE_ADMIN_PROP);
        if (prop != null) {
            Vector vs = checkItemsToShow (ep, TypeUtil.stringToArray (prop, " "));
            StringBuffer svs = new StringBuffer (prefix + "services=");
            for (int j = 0; j < vs.size (); j++) {
                String svc = (String) vs.elementAt (j);
                svs.append (svc).append (" ");
                String sprefix = prefix + "service." + svc + ".";
                File f = new File (sp.getConfigDir () + File.separatorChar + svc);
                PropertyConfig pc = new PropertyConfig (f);
                out.println (sprefix + "description=" +
                             pc.getProperty ("service.description"));
                out.println (sprefix + "vendor=" +
                             pc.getProperty ("service.vendor"));
                out.println (sprefix + "version=" +
                             pc.getProperty ("service.version"));
                out.println (sprefix + "endpoint.main.interface=" +
                             pc.getProperty ("endpoint.main.interface"));
                out.println (sprefix + "endpoint.main.port=" +
                             pc.getProperty ("endpoint.main.port"));
                if (thisServerStarted)
                    svcState = ServiceManager.getState (svc);
                out.println (sprefix + "state=" +
                             StateConstants.getStateName (svcState));
            }
            out.println (svs.toString ());
        } else {
            servlet.logError ("Server " + name + " has no " +
                              SERVICE_ADMIN_PROP + " property defined.");
        }
    }
    out.println (servers.toString ());
}

public void
listAdminPorts (AdminServlet servlet, ServletOutputStream out,
          ExProperties params)
    throws IOException
{
    servlet.succeed (out);
    ServerParameters thisServer = ServerProcess.getParameters ();
    String thisServerName = thisServer.getServerName ();
    ExProperties names = getServerNames ();
    StringBuffer servers = new StringBuffer ("servers=");
    Enumeration keys = names.keys ();
    while (keys.hasMoreElements ()) {
        String server = (String) keys.nextElement ();
        // This server is skipped. A server without an adminservice file still gets its
        // description, but no port or interface lines.
        if (server.equals (thisServerName))
            continue;
        servers.append (server).append (" ");
        String prefix = "server." + server + ".";
        ServerParameters sp =  new ServerParameters (server);
        out.println (prefix + "description=" + sp.getDescription ());
        String sNames[] = sp.getServiceNames ();
        ExProperties ep = new ExProperties ();
        for (int i = 0; i < sNames.length; i++) {
            if (sNames[i].equals ("adminservice")) {
                File f = new File (sp.getConfigDir () + File.separatorChar + sNames[i]);
                PropertyConfig pc = new PropertyConfig (f);
                out.println (prefix + "port=" +
                             pc.getProperty ("endpoint.main.port"));
                out.println (prefix + "interface=" +
                             pc.getProperty ("endpoint.main.interface"));
                break;
            }
        }
    }
    out.println (servers.toString ());
}

/**
 * Update the state of a server.
 * This does not actually change the real state of the servers, only
 * the state that the administration program keeps.  It allows,
 * for instance, a Windows NT service to stop and start servers
 * without the admin server trying to restart them when they die.
 * When started again, the state of the server does become STARTING,
 * but the service can then note that state and change it to RUNNING.
 */
public void
updateState (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    String name = params.getProperty ("server");
    String stateName = params.getProperty ("state");
    if (name == null  ||  stateName == null) {
        servlet.fail (out,
                      "Internal problem: Missing server or state name for server.updateState method");
        return;
    }
    int state = StateConstants.getState (stateName);
    // State names that map to the unknown state are refused, so no server can be set to it.
    if (state == StateConstants.STATE_UNKNOWN) {
        servlet.fail (out,
                      "Internal problem: Cannot set server state to UNKNOWN");
        return;
    }
    ServerState.setState (name, state);
    servlet.succeed (out);
}

/**
 * Start a server.
 */
public void
start (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    String name = params.getProperty ("server");
    if (name == null) {
        servlet.fail (out, "Internal problem: Missing server name for server.start method");
        return;
    }
    int state = ServerState.getState (name);
    // Starting a server that is already running succeeds without launching anything.
    if (state == StateConstants.STATE_RUNNING) {
        servlet.succeed (out);
        return;
    }
    startServer (servlet, name);
    if (ServerState.getState (name) == StateConstants.STATE_STARTING) {
        servlet.fail (out, "Cannot start server " + name);
        return;
    }
    servlet.succeed (out);
}

/**
 * Restart the server.  Restart all servers if the admin server is restarted.
 */
public void
restart (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    // The admin server stops or restarts every child from a separate thread, so the reply can be
    // written first.
    if (servlet.isAdminServer ()) {
        restartAdminServer (servlet);
        servlet.succeed (out);
        return;
    }
    changeState (servlet, out, ChangeState.RESTART_SERVER);
}

/**
 * Stop the server.  Stop all servers if the admin server is stopped.
 */
public void
stop (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    if (servlet.isAdminServer ()) {
        stopAdminServer (servlet);
        servlet.succeed (out);
        return;
    }
    changeState (servlet, out, ChangeState.STOP_SERVER);
}

/**
 * Return the value of a server property.
 */
public void
get (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    String name = params.getProperty ("server");
    String pName = params.getProperty ("property");
    if (name == null  ||  pName == null) {
        servlet.fail (out, "Internal problem: Missing server or property name for server.get method");
        return;
    }
    ServerParameters sp = ServerProcess.getParameters ();
    String value = sp.getProperty (pName);
    // An unset property is returned as an empty value rather than being omitted.
    if (value == null)
        value = "";
    ExProperties ep = new ExProperties ();
    ep.put (pName, value);
    servlet.succeed (out);
    ep.save (out, null);
}

/**
 * List the values of all tracers for the server.
 */
public void
showTracing (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    servlet.succeed (out);
    Enumeration tracers = TracerManager.listTracers ();
    while (tracers.hasMoreElements ()) {
        String tracer = (String) tracers.nextElement ();
        boolean val = TracerManager.isTracing (tracer);
        out.println (tracer + "=" + val);
    }
}

/**
 * Set trace messages to be produced.
 */
public void
traceOn (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    String msgTypes = params.getProperty ("trace");
    if (msgTypes == null) {
        servlet.fail (out,
                      "Internal problem: Missing trace settings for server.enableTrace method");
        return;
    }
    servlet.succeed (out);
    updateTracing (msgTypes, true);
}

/**
 * Stop trace messages from being produced.
 */
public void
traceOff (AdminServlet servlet, ServletOutputStream out, ExProperties params)
    throws IOException
{
    String msgTypes = params.getProperty ("trace");
    if (msgTypes == null) {
        servlet.fail (out,
                      "Internal problem: Missing trace settings for server.disableTrace method");
        return;
    }
    servlet.succeed (out);
    updateTracing (msgTypes, false);
}

/**
 * Update tracing, replacing commas in the list with spaces.
 * Then, update the tracing parameter for the server.
 */
private void
updateTracing (String tracers, boolean on)
{
    // Commas become spaces, so "a,b" and "a b" are accepted alike. server.trace is then rewritten
    // with every tracer currently on, not just the ones named here.
    TracerManager.setTracing (tracers.replace (',', ' '), on);
    ServerParameters sp = ServerProcess.getParameters ();
    StringBuffer sb = new StringBuffer ();
    String sep = "";
    Enumeration tracerNames = TracerManager.listTracers ();
    while (tracerNames.hasMoreElements ()) {
        String tracer = (String) tracerNames.nextElement ();
        if (TracerManager.isTracing (tracer)) {
            sb.append (sep).append (tracer);
            sep = " ";
        }
    }
    sp.setProperty ("server.trace", sb.toString ());
}

void
stopAdminServer (AdminServlet servlet)
{
    Enumeration serverNames = ServerState.getServerNames ();
    while (serverNames.hasMoreElements ()) {
        String n = (String) serverNames.nextElement ();
        // All children are marked before the StopServers thread starts, so the new state is
        // already visible while they are shutting down.
        ServerState.setState (n, StateConstants.STATE_STOPPING);
    }
    (new Thread (new StopServers (this, servlet, null, StateConstants.STATE_STOPPING))).start ();
}

void
restartAdminServer (AdminServlet servlet)
{
    Enumeration serverNames = ServerState.getServerNames ();
    while (serverNames.hasMoreElements ()) {
        String n = (String) serverNames.nextElement ();
        ServerState.setState (n, StateConstants.STATE_RESTARTING);
    }
    (new Thread (new StopServers (this, servlet, null, StateConstants.STATE_RESTARTING))).start ();
}

void
startServer (AdminServlet servlet, String name)
{
    AdminServlet.debug ("ServerAdmin: Start server " + name);
    ServerState.put (name, null, StateConstants.STATE_STARTING);
    Vector vx = new Vector (10);
    vx.addElement (ServerParameters.getRootDir () + File.separatorChar +
                   "bin" + File.separatorChar + "jserv");
    // Each option with a value is added as a separate array element directly after its flag. The
    // order matters to the jserv command line.
    vx.addElement ("-norestart");
    vx.addElement ("-start_server");
    vx.addElement (name);
    // Pass java.home
    String p = System.getProperty ("java.home");
    if (p != null) {
        vx.addElement ("-javahome");
        vx.addElement (p);
    }
    // Pass server.os
    p = System.getProperty ("server.os");
    if (p != null) {
        vx.addElement ("-os");
        vx.addElement (p);
    }
    // Pass server.ntservice
    p = System.getProperty ("server.ntservice");
    if (p != null) {
        vx.addElement ("-ntservice");
    }
    // Pass server.threads
    p = System.getProperty ("server.threads");
    if (p != null) {
        vx.addElement ("-threads");
        vx.addElement (p);
    }
    // Pass server.architecture
    p = System.getProperty ("server.architecture");
    if (p != null) {
        vx.addElement ("-arch");
        vx.addElement (p);
    }
    // Pass server.verbose
    p = System.getProperty ("server.verbose");
    if (p != null) {
        vx.addElement ("-verbose");
    }
    // Pass jre
    p = System.getProperty ("jre");
    if (p != null) {
        vx.addElement ("-jre");
    }
    // Pass server.vmargs
    p = System.getProperty ("server.vmargs");
    if (p != null) {
        // Colon-separated VM arguments become space-separated, so "-Xms16m:-Xmx64m" becomes
        // "-Xms16m -Xmx64m". Outside Unix the value is quoted so it stays one argument on the
        // command line.
        p = p.replace (':', ' ');
        vx.addElement ("-vmargs");
        if (isUnix ())
            vx.addElement (p);
        else
            vx.addElement ("\"" + p + "\"");
    }
    // Pass server.system_props
    p = System.getProperty ("server.system_props");
    if (p != null) {
        p = p.replace (':', ' ');
        if (isUnix ())
            vx.addElement (p);
        else
            vx.addElement ("\"" + p.substring (1) + "\"");
    }
    p = System.getProperty ("server.passfile");
    if (p != null) {
        vx.addElement ("-passfile");
    }
    String args[] = new String[vx.size ()];
    vx.copyInto (args);
    if (AdminServlet.isDebugging ()) {
        for (int j = 0; j < args.length; j++) {
            AdminServlet.debug ("arg " + j + ": " + args[j]);
        }
    }
    try {
        Process child = Runtime.getRuntime ().exec (args);
        // The state and the child process are recorded only after exec succeeds. If exec throws, the
        // entry stays as put above set it.
        ServerState.setState (name, StateConstants.STATE_RUNNING);
        ServerState.setChild (name, child);
        ServerWatcher watcher = new ServerWatcher (servlet, name, child, this);
        (new Thread (watcher)).start ();
        // The passphrase goes to the child's standard input after the watcher thread is already
        // running.
        sendPassphrase (child, servlet);
        // If a started server is not in autostart, it should be!
        ServerParameters thisServer = ServerProcess.getParameters ();
        String autoStart = thisServer.getProperty (AUTOSTART_PROP);
        // A missing autostart property is not created. An existing one gains the name once, so "a
        // b" plus c gives "a b c", and an empty value gives "c".
        if (autoStart != null) {
            String names[] = TypeUtil.stringToArray (autoStart, " ");
            boolean found = false;
            for (int j = 0; j < names.length; j++) {
                if (names[j].equals (name)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (autoStart.length () > 0)
                    autoStart += " ";
                thisServer.setProperty (AUTOSTART_PROP, autoStart + name);
            }
        }
    } catch (IOException e) {
        AdminServlet.debug ("Cannot start server " + name + ": " + e.getMessage ());
        servlet.logError ("Cannot start server " + name + ": " + e.getMessage ());
    }
}

/**
 * Is this Unix or Windows 95/NT or MacOS?
 * This will determine how to quote arguments.
 * @return True if this is Unix, false if Windows or Mac OS.
 */
private boolean
isUnix ()
{
    String OS = System.getProperty ("os.name");
    // Only an os.name beginning with "Windows " (with the space) or exactly "macos" counts as
    // non-Unix. Anything else, including null-free unknown names, is treated as Unix.
    return !(OS.startsWith ("Windows ")  ||  OS.equals ("macos"));
}

/**
 * Get the state of a server.
 * If the server is this server, it must be running.
 */
private String
getServerState (String server, ServerParameters thisServer)
{
    // The server running this code is always reported as running without consulting ServerState.
    int state = StateConstants.STATE_UNKNOWN;
    if (server.equals (thisServer.getServerName ()))
        state = StateConstants.STATE_RUNNING;
    else
        state = ServerState.getState (server);
    return StateConstants.getStateName (state);
}

/**
 * Return the list of administered servers.
 * Print an error and return null if no servers were found.
 */
private Vector
getAdministeredServers (AdminServlet servlet, ServletOutputStream out)
{
    String items[] = TypeUtil.stringToArray (
                                ServerProcess.getParameters ().getProperty (
                                SERVER_ADMIN_PROP), " ");
    ExProperties names = getServerNames ();
    // An empty server directory is treated the same as a missing one here.
    if (names == null  ||  names.size () == 0) {
        servlet.fail (out,
                      "No servers found in " + ServerParameters.getServerDirName ());
        return null;
    }
    return checkItemsToShow (names, items);
}

/**
 * Return the list of items to show.
 * @param names List of all recognized items.
 * @param items List of items to show.  If this is null, use the
 *              whole list of recognized items ("names" list).
 */
private Vector
checkItemsToShow (ExProperties names, String items[])
{
    Vector v = null;
    // With null items, every name is returned in the key order of names. Otherwise the order of
    // items is kept, names not in the list are dropped, and duplicates are kept.
    if (items == null) {
        v = new Vector (names.size ());
        Enumeration keys = names.keys ();
        while (keys.hasMoreElements ()) {
            String name = (String) keys.nextElement ();
            v.addElement (name);
        }
    } else {
        v = new Vector (items.length);
        for (int i = 0; i < items.length; i++) {
            if (names.containsKey (items[i]))
                v.addElement (items[i]);
        }
    }
    return v;
}

/**
 * If the user is using the AuthenticationContext
 * passphrase hack, send the passphrase to the started jserv.
 * <p>
 * Use reflection so we do not need the API class when not using it.
 */
private void
sendPassphrase (Process child, AdminServlet servlet)
{
    try {
        Class con =
            Class.forName ("sun.security.AuthContext");
        // All calls go through reflection, so without the class the method returns quietly through
        // ClassNotFoundException.
        Method getDefault = con.getMethod ("getDefault", null);
        Object dc = getDefault.invoke (null, null);
        Method getPI = con.getMethod ("getPassphraseIndex", null);
        Object index = getPI.invoke (dc, null);
        Method get = con.getMethod ("get",
                        new Class[] {objectClass != null ? objectClass : (objectClass = classForName ("java.lang.Object"))});
        Object pp = get.invoke (dc, new Object[] { index });
        PrintWriter pout = new PrintWriter (child.getOutputStream ());
        pout.println (pp);
        pout.flush ();
    } catch (ClassNotFoundException e) {
        // Class not found: No API; No problem!
    } catch (NoSuchMethodException e) {
        AdminServlet.debug ("Send passphrase: " + e);
    } catch (InvocationTargetException e) {
        AdminServlet.debug ("Send passphrase: " + e);
    } catch (SecurityException e) {
        AdminServlet.debug ("Send passphrase: " + e);
    } catch (IllegalAccessException e) {
        AdminServlet.debug ("Send passphrase: " + e);
    } catch (IllegalArgumentException e) {
        AdminServlet.debug ("Send passphrase: " + e);
    }
}

/**
 * Start all servers marked for autostart.
 */
public void
autoStartServers (AdminServlet servlet)
{
    ServerParameters sp = ServerProcess.getParameters ();
    String auto = sp.getProperty (AUTOSTART_PROP);
    String names[] = TypeUtil.stringToArray (auto, " ");
    if (names != null) {
        for (int j = 0; j < names.length; j++)
            startServer (servlet, names[j]);
    }
}

/**
 * Given a configuration element change, propagate the change
 * to all child servers that are alive.
 */
public void
propagateChange (AdminServlet servlet, String module, String group, ExProperties changes)
{
    AdminServlet.debug ("Propagate change: " + module + "." + group + changes);

    // Credentials are set before any message is sent, so that each ServletClient request carries
    // them.
    findAdminPassword (servlet);
    URL url = servlet.getRequestURL ();
    Enumeration serverNames = ServerState.getServerNames ();
    while (serverNames.hasMoreElements ()) {
        String name = (String) serverNames.nextElement ();
        Process child = ServerState.getChild (name);
        // Only children with a live process receive the change. Since start is false, stopped
        // servers are never launched for it.
        if (!ServerState.isProcessRunning (child))
            continue;
        AdminServlet.debug ("Send to server " + name);
        sendAdminMessage (servlet, name, "", module, group, changes, false);
    }
}

/**
 * Stop all jserv child processes.
 * First ask them to stop, wait 45 seconds or until they all die,
 * and then kill any remaining processes.
 *
 * @param newState Restart or stop.
 */
synchronized void
stopChildren (AdminServlet servlet, int newState)
{
    // This is set before any stop message goes out, so notifyServerStopped leaves autostart alone
    // for children that exit from here on.
    stoppingChildren = true;
    AdminServlet.debug ("Stopping children: " + StateConstants.getStateName (newState));

    findAdminPassword (servlet);
    URL url = servlet.getRequestURL ();
    Enumeration serverNames = ServerState.getServerNames ();
    while (serverNames.hasMoreElements ()) {
        String name = (String) serverNames.nextElement ();
        ServerState.setState (name, newState);
        AdminServlet.debug ("Stop server " + name);
        sendAdminMessage (servlet, name, "", "server", "stop", null, false);
    }

    // Wait for the servers to stop, PROCESS_WAIT_SECONDS total
    int count = 0;
    int nAlive = ServerState.getActiveCount ();
    // wait releases the monitor, so notifyServerStopped can run meanwhile. Every wake-up counts as
    // one round, including early ones from notifyAll. The loop therefore ends after at most
    // PROCESS_WAIT_SECONDS rounds of up to a second each, or as soon as no child is active.
    while (nAlive > 0  &&  count < PROCESS_WAIT_SECONDS) {
        try {
	    wait (1000);
        } catch (InterruptedException ignore) {
        }
        count++;
        nAlive = ServerState.getActiveCount ();
    }

    // Now terminate any servers still not dead
    serverNames = ServerState.getServerNames ();
    while (serverNames.hasMoreElements ()) {
        String name = (String) serverNames.nextElement ();
        Process child = ServerState.getChild (name);
        if (ServerState.isProcessRunning (child)) {
            AdminServlet.debug ("Kill process " + name);
            child.destroy ();
        }
        // Every known server ends stopped after this loop, whether it exited by itself or was
        // destroyed.
        ServerState.setState (name, StateConstants.STATE_STOPPED);
    }
}

/**
 * Send a message to a configured server.
 */
AdminResponse
sendAdminMessage (AdminServlet servlet, String server,
                  String nonce, String module, String group, ExProperties changes,
                  boolean start)
{
    URL url = servlet.getRequestURL ();
    int state = ServerState.getState (server);
    // A stopped server is started first only when start is true. Otherwise null is returned
    // without contacting it. Callers also get null when sending fails with AdminException or
    // IOException.
    if (state == StateConstants.STATE_STOPPED) {
        if (start == true)
            startServer (servlet, server);
        else
            return null;
    }

    AdminResponse resp = null;

    try {
        URL servletURL = getAdminServletURL (servlet, server);
        ServletClient servCon = new ServletClient (servletURL, null);
        servCon.getNonce (false);
        if (changes == null)
            changes = new ExProperties ();
        // The caller's ExProperties is modified here. propagateChange passes the same object for
        // every server, so this entry is overwritten with each server's name in turn.
        changes.put ("server", server);
        resp = servCon.sendMessage (nonce, module, group, changes);
        AdminServlet.debug ("Called " + module + "." + group);
        if (!resp.success)
            AdminServlet.debug ("Failed: " + resp.getStatusMsg ());
        else
            AdminServlet.debug ("Succeeded");
    } catch (AdminException e) {
        // Error from the server
    } catch (IOException e) {
        // Server not up or busy
        AdminServlet.debug ("Cannot send message", e);
    }

    return resp;
}

/**
 * Set the user and password used for accessing the configured servers,
 * so that they have no security problems talking with the admin server.
 * If our realm is not set up, nothing happens.
 */
static void
findAdminPassword (AdminServlet servlet)
{
    // The same user name is used for every server. When the realm or user cannot be found, the
    // authorization already set on ServletClient is left as it was.
    String name = "admin";          // We keep the admin id the same in all servers
    try {
        SharedPasswordRealm rlm = (SharedPasswordRealm) Realm.get ("adminRealm");
        SharedPasswordUser user = (SharedPasswordUser) rlm.getUser (name);
        ServletClient.setAuthorization (name, user.getPassword ());
    } catch (NoSuchRealmException e) {
        if (servlet != null)
            AdminServlet.debug ("Can't find admin realm: " + e);
    } catch (BadRealmException e) {
        if (servlet != null)
            AdminServlet.debug ("Bad admin realm: " + e);
    } catch (NoSuchUserException e) {
        if (servlet != null)
            AdminServlet.debug ("Can't find admin user: " + e);
    }
}

/**
 * Return the servlet URL to use to get to the admin servlet.
 * We can assume that the server is listening to the hostname (not
 * IP address) that we did to connect to this application, and that it is
 * using our protocol (HTTP or HTTPS).
 */
private static URL
getAdminServletURL (AdminServlet servlet, String server)
{
    URL url = servlet.getRequestURL ();
    int port = getAdminPort (server);
    URL nUrl = null;
    try {
        nUrl = new URL (url.getProtocol (),
                        url.getHost (),
                        port,
                        url.getFile ());
    } catch (MalformedURLException e) {
        AdminServlet.debug ("Bad servlet url: " + e);
    }
    AdminServlet.debug ("Servlet URL " + nUrl.toString ());
    return nUrl;
}

/**
 * Return the local port number of the admin service of a server.
 * If the server does not have an admin service, the port is 0.
 */
static int
getAdminPort (String server)
{
    ServerParameters sp = new ServerParameters (server);
    File f = new File (sp.getConfigDir () + File.separatorChar + "adminservice");
    PropertyConfig pc = new PropertyConfig (f);
    String portProp = pc.getProperty ("endpoint.main.port");
    int port = 0;
    if (portProp != null) {
        try {
            // A non-numeric port is treated like a missing one and gives 0.
            port = Integer.valueOf (portProp).intValue ();
        } catch (NumberFormatException e) {
            port = 0;
        }
    }
    return port;
}

/**
 * Mark a server as stopped, and decide if it should be restarted.
 */
synchronized void
notifyServerStopped (AdminServlet servlet, String name, Process p)
{
    try {
        int newState = StateConstants.STATE_UNKNOWN;
        // exitValue throws IllegalThreadStateException while the child is still alive. That case
        // is caught at the end of the method, and the recorded state is then left untouched.
        int returnCode = p.exitValue ();
        int noRestart = 0;
        if (returnCode == ServerProcess.EXIT_NORMAL) {
            AdminServlet.debug ("Server " + name + " stopped");
            newState = StateConstants.STATE_STOPPED;
        } else if (returnCode == ServerProcess.EXIT_RESTART) {
            newState = StateConstants.STATE_RESTARTING;
        } else {
            String string = "Server " + name +
                " unexpectedly exited with code " + returnCode;
            servlet.getErrorLog ().write (string);
            servlet.getErrorLog ().flush ();
            ErrorMessages.warning (string);
            newState = StateConstants.STATE_ERROR_STOPPED;
            noRestart = 1;
        }
        ServerState.setState (name, newState);
        // This wakes stopChildren, which waits on this same monitor. It can then recheck the
        // active count before its one-second wait runs out.
        notifyAll ();

        // If it exited with perform restart code, restart it.
        if (returnCode == ServerProcess.EXIT_RESTART) {
            AdminServlet.debug ("Server " + name + " restarting");
            // Restart the server.
            startServer (servlet, name);
            return;
        }
        // Unless told otherwise, remove it from autostart.
        if (noRestart != 0  ||  stoppingChildren)
            return;
        ServerParameters thisServer = ServerProcess.getParameters ();
        String autoStart = thisServer.getProperty (AUTOSTART_PROP);
        if (autoStart != null) {
            String names[] = TypeUtil.stringToArray (autoStart, " ");
            // The buffer is a field reused on every call, so it is cleared first. Empty names left
            // by doubled spaces are dropped. For example, "a  b c" with b stopping becomes "a c".
            autoStartBuffer.setLength (0);
            String sep = "";
            boolean found = false;
            for (int j = 0; j < names.length; j++) {
                if (names[j].equals (name))
                    found = true;
                else if (names[j].length () > 0) {
                    autoStartBuffer.append (sep).append (names[j]);
                    sep = " ";
                }
            }
            // The property is rewritten only when the name was actually listed.
            if (found)
                thisServer.setProperty (AUTOSTART_PROP, autoStartBuffer.toString ());
        }
    } catch (IllegalThreadStateException e) {
        ;                       // Should not happen
    }
}

private ExProperties
getServerNames ()
{
    File d = new File (ServerParameters.getServerDirName ());
    String dirs[] = d.list ();
    // File.list gives null when the directory is missing or cannot be read. Only subdirectories
    // count as servers.
    if (dirs == null)
        return null;
    ExProperties rv = new ExProperties ();
    for (int j = 0; j < dirs.length; j++) {
        File f = new File (d, dirs[j]);
        if (f.isDirectory ())
            rv.put (dirs[j], "");
    }
    return rv;
}

/**
 * Start the ChangeState class, which changes the state, which
 * stops server(s).
 */
void
changeState (AdminServlet servlet, ServletOutputStream out, int state)
{
    ServerParameters thisServer = ServerProcess.getParameters ();
    // The state change runs on its own thread, so success is reported before this server actually
    // changes state. A null out sends no reply.
    ChangeState stateChange = new ChangeState (thisServer.getServerName (), state);
    (new Thread (stateChange)).start ();
    if (out != null)
        servlet.succeed (out);
}

private static Class objectClass;

static Class
classForName(java.lang.String string) {
    try {
	return (java.lang.Class.forName(string));
    } catch (java.lang.ClassNotFoundException e) {
	// A class that cannot be found surfaces as an Error rather than a checked exception.
	throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
}
}
