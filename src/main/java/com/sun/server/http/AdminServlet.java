package com.sun.server.http;

import com.sun.server.ServerProcess;
import com.sun.server.admin.toolkit.AdminConstants;
import com.sun.server.http.admin.ServerAdmin;
import com.sun.server.http.security.DigestAuthResponse;
import com.sun.server.http.security.DigestAuthentication;
import com.sun.server.log.TraceLog;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.Realm;
import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.ServerTracer;
import com.sun.server.util.SimpleHashtable;
import com.sun.server.util.URLDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

public class AdminServlet extends HttpServlet {

    /**
     * Name of realm containing admin user names and passwords.
     */
    public static final String ADMIN_REALM
            = "adminRealm";
    
    /**
     * Name of the admin access control list.
     */
    private static final String ADMIN_ACL
            = "adminAcl";

    /**
     * Admin command instances that have been created, keyed by class name.
     * This basically helps objects intercept requests.
     */ 
    private static SimpleHashtable commandInstances
            = new SimpleHashtable();

    /**
     * For debugging.
     */
    private static ServerTracer tracer = new ServerTracer("AdminServlet");

    /**
     * Session key read from the key file at startup.
     */
    private static String sessionKey = null;

    /**
     * Server's log of admin operations.
     */
    private TraceLog adminEventLog;

    /**
     * Server's error log.
     */
    private TraceLog adminErrorLog;

    /**
     * Flag stating whether we enforce the access control list (ACL).
     */
    private boolean adminAclsEnabled;

    /**
     * To support Digest Authentication. 
     */
    private DigestAuthentication digestAuthentication;

    /**
     * We keep one instance of ServerAdmin per server,
     * so we can attempt to restart them all at startup time.
     * This member controls only whether we perform that step.
     */
    private boolean inAdminServer = false;

    /**
     * Version string.
     */
    private String wireVersion;

    /**
     * Message for error logging.
     */
    private String commandString;

    /**
     * The URL of this admin server
     * to send forms from.
     */
    private URL requestURL;

    /**
     * The current user; i.e., who is making the request in this thread.
     */
    private String currentUser;

    /**
     * Initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	HttpService service = 
             ((HttpServletContext)config.getServletContext()).getService();
	HttpServiceParameters params = 
             (HttpServiceParameters) service.getParameters();

        adminAclsEnabled = params.getEnableAcls();
	adminEventLog = service.getEventLog();
	adminErrorLog = service.getErrorLog();

        try {
            Realm adminRealm = Realm.get(ADMIN_REALM);
            digestAuthentication = new DigestAuthentication(adminRealm);
        } catch (NoSuchRealmException exc) {
            throw new ServletException("Internal problem: "
                    + "Cannot find realm " + ADMIN_REALM);
        } catch (BadRealmException exc) {
            throw new ServletException("Internal problem: "
                    + "Cannot read realm " + ADMIN_REALM);
        }
        
        wireVersion = AdminConstants.getProductVersion(
                    ServerProcess.getParameters().getProductProperties())
                .getWireVersion();

	String adminServerName = getInitParameter("adminServerName");
	String thisServerName = ServerProcess.getParameters().getServerName();

        ServerAdmin admin;
	inAdminServer = adminServerName != null
                && adminServerName.equals(thisServerName);
        if (inAdminServer) {
	    debug("Server is the the admin server");

            // load session key
            File keyFile = new File(params.getServiceRoot() 
                    + File.separatorChar + "sk.txt");
            try {
                if (keyFile.canRead()) {
                    BufferedReader in 
                            = new BufferedReader(new FileReader(keyFile));
                    sessionKey = in.readLine();
                    // Delete the key file
                    keyFile.delete();
                }
            } catch (SecurityException ex) {
                tracer.trace("Cannot delete session key file " + keyFile);
            } catch (IOException ex) {
                tracer.trace("Cannot read session key from " + keyFile);
            }

            // only the admin server should start other servers    
	    admin = new ServerAdmin();

            // register the server admin instance
            // so the accesses will be intercepted.
            commandInstances.put(admin.getClass().getName(), admin);

            // auto restart servers
            admin.autoStartServers(this);
	} 
    }

    /**
     * Returns a short description of this servlet.
     *
     * @return  String information about this servlet.
     */
    public String getServletInfo() {
	return "Administrative access to JavaServer services";
    }

    /**
     * Dispatches client requests to the specified
     * resource.
     *
     * @param req httpServletRequest   client request.
     * @param res httpServletResponse  server response.
     */
    public synchronized void service(HttpServletRequest req, 
			HttpServletResponse res) throws IOException {
	String classParam;
	String methodParam;
	String authorizationParam;

        HttpRequest request = (HttpRequest) req;
        HttpResponse response = (HttpResponse) res;

	ServletOutputStream sout = response.getOutputStream();

        // set up URL of our own server
        // to send out in any forms
        requestURL = new URL(request.getScheme(), request.getServerName(), 
                request.getServerPort(), request.getRequestURI());

        try {
	    //  split up command into parts  
	    classParam = req.getParameter("class");
	    methodParam = req.getParameter("method");

            // Fill in this variable only if needed
	    if (tracer.isTracing()) {
                commandString = createCommandString(classParam, methodParam, 
                    request.getParameter("service"));

		debug("Execute " + commandString);
	    }

	    response.setStatus(HttpServletResponse.SC_OK);
	    response.setContentType("text/plain"); 

	    sout.println(wireVersion);
            writeNonce(sout, request);

	    if (classParam == null && methodParam == null) {
                fail(sout, "Internal problem: "
                        + "Cannot find request parameters.");
                return;
            }

	    // just get version info and authentication type
	    if (classParam != null && classParam.equals("acl") &&
                    methodParam != null && methodParam.equals("getAuthScheme")) {
		succeed(sout);
                writeNonce(sout, request);
		return;
	    }

	    // if request is to get the product info
	    if (classParam != null && classParam.equals("productInfo")) {
                succeed(sout);
                ServerProcess.getParameters().getProductProperties()
                        .save(sout, null);
		return;
	    }

	    // If a session check.
            if (classParam != null && classParam.equals("testSession")) {
                if (sessionKey != null && sessionKey.equals(methodParam))
                    succeed(sout);
                else 
                    fail(sout, "Invalid session key");
                return;
	    }

	    authorizationParam = req.getParameter("Authorization");

	    // get authorization info
	    if (authorizationParam == null) {
                fail(sout, "You did not log in yet.");
                return;
	    }

            String authorizationHeader 
                    = URLDecoder.decode(authorizationParam);
            String errorMessage = checkAuthentication(request, authorizationHeader);

	    boolean ok = true;

	    if (errorMessage != null) {
		ok = false;
            }

	    // if just testing username password combination, return
	    if (ok &&  classParam != null && classParam.equals("testLogin")) {
		succeed(sout);
		    return;
	    }

	    // if no class param, just fail
	    if (ok && classParam == null) {
		ok = false;
                errorMessage = "Internal problem: "
                        + "No command class specified";
            }

	    if (ok == true) {
		dispatchRequest(request, sout, classParam, methodParam);
	    } else if (errorMessage.startsWith("Client address has changed") ||
                    errorMessage.startsWith("Invalid nonce")) {
                fail(sout, errorMessage);
            } else {
                failAndLog(sout, errorMessage);
            }
        } catch (IOException e) {
            logError(e.getMessage());
            throw e;
        } catch (InvocationTargetException exc) {
            // Internal error accessing command
            Throwable target = exc.getTargetException();
	    fail(sout, "Internal problem processing administration command: "
                     + target);
            target.printStackTrace(new PrintWriter(sout));
	    if (isDebugging()) {
                target.printStackTrace(System.err);
            }
            if (target instanceof Exception) {
                adminErrorLog.write((Exception) target);
                adminErrorLog.flush();
            } else {
                ErrorMessages.warning("Internal problem processing "
                         + "administration command:");
                target.printStackTrace(System.err);
            }
	} catch (Exception e) {
            // Something is wrong 
            String message = "Internal problem processing "
                    + "administration command:";
            fail(sout, message);
            e.printStackTrace(new PrintWriter(sout));
	    if (isDebugging()) {
                e.printStackTrace(System.err);
		debug(e.toString());
            }
            adminErrorLog.write(e);
            adminErrorLog.flush();
        }
    }

    /**
     * Returns the server's administrative log.
     *
     * @return a TraceLog to which operations of this 
     *     servlet are being stored.
     */
    public TraceLog getEventLog() {
	return adminEventLog;
    }

    /**
     * Returns the server's error log.
     *
     * @return a TraceLog to which errors of this
     *     servlet are being stored.
     */
    public TraceLog getErrorLog() {
	return adminErrorLog;
    }

    /**
     * Determine if this is the admin server.
     *
     * @return true if this server is the configured administration server.
     */
    public boolean isAdminServer() {
	return inAdminServer;
    }

   /**
    * Returns the URL from which this administration servlet was
    * requested from.
    *
    * @return the URL of the administration servlet.
    */
    public URL getRequestURL() {
	return requestURL;
    }
    
    /**
     * Returns a success notification to the client.
     */
    public void succeed(ServletOutputStream out) {
	try {
            out.println("success");
	    if (!isDebugging()) {
		return;
	    }
	    debug("Succeeded");
	} catch (IOException ex) {
	    logError("Cannot write to output stream: " + ex.getMessage());
	}
    }

    /**
     * Returns a failure notification to the client.
     */
    public void fail(ServletOutputStream out, String message) {
        try {
            out.println("failure");
            out.println(message);
            out.flush();
	    if (!isDebugging()) {
		return;
	    }
            debug("Failed: " + message);
        } catch (IOException ex) {
            logError("Cannot write to output stream: " + ex.getMessage());
        }
    }

    /**
     * Returns a failure notification to the client,
     * and records the message in the error log.
     *
     * @param out an output stream to write the success
     *     or failure of this operation to.
     * @param message the message telling why this operation
     *     failed.
     */
    public void failAndLog(ServletOutputStream out, String message) {
	fail(out, message);
        logError(message);
    }

    /**
     * Record a message in the error log.
     *
     * @param message the message telling why this operation
     *     failed.
     */
    public void logError(String message) {
        adminErrorLog.write("AdminServlet failed executing "
                + commandString + ": " + message);
        adminErrorLog.flush();
        if (isDebugging()) {
            // show who is doing what
            Thread.dumpStack();
        }
    }


    /**
     * Debugging output.
     */
    public static void debug(String s) {
	tracer.trace(s);
    }

    /**
     * Debugging output.
     */
    public static void debug(String s, Exception e) {
	tracer.trace(s, e);
    }

    /**
     * Are we printing debugging output?
     */
    public static boolean isDebugging() {
	return tracer.isTracing();
    }

    /**
     * Enable or disable debugging output.
     */
    public static void setDebugging(boolean on) {
	tracer.setTracing(on);
    }  

    /**
     * Get the command instance registered under the given class name.
     */
    public Object getCommandInstance(String commandClassName) {
        return commandInstances.get(commandClassName);
    }

    /**
     * Get the current user; i.e., the user making the request in this thread.
     *
     * @return the current user attempting to perform an administration
     *     function in this thread.
     */
    public String getUser() {
        return currentUser;
    }


    /*
     * Data needed to support method dispatch.
     */
    static Class servletOutputStreamClass;
   

    /**
     * Dispatches the request to one of the command classes.
     *
     * @param request the request
     * @param out the output stream
     * @param commandClassName the name of the command class
     * @param methodName the name of the method to call on this class.
     * @throws InvocationTargetException if a problem occurs executing the method.
     *     Other failures are performed quietly, using the failAndLog() method.
     */
    private void dispatchRequest(HttpRequest request,
            ServletOutputStream out,
            String commandClassName,
            String methodName) throws InvocationTargetException {

        try {
	    if (commandClassName.indexOf(".") == -1) {
		commandClassName = commandClassName.substring(0,1).toUpperCase() +
		    commandClassName.substring(1);
		commandClassName = "com.sun.server.http.admin." +
		    commandClassName;
		commandClassName += "Admin";
	    }

	    debug("Calling " + commandClassName + "." + methodName);

            Enumeration theKeys = request.getParameterNames();

	    // passing parameters for finding and invoking methods
	    Hashtable parms = new ExProperties();

	    while ( theKeys.hasMoreElements() ) {
	        String theKey = (String) theKeys.nextElement();
		parms.put(theKey, request.getParameter(theKey));
            }
            // remove the extra parameters
            parms.remove("Authorization");
            parms.remove("class");
            parms.remove("method");


            // now construct the command class
            // add params
	    int argc = 3;
	    Class[] argv = new Class[argc];

            //
            // This servlet instance will be passed as the first argument,
            // so you can call instance methods instead of static methods,
            // to enable classes to keep state.
            //
	    argv[0] = this.getClass();
            argv[1] = servletOutputStreamClass != null 
                ? servletOutputStreamClass
                : (servletOutputStreamClass = 
                    classForName("javax.servlet.ServletOutputStream"));
            argv[2] = parms.getClass();

	    Class commandClass;
	    try {
	        commandClass = Class.forName(commandClassName);
	    } catch (IllegalArgumentException e) {
		failAndLog(out, "Cannot recognize class name syntax: "
                        + commandClassName);
		return;
	    }

            // build up the arguments to the class' method
	    Method getMethod = commandClass.getMethod(methodName, argv);

	    argc = 3;
	    Object[] parmPass = new Object[argc];

	    parmPass[0] = this;
	    parmPass[1] = out;
	    parmPass[2] = parms;
	    
	    // search in ServerAdmin's internal table for previous instances
	    Object ocommand = commandInstances.get(commandClassName);

	    if (ocommand == null) {
		ocommand = commandClass.newInstance();
		commandInstances.put(commandClassName, ocommand);

		try {
		   Method init = commandClass.getMethod("init", null);
		   init.invoke(ocommand, null);
        	} catch (NoSuchMethodException nsm) {
                     // it is ok
	        } catch(SecurityException se) {
        	} catch (IllegalAccessException e) {
        	} catch (IllegalArgumentException ae) { 
		}
	    }            

            // Now invoke the command
	    getMethod.invoke(ocommand, parmPass);

        } catch (ClassNotFoundException e) {
	    debug("No such class: " + e);
	    failAndLog(out, "Internal problem: Cannot find class " +
                commandClassName);
        } catch (InstantiationException e) {
	    debug("Can't instantiate: " + e);
            failAndLog(out, "Internal problem: Cannot instantiate class " +
                commandClassName);
        } catch (NoSuchMethodException e) {
	    debug("No such method: " + e);
	    failAndLog(out, "Internal problem: Cannot find method " +
	        commandClassName + "." + methodName);
        } catch (SecurityException e) {
	    debug("Security exception: " + e);
	    failAndLog(out, "Internal problem: Security violation calling " +
	        commandClassName + "." + methodName + ": " + e.getMessage());
        } catch (IllegalAccessException e) {
	    debug("Can't access: " + e);
	    failAndLog(out, "Internal problem: Access not allowed to method " +
	        commandClassName + "." + methodName + ": " + e.getMessage());
	} catch (IllegalArgumentException e) {
	    debug("Bad arg: ", e);
	    failAndLog(out, "Internal problem: Incorrect argument type "
                + "for method " + commandClassName + "." + methodName
                + ": " + e.getMessage());
	}
    }

    /**
     * Verifies that the client can provide the proper MD5 digest
     * for a random number (Nonce) given to it successfully.
     *
     * @param request the request being authenticated
     * @param authorizationHeader the authorization header string
     * @return null if authentication succeeds, otherwise an error message.
     */
    private String checkAuthentication(HttpRequest request, 
            String authorizationHeader) {
        
        try {
            DigestAuthResponse authResponse 
                    = new DigestAuthResponse(authorizationHeader);
            this.currentUser = authResponse.getUserName();

            if (isDebugging()) {
		debug("User " + authResponse.getUserName()
                        + ", nonce " + authResponse.getNonce());
                debug("Response " + authResponse.getResponse());
            }

            String method = request.getMethod();
            String requestURI = request.getRequestURI();
            String clientIp = request.getRemoteAddr();
            request.setRemoteUser(digestAuthentication
                    .validateDigestAuthenticationHeader(authorizationHeader,
                    method, requestURI, clientIp).getName());
            
            return null;
        } catch (Exception ex) {
            // a null result means success, so never return null here
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }

    }

    private void writeNonce(ServletOutputStream out, HttpRequest request)
            throws IOException {
        try {
            out.println(digestAuthentication.generateNonce(request));
        } catch (NoSuchAlgorithmException ex) {
            // Should never happen
            throw new IOException("MD5 algorithm is not available");
        }
    }
        
    /**
     * Generate a human-readable string describing the command being executed,
     * for use in error messages.
     *
     */
    private String createCommandString(String commandClass,
            String methodName, String args) {
        String command = commandClass;
        if (methodName != null && methodName.length() > 0)
            command += "." + methodName;
        if (args != null && args.length() > 0)
            command += "(" + args + ")";
        return command;
    }

    /**
     * Equivalent of Class.forName(className),
     * but catches the ClassNotFoundException and
     * throw a NoClassDefFoundError with the same message.
     *
     * @param className the name of the new class to fetch
     * @return the new class
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
