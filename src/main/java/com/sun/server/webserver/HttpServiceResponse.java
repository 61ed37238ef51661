package com.sun.server.webserver;

import com.sun.server.util.BufferManager;
import com.sun.server.webserver.session.SessionContextImpl;
import com.sun.server.webserver.session.SessionData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Observable;

import javax.servlet.ServletOutputStream;

import sun.servlet.ServletConnection;
import sun.servlet.http.HttpResponse;

/**
 * HTTP response of the web server.  It supports servlet chaining and
 * response filters through a FilterManager, encodes session ids into URLs
 * and writes its own status line and headers.
 */
public  class HttpServiceResponse extends HttpResponse implements Cloneable {
    // lets the response continue its own chain
    HttpServiceHandler handler;
    // allows for dynamic chain modification
    FilterManager filterManager;

    /**
     * The constant for a reponse status Ok.
     */
    private static final String STATUS_STRING_OK = "200";
    private String[] servletChain;
    private int currentServlet = -1;

    private SessionData session;
    private HttpServiceRequest request;
    private PrintWriter writer;
    private boolean gotWriter;
    private boolean gotOutputStream;


    public HttpServiceResponse(HttpServiceHandler handler) {
        this.handler = handler;
    }

    /**
     * Creates a response with no handler.
     *
     */
    public HttpServiceResponse() {
        handler = null;
    }
     
    public void init(ServletConnection con) throws IOException {
        // A handler given to the constructor is kept; the connection only becomes the handler when
        // none was set.
        if (con instanceof HttpServiceHandler) {
            if (handler == null)
                handler = (HttpServiceHandler)con;
        }
        super.init(con);
        gotWriter = false;
        gotOutputStream = false;
        writer = null;
    }

    /**
     * Replaces the output stream of this response.
     *
     */
    void setHttpOutputStream(HttpOutputStream hOut) {
        out = hOut;
    }

    /**
     * Replaces the writer of this response.
     *
     */
    void setWriter(PrintWriter w) {
        writer = w;
    }

    HttpOutputStream getHttpOutputStream() {
        return (HttpOutputStream)out;
    }

    /**
     * Returns the ServletOutputStream of the response.
     *
     */
    public ServletOutputStream getOutputStream() {
        // Writer and stream exclude each other for one request. The flags are cleared again by
        // init and next.
        if (gotWriter)
            throw new IllegalStateException("can't mix text and binary input");
        gotOutputStream = true;
        return super.getOutputStream();
    }


    /**
     * Returns the Writer of the response.
     *
     */
    public PrintWriter getWriter() throws IOException {
        if (gotOutputStream) {
            throw new IllegalStateException("can't mix text and binary input");
        }
        gotWriter = true;
        // A writer set from outside takes precedence
        if (writer != null)
            return writer;
        return super.getWriter();
    }


    /**
     * Sets the filter manager used to chain servlets and filters for this
     * response.
     * @param filterManager A filterManager to set.
     */
    void setFilterManager(FilterManager filterManager) {
        this.filterManager = filterManager;
    }

    /**
     * Gets the chain to go to the next filter/servlet.
     *
     */
    FilterManager getFilterManager() {
        return filterManager;
    }


    /**
     * Gets the output stream which this response write to. 
     * Though users should never get an outputstream by this method.
     *
     */ 
    public OutputStream  getRawOutputStream() {
        return (OutputStream)((HttpOutputStream)out).getRawOutputStream();
    }

    /**
     * Sets the output stream for this response to write to.
     *
     */
    void setRawOutputStream(OutputStream replace) throws IOException {
        setRawOutputStreamNewBuffer(replace, true);
    }

    protected sun.servlet.http.HttpOutputStream createHttpOutputStream() {
        return new HttpOutputStream();
    }

    void setRawOutputStreamNewBuffer(OutputStream replace, boolean newBuffer)
        throws IOException {
        out.initNewBuffer(replace, newBuffer);
    }

    void setServletChain(String[] servletChain) {
        this.servletChain = servletChain;
    }

    void setPositionInChain(int currentServlet) {
        this.currentServlet = currentServlet;
    }

    String[] getServletChain() {
        return servletChain;
    }
    
    int getPositionInChain() {
        return currentServlet;
    }
    
    /**
     * Clears per-request chain, session and stream state so the object can serve the next request
     * on the same connection.
     */
    public void next() {
        gotWriter = false;
        gotOutputStream = false;
        writer = null;
        servletChain = null;
        currentServlet = -1;
        session = null;
        request = null;
        super.next();
    }

    /**
     * The buck stops here - the update method starts the filter chain.
     *
     * @param notObservable not used
     * @param arg not used
     */
    public void update(Observable notObservable, Object arg) {
        // The filter chain only runs for a 200 reply to a request that is not HEAD, and only when
        // both a filter manager and a handler exist. Any other response is pushed straight through
        // by the superclass.
        if (filterManager != null && handler != null && 
            !handler.req.getMethod().equals("HEAD")  
            && status == HttpResponse.SC_OK) {
            // Once a chain is set and servlets remain past currentServlet, the next one is tried.
            // currentServlet starts at -1, so index 0 is the first. If it is not taken, the data
            // is pushed normally.
            if (servletChain != null && servletChain.length > currentServlet + 1) {
                if (filterManager.chainNextServlet(handler.req, 
                                                   this, 
                                                   servletChain[currentServlet + 1])) {
                    return;
                }
                else 
                    super.update(notObservable, arg);
            }
            else {
                // it's a little funky at the front of the chain with 
                // nested if loops etc..
                if (filterManager.setUpChain(handler.req, 
                                             this, 
                                             headers.getHeader("Content-Type"))) {
                    return;
                }
                super.update(notObservable, arg); // else just go with the push 
            }
        }
        else
            super.update(notObservable, arg);
    }

    /**
     * Sends an error status reply.
     *
     */
    public void sendError(int status) throws IOException {
        if (handler == null) { // can't send if no handler
            return;
        }
        // Any error reply closes the connection afterwards.
        keepAlive = false;

        // An error page can only replace the reply while nothing is committed. The Server and
        // WWW-Authenticate headers are kept so an authentication challenge survives the cleared
        // headers.
        if (!out.isCommitted()) {
            String server = headers.getHeader("Server");
            String auth = headers.getHeader("WWW-Authenticate");
            headers.clear();
            if (server != null) {
                headers.putHeader("Server", server);
            }
            if (auth != null) {
                headers.putHeader("WWW-Authenticate", auth);
            }
            
            // Resets the buffered output and registers this response as the observer again, so the
            // error page goes through update like any other reply.
            out.next();
            out.setObserver(this);

            // clear any pending IOException before sending an error page
            out.setIOException(null);

            setStatus(status);

            try {
                // The "error" servlet renders the page. If it fails, the two-argument sendError is
                // used, not this method, so the failure cannot recurse.
                handler.getService().getServletManager().callServletService(
                        "error",handler.req,this);
            } catch (Exception e) {
                //don't want to start recursing; this is finally
                //then we should be done or already committed
                sendError(status,null);
            }
        } else {
            // the response is already committed, so only the plain
            // error reply is sent
            sendError(status, null);
        }
    }

    /**
     * Writes the status line and the headers, growing the buffer until
     * everything fits.
     *
     */
    protected void writeHeaders() throws IOException {
        setHeadersWritten();
        int len;
        byte[] buffer = BufferManager.getThreadSpecificBuffer(256);
        int bufferLength = buffer.length;
        boolean bufferisLargeEnough;
        // Headers are built in one thread-specific buffer of at least 256 bytes. An overflow
        // throws ArrayIndexOutOfBoundsException, and the whole status line and header block is
        // then rebuilt from index zero in a buffer twice the size (256, 512, 1024...). Nothing is
        // passed to out.setHeader until a full pass fits.
        do {
            try {
                int bufferIndex = 0;
                if (protocol == null)
                    protocol = "HTTP/1.1";
                // get status line
                len = protocol.length();
                protocol.getBytes(0, len, buffer, bufferIndex);
                bufferIndex += len;
                buffer[bufferIndex++] = ' ';
                String tmp;
                if (status == HttpResponse.SC_OK)
                    tmp = STATUS_STRING_OK;
                else
                    tmp = Integer.toString(status);
                // Writes exactly three status bytes, so the status code is assumed to have three
                // digits. Shorter or longer codes would be cut off or fail on the string index.
                tmp.getBytes(0, (len = 3), buffer, bufferIndex);
                bufferIndex += len;
                buffer[bufferIndex++] = ' ';   
                len = reason.length();
                reason.getBytes(0, len, buffer, bufferIndex);
                bufferIndex += len;               
                buffer[bufferIndex++] = '\r';
                buffer[bufferIndex++] = '\n';
                        
                // Set up Content-Length and Connection headers
                int contentLength = out.getContentLength();
                // With no known length the body cannot be delimited for a reused connection, so
                // the connection is closed. Connection: close is then always sent.
                if (contentLength == -1) {
                    keepAlive = false;
                } 
                else if (!contentLenSet) {
                    headers.putIntHeader("Content-Length", 
                                         contentLength);
                }
                if (keepAlive) {
                    if (printKeepAlive) {
                        headers.putHeader("Connection", 
                                          "Keep-Alive");
                    }
                }
                else { 
                    headers.putHeader("Connection", 
                                      "close");
                }               
                // The Date header is put on each pass, so a retry after an overflow rebuilds the
                // same header set.
                headers.putDateHeader("Date");
                // get headers
                bufferIndex += headers.getAll(buffer, bufferIndex);
                buffer[bufferIndex++] = '\r';
                buffer[bufferIndex++] = '\n';
                out.setHeader(buffer,0,bufferIndex);
                bufferisLargeEnough = true;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // A doubled buffer is allocated locally, so the thread-specific buffer keeps its
                // old size for later calls.
                bufferLength <<= 1;
                buffer = new byte[bufferLength];
                bufferisLargeEnough = false;
            }
        } while (! bufferisLargeEnough); 
    }
        
    HttpServiceHandler getHandler() {
        return handler;
    }

    public Object clone() {
        try {
            return super.clone();
        }
        catch (Exception ignore) {
            //fall through - can't happen
        }
        // Reached only if super.clone throws, which cannot happen since this class implements
        // Cloneable.
        return null;
    }
    
    /**
     * Add a session cookie. 
     *
     * @param session A SessionData object representing the current session.
     * @param request A servlet or filter request object.
     */
    public void setHttpSession(SessionData session, HttpServiceRequest request) {
        this.request = request;
        this.session = session;
        
        // We need to automatically add a session cookie here.
        // if session is active & using cookies & is session new
        if (session != null && 
            ((SessionContextImpl)session.getSessionContext()).isSessionTrackingActive() &&
            ((SessionContextImpl)session.getSessionContext()).isUsingCookies() && 
            session.isNew()) {
            addCookie(this.session.getCookie());
        }
    }

    /**
     * Encode the URL using sessionid.
     *
     * @param url A url string to be put into a reference. 
     */
    public String encodeUrl(String url) {
        // request is the one passed to setHttpSession; it is null after next until a session is
        // set again.
        if ((session != null) && ((SessionContextImpl)session.getSessionContext()).
            shouldEncodeURL(url, session,request))
            return insertSessionIdIntoURL(url, session.getId());
        else
            return url;
    }

    /**
     * Encode the redirect URL using sessionid.
     *
     * @param url A url string to be put into a reference. 
     */
    public String encodeRedirectUrl(String url) {
        if ((session != null) && 
            ((SessionContextImpl)session.getSessionContext()).shouldEncodeURL(url, session, request))
            return insertSessionIdIntoURL(url, session.getId());
        else
            return url;
    }

    String insertSessionIdIntoURL(String url, String sessionId) {
        int len = url.length();
        int aRefPosition = 0;
        boolean quit = false;
        char aChar;
        for (aRefPosition = 0; aRefPosition < len; aRefPosition++) {
            aChar = url.charAt(aRefPosition);
            // The session id goes before the first ';', '?' or '#', so it ends up in the path
            // part. For example, "a/b?x=1" with id "7" becomes "a/b;$sessionid$7?x=1". With none
            // of these characters it is appended at the end.
            if (aChar == ';' || aChar == '?' || aChar == '#') {
                quit = true;
                break;
            }
        }
        
        // quit is only true after a break inside the bounds, so aRefPosition < len always holds
        // here.
        if (quit && aRefPosition < len) { // found ; ? or #
            return url.substring(0, aRefPosition) +
                ";$sessionid$" + sessionId + 
                url.substring(aRefPosition, len);
        }
        else {
            return url + ";$sessionid$" + sessionId;
        }
    }

    /**
     * Returns the content length the output stream reports, -1 when it is unknown.
     */
    public int getEntityBytes() {
        return out.getContentLength();
    }
}
