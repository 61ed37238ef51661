package com.sun.server.http;

import com.sun.server.Endpoint;
import com.sun.server.EndpointHandler;
import com.sun.server.ProcessingState;
import com.sun.server.ServerProcess;
import com.sun.server.Service;
import com.sun.server.ServiceEndpoint;
import com.sun.server.TcpEndpoint;
import com.sun.server.log.TraceLog;
import com.sun.server.log.http.HttpLog;
import com.sun.server.util.InetAddressCache;
import com.sun.server.util.StringMatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Observable;
import java.util.Observer;

import javax.servlet.http.HttpServletResponse;

import sun.servlet.ServletConnection;
import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;
import sun.servlet.http.InvalidRequestException;

/**
 * Serves one connection at a time: the socket, client, request and response are kept in fields, so
 * one instance must not handle two connections at once.
 */
public class HttpServiceHandler implements ServletConnection, EndpointHandler, Observer {
    // The service and the endpoint
    private HttpService         service;
    private ServiceEndpoint     serviceEndpoint;

    // Service parameters
    private HttpServiceParameters params;

    // Internet address of current client
    private InetAddress         client;

    // Info about server to send to client in the "Server" header
    private String              serverInfo;

    // Document root used when resolving paths
    protected String            docRoot;

    // The HttpRequest object
    protected HttpRequest       req;

    // The HttpResponse object
    protected HttpResponse      res;

    // Used in keep-alive
    private int                 numRequests;

    // Used in keep-alive
    private int                 keepAliveCount;

    // Event log, access log, error log and socket
    private TraceLog            eventLog;
    private HttpLog             accessLog;
    private TraceLog            errorLog;
    private Socket              socket;

    // Flag and lock to allow caller to wait on handler
    protected boolean           waitOnClose = false;
    protected Object            closeSync = new Object();

    // The name of the host the server is running on
    // Falls back to the default host if the server is configured to run on all addresses
    private String              serverName;

    // Caches info about client IP address
    private InetAddressCache    addressCache =
                                    new InetAddressCache(2048L);

    // HTTP version that this server supports
    private final String VERSION = "HTTP/1.0";

    // Used for processing requests
    private ProcessingState     processingState;

    /* SERVLET ALIASES AND FILE ALIASES */
    
    // Servlet URL to servlet mappings
    protected StringMatcher     servletAliases = new StringMatcher();
    protected boolean           servletAliasesExist = false;

    // File URL to file name mappings
    protected StringMatcher     fileAliases = new StringMatcher();
    protected boolean           fileAliasesExist = false;

    //
    // Interface methods implemented
    //

    /**
     * Call-back method. Called once only when handler instance is
     * associated with service.
     */
    public void init(Service service, ServiceEndpoint serviceEndpoint)
    {
        this.service = (HttpService) service;
        this.serviceEndpoint = serviceEndpoint;

        // Create the processing state for handling requests
        processingState = this.service.createProcessingState(this);

        // The aliases may be changed on-the-fly
        // When they're changed the service notifies us
        fileAliasesExist = this.service.loadFileAliases(fileAliases);
        // Each flag records whether its alias group was loaded. When a flag is false, the matching
        // getter returns null instead of an empty matcher.
        servletAliasesExist = this.service.loadServletAliases(servletAliases);

        // Register ourselves with the service so we can be notified
        // of property changes that are of interest to us.
        this.service.getConfiguration().addObserver(this);

        // Various initialization tasks for this handler
        initialize();
    }

    /**
     * Method called by the service when an update occurs.
     */
    public void update(Observable o, Object arg)
    {
        // Reset the file aliases
        fileAliasesExist = service.loadFileAliases(fileAliases);

        // Reset the servlet aliases
        servletAliasesExist = service.loadServletAliases(servletAliases);
    }

    /**
     * Call-back method. Called each time an endpoint sends a
     * request to the handler.
     *
     * @param endpoint endpoint that is sending request.
     */
    public void handleRequest(Endpoint endpoint) throws IOException
    {
        Socket socket = null;
        try
        {
            socket = ((TcpEndpoint) endpoint).getSocket();
            // Cleared on every connection so a flag left over from the previous connection cannot
            // hold this socket open. The service may set it again while a request is processed.
            waitOnClose = false;

            this.socket = socket;
            client = socket.getInetAddress();

            // We set the socket timeout
            keepAliveCount = params.getKeepAliveCount();
            // A keep-alive count of zero leaves the socket timeout untouched. The timeout is in
            // seconds, so 30 becomes 30000 ms. A timeout of 0 gives setSoTimeout(0), which means
            // no read timeout at all.
            if (keepAliveCount != 0) {
                socket.setSoTimeout(params.getKeepAliveTimeout() * 1000);
            }
            // Counts requests on this connection only; handleRequest(req, res) compares it with
            // keepAliveCount.
            numRequests = 0;

            // Initialize various variables before we can get to work on the
            // request and response objects
            docRoot = params.getDocRoot();

            // The same request and response objects are reused for every request on the
            // connection, so they are bound to this handler once per connection.
            req.init(this);
            res.init(this);
            req.setSessionContext(service.getSessionContext());
            req.setResponse(res);

            service.initRequest(req, socket);

            // Handle requests until we're told to stop
            while (handleRequest(req, res))
                /* Do nothing */;

            // Wait until we're told we can close the socket
            if (waitOnClose)
            {
                synchronized (closeSync)
                {
                    // The loop re-checks the flag after spurious wakeups and after each 60 second
                    // slice. Interrupts are ignored, so only signalToClose ends the wait.
                    while (waitOnClose)
                    {
                        try {
                            closeSync.wait(60000L);
                        }
                        catch (InterruptedException ex) {
                        }
                    }
                }
            }

        }
        catch (IOException ex)
        {
            // initialize() also replaces req and res, so an object left in a half-read state is
            // not reused on the next connection.
            errorLog.write("IOException when handling request");
            errorLog.write(ex);
            // Reset all of the handler's members to their initial state.
            initialize();
        }
        finally
        {
            // Ensure socket is closed
            try {
                // Reached on every path, including after the close wait, so the socket is never
                // left open.
                if (socket != null)
                    socket.close();
            }
            catch (IOException ex) { }
        }
    }

    /**
     * Called by the service to indicate that waitOnClose is false.
     * Causes the handler to re-enter the pool.
     */
    public void signalToClose()
    {
        synchronized (closeSync)
        {
            waitOnClose = false;
            // Wakes the thread blocked in handleRequest(Endpoint) so it can close the socket.
            closeSync.notify();
        }
    }

    /**
     * Called by the service to indicate that waitOnClose is true.
     * Causes the handler to not re-enter the pool.
     */
    public void setWaitOnClose()
    {
        synchronized (closeSync)
        {
            waitOnClose = true;
        }
    }

    /**
     * Handle a request. The method reads the HTTP request, passes it
     * on to the service for processing, and finishes the request and
     * response. In the case of read errors an appropriate response is sent.
     * @return true if processing should continue.
     */
    public boolean handleRequest(HttpRequest req, HttpResponse res) throws IOException
    {
        // Prepare the response
        res.next();
        // Done before the request is read so that the 400 and 500 responses below also carry the
        // protocol and Server header.
        res.setProtocol(VERSION);
        res.setHeader("Server", serverInfo);

        try
        {
            // The next() method populates the request and returns true if it
            // was successful or false if the timeout was triggered.
            if (!req.next())
            {
                // A false result means the read timed out; the connection ends without a response.
                return false;
            }
        }
        catch (InvalidRequestException ex)
        {
            errorLog.write("Invalid request from " + client);
            errorLog.flush();

            // This must be sent regardless of errorReportingLevel
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);

            return false;
        }
        catch (InterruptedIOException ex)
        {
            // No bytes read means the client sat idle between keep-alive requests. A timeout in
            // the middle of a request is rethrown and handled by the caller, which logs it and
            // resets the handler.
            if (req.getTotalBytes() == 0)
            {
                // It timed out while waiting for a request.
                return false;
            }

            throw ex;
        }
        catch (SocketException ex) {
            // If the client closed the connection, we'll just give up
            throw ex;
        }
        catch (IOException ex)
        {
            // If it's a broken pipe, we'll just give up
            if (ex.getMessage().indexOf("Broken pipe") != -1)
                throw ex;

            errorLog.write("IOException when reading header");
            errorLog.write(ex);
            errorLog.flush();

            // This must be sent regardless of errorReportingLevel
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            return false;
        }

        // An HTTP/0.9 response has no status line or headers, so the headers are marked as already
        // written.
        if (!req.isFullRequest())
        {
            // It's not possible to have a keep alive
            // connection with a HTTP 0.9 request
            res.setHeadersWritten();

            res.setKeepAlive(false);
        }
        else
        {
            // Keep-alive needs both the client's request and a count below the limit. With a limit
            // of 5, requests 1 to 4 keep the connection and the 5th closes it. The counter only
            // advances when the client asked for keep-alive.
            res.setKeepAlive(req.getKeepAlive() &&
                ++numRequests < keepAliveCount);
            // The keep-alive header is printed only for HTTP/1.0 requests.
            if (req.getProtocol().equals(VERSION))
                res.printKeepAlive();
        }

        service.process(processingState, req, res);
        req.finish();
        res.finish();
        // The caller keeps reading requests on this socket while this is true.
        return res.getKeepAlive();
    }

    //
    // Additions and changes to interface ServletConnection
    // that haven't been made available by the HttpService
    //

    public HttpService getService() {
        return service;
    }

    public String getServerName()
    {
        // Computed once and cached for the life of the handler. "*" (all interfaces) is replaced
        // by the configured default host.
        if (serverName == null)
        {
            String iface = serviceEndpoint.getInterface();
            if (iface.equals("*"))
                iface = ServerProcess.getParameters().getDefaultHost();
            serverName = iface;
        }
        return serverName;
    }

    public int getServerPort() {
        return serviceEndpoint.getPort();
    }

    public String getRemoteHost() {
        return client.getHostName();
    }

    public String getRemoteAddr()
    {
        // The cached value is used when present; otherwise the numeric address is used.
        String address = addressCache.lookup(client);

        // Fall back to the plain address if it isn't cached
        if (address == null) {
            address = client.getHostAddress();
        }

        return address;
    }

    /**
     * Convert the virtual filename (URL) to a real filename
     */
    public String getRealPath(String filename) {
        // Uses the doc root captured when the connection started, and null aliases when none are
        // configured.
        return service.getRealPath(filename, docRoot, getFileAliases());
    }

    /**
     * Expose the file alias rules
     */
    public StringMatcher getFileAliases() {
        if (fileAliasesExist)
            return fileAliases;
        else
            return null;
    }

    /**
     * Expose the servlet alias rules
     */
    public StringMatcher getServletAliases() {
        if (servletAliasesExist)
            return servletAliases;
        else
            return null;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    //
    // Private methods
    //

    /**
     * Sets initial values to be used for handling of requests.
     * Also used to reset the handler back to its initial state
     * in the case of an IOException handling a request.
     */
    private void initialize()
    {
        // Cache parameters and log objects for performance
        params = (HttpServiceParameters)
            service.getParameters();
        // For example, version 1.1 gives "JavaWebServer/1.1".
        serverInfo = new StringBuffer().
            append("JavaWebServer").
            append("/").
            append(params.getVersion()).toString();
        accessLog = service.getAccessLog();
        errorLog = service.getErrorLog();
        eventLog = service.getEventLog();

        // Determine correct request class to use
        String className = service.getConfiguration().
            getProperty("servletrequest.class");
        // Either class may be replaced through configuration; these are the fallbacks when the
        // property is absent.
        if (className == null)
            className = "sun.servlet.http.HttpRequest";

        // Determine correct response class to use
        String responseClassName = service.getConfiguration().
            getProperty("servletresponse.class");
        if (responseClassName == null)
            responseClassName = "sun.servlet.http.HttpResponse";

        // Create request object of specified class
        try {
            // The class needs a public no-argument constructor. Any failure, including a wrong
            // type, is logged, and the default class is used instead.
            req = (HttpRequest)Class.forName(className).newInstance();
        }
        catch (Exception ex) {
            errorLog.write(ex);
            req = new HttpRequest();
        }

        // Create response object of specified class
        try {
            res = (HttpResponse)Class.forName(
                responseClassName).newInstance();
        }
        catch (Exception ex) {
            errorLog.write(ex);
            res = new HttpResponse();
        }
    }
}
