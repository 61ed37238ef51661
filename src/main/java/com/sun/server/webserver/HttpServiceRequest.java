package com.sun.server.webserver;

import com.sun.server.webserver.session.SessionContextImpl;
import com.sun.server.webserver.session.SessionData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.InvalidRequestException;
import sun.servlet.http.MessageBytes;
import sun.servlet.http.MessageString;
import sun.servlet.http.MimeHeaders;

/**
 * One instance is reused for successive requests. next() and reset() clear per-request state.
 * scheme and exMethod are cleared by neither, and reset() also leaves pathTranslated, accept and
 * acceptable alone.
 */
public class HttpServiceRequest extends HttpRequest implements Cloneable {
    private MessageBytes requestPath;
    private String authType;
    private String exMethod;    // method override set via setMethod
    private String scheme; // scheme ( HTTP/HTTPS) for this request

    private String pathTranslated;

    // Accept headers
    private HttpAccept           accept;
    private HttpAcceptCharset    acceptCharset;
    private HttpAcceptLanguage   acceptLanguage;
    private HttpAcceptEncoding   acceptEncoding;

    // Session Management
    private boolean sessionIdFromURL = false;
    private boolean sessionIdFromCookie = false;

    /** The session context used for this HttpRequest reuse round */
    protected SessionContextImpl sessionContext;

    /** The Response used for this HttpRequest reuse round */
    protected HttpServiceResponse response;

    /** The HttpSession for this request */
    protected SessionData session;

    private int majorVersion;
    private int minorVersion;
    private boolean majorVersionCached = false;
    private boolean minorVersionCached = false;
    private String query;
    private String chunkedString;

    /**
     * Constructs a client request.
     */
    public HttpServiceRequest() {
	// Use an HttpInputStream as the request input stream.
	in = new HttpInputStream();
    }

    /**
     * Sets the scheme of this request, unless one is already set.
     * 
     * @param s scheme to be associated with the request
     */
    public void setScheme (String s) {
	// The first scheme set wins and stays for the life of the object.
	if (scheme == null)
	    scheme = s;
    }


    /**
     * Recycle the HttpRequest instance to start fresh.
     */
    public void reset() throws IOException {
        requestPath = null;
        sessionIdFromURL = false;
        sessionIdFromCookie = false;
        response = null;
        session = null;
	query = null;
        super.reset();
    }

    /**
     * Returns the raw, unparsed request field.
     * @return MessageBytes
     */
    public MessageBytes getRequestPath() { 
        // A path set by setRequestPath, such as the one stripped of a session id, takes precedence
        // over the parsed one.
        return requestPath != null ? requestPath : super.getRequestPath(); 
    }

    /**
     * Returns the corresponding translated <B><I>path</I></B> value.  It
     * converts the parsed <B><I>pathInfo</I></B> to a file system path that
     * corresponds to the logical <I>path</I> within the context.
     * @return the translation path as described above, or <code>null</code>
     * if cannot be translated.
     */
    public String getPathTranslated() {
	// Cached until setPathInfo or next() clears it.
	if (pathTranslated == null) 
	    pathTranslated = super.getPathTranslated();
	return pathTranslated;
    }


    /**
     * Sets the extra path info and clears the cached translated path.
     * @param info - Path information.
     */
    public void setPathInfo(String info) {
	pathTranslated = null;
	super.setPathInfo(info);
    }

    /**
     * Sets the extra path info and clears the cached translated path.
     * @param info - Path information.
     * @param off - Offset into path.
     * @param len - Length of path.
     */
    public void setPathInfo(byte[] info, int off, int len) {
	pathTranslated = null;
	super.setPathInfo(info, off, len);
    }

    public void setRequestPath(MessageBytes path) {
	requestPath = path;
    }

    // Override protected field
    void setParameters(Dictionary parameters) {
        this.params = parameters;
    }

    /**
     * Returns the HTTP method used for this request.
     */
    public String getMethod() {
	return (exMethod != null ? exMethod : super.getMethod());
    }
  
    // Sets an HTTP method override
    void setMethod(String method) {
	exMethod = method;
    }

    /**
     * Advance to the next client request.
     * 
     * @return true if there is another client request.
     * @throws IOException on an unrecoverable I/O error.
     * @throws InvalidRequestException invalid request headers.
     */
    public boolean next() throws IOException, InvalidRequestException {

	// Caches are cleared before super.next() so the version and query getters read the new
	// request.
	pathTranslated = null;

        // Clear all state
        sessionIdFromURL = false;
        sessionIdFromCookie = false;
        session = null;
        requestPath = null;
	acceptable = true;
	accept = null;
	acceptCharset = null; acceptLanguage = null; acceptEncoding = null;
	majorVersionCached = false;
	minorVersionCached = false;
	query = null;

        boolean ret = super.next();

	// HTTP/1.1 and later 1.x requests without a Host header are rejected. This check runs even
	// when super.next() returned false.
	if (getMajorVersion() == 1 && getMinorVersion() > 0) {
	    if (getHeader("Host") == null)
		throw new InvalidRequestException();
	}

        if (ret) {
            if ((sessionContext != null) && sessionContext.isSessionTrackingActive() && sessionContext.isUsingURL()) {
                // With URL session tracking on, the id is resolved now. extractURLSessionId strips
                // it from the request path before the request is handled further.
                requestedSessionID = getRequestedSessionId();
            }
            return true;
        }
	return false;
    }

    /**
     * Returns the raw input stream underlying this request.
     */
    InputStream getRawInputStream() {
	return ((HttpInputStream) this.in).getRawInputStream();
    }

    // Override protected field
    void setHeaders(MimeHeaders mh) {
        headers = mh;
    }

    /**
     * Gets the scheme (http[s]) for this request
     * data object.
     */
    public String getScheme () {
	return scheme;
    }

    /**
     * Clones the underlying request data object.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the chunked encoded string for this request
     * data object.
     */
    public String getChunkedString () {
	return chunkedString;
    }

    /**
     * Sets the chunked encoded string for this request
     * data object.
     */
    public void setChunkedString (String data) {
	this.chunkedString = data;
    }


    /**
    * Sets the input stream of this request. This is generally the
    * connection stream.
    */
    public void setInputStream(InputStream input) throws IOException {
	in.init(input);
    }


    /**
     * Returns the accept header of this request
     * data object.
     */
    public HttpAccept getAccept () {
	return accept;
    }

   /**
     * Sets the accept header of this request
     */
    public void setAccept(HttpAccept acc) {
	accept = acc;
    }

    /**
     * Returns the Http Accept Charset header of this request
     * data object.
     */
    public HttpAcceptCharset getAcceptCharset () {
	return acceptCharset;
    }

   /**
     * Sets the Http Accept-Charset header of this request
     */
    public void setAcceptCharset(HttpAcceptCharset acc) {
	acceptCharset = acc;
    }

    /**
     * Returns the Http Accept-Language header of this request
     * data object.
     */
    public HttpAcceptLanguage getAcceptLanguage () {
	return acceptLanguage;
    }

   /**
     * Sets the Http Accept-Language header of this request
     */
    public void setAcceptLanguage(HttpAcceptLanguage acc) {
	acceptLanguage = acc;
    }

    /**
     * Returns the Http Accept-Encoding header of this request
     * data object.
     */
    public HttpAcceptEncoding getAcceptEncoding () {
	return acceptEncoding;
    }

   /**
     * Sets the Http Accept-Encoding header of this request
     */
    public void setAcceptEncoding(HttpAcceptEncoding acc) {
	acceptEncoding = acc;
    }

    /**
     * Returns true if this request contains a media type requested by the user-agent.
     */
    public boolean isAcceptable (String contenttype) {
	// Sticky: once any content type is rejected, this returns false until next() resets it.
	if ((accept != null) && (!accept.isAcceptable (contenttype))) acceptable = false;
	return acceptable;
    }
    private boolean acceptable = true;

    // Session Manager methods
    
    /**
     * Sets the underlying request.
     */
    protected void setRequest(HttpRequest request){
	super.setRequest(request);
    }

    public void setSessionContext(SessionContextImpl sessionContext) {
	this.sessionContext = sessionContext;
    }
    
    public void setResponse(HttpServiceResponse response) {
	this.response = response;
    }
    
    /** 
     * Return the session associated with this Request, creating
     * one if necessary.
     */
    public HttpSession getSession(boolean create) {
        // Requires sessionContext and response to be set. Lookup order is the current valid
        // session, then the requested id, then a new session.
        if (session != null && session.isValid()) {
            return session;
        }
        
        // isRequestedSessionIdValid assigns session as a side effect; this return depends on that.
        if (isRequestedSessionIdValid()) {
            return session; 
        }

        if (create) {
            session = sessionContext.createNewSessionData();
            
            // If the client supports cookies, mark cookie support as
            // determined for the new session.
            if(cookiesSupported())
                session.setCookieSupportDetermined(true);
            
	    Cookie c = createSessionCookie(session.getId());
            session.setCookie(c);
        } else {
            // Without create, the session is dropped and the response is told there is none.
            session = null;
        }

        // Let the response know about the session (or its absence).
        response.setHttpSession(session,this);
        
        return session;
    }
    
    protected Cookie createSessionCookie(String sid) {
	Cookie c =  new Cookie(sessionContext.getSessionCookieName(),sid);
	c.setComment(sessionContext.getSessionCookieComment());
	c.setMaxAge(sessionContext.getSessionCookieMaxAge());
	// The domain is set only when one is configured; otherwise the cookie carries no domain.
	if (sessionContext.getSessionCookieDomain() != null)
	    c.setDomain(sessionContext.getSessionCookieDomain());
	c.setPath(sessionContext.getSessionCookiePath());
	c.setSecure(sessionContext.getSessionCookieSecure());
	return c;
    }

    /**
     * For example "/a;$sessionid$XYZ;p?q=1" gives "XYZ" and leaves the path "/a;p?q=1". The offset
     * assumes URL_SESSIONID_SPECIFIER_LENGTH is the length of the searched literal.
     */
    public String extractURLSessionId() {

        // Look for a session id in the URL path
        String p = getRequestPath().toString();
        if (p == null)
            return null;

        // Look for our URL Session ID specifier (";$sessionid$")
	int sidSpec = p.indexOf(";$sessionid$");

	// No match
	if (sidSpec < 0)
	    return null;

        // Ignore a specifier that lies past the end of the URL path.
        if (sidSpec >= getURLEnd(p)) {
            return null;
        }

	// Extract the id into a new string.
	int argPosition = sidSpec + SessionContextImpl.URL_SESSIONID_SPECIFIER_LENGTH;
	int argEnd = getURLArgumentEnd(p, argPosition); 
	String sid = p.substring(argPosition, argEnd);

	// Path without the argument (unused; recomputed below)
	if (argEnd < p.length())
	    p.substring(0, sidSpec).concat(p.substring(argEnd));
	else
	    p.substring(0, sidSpec);

        // Re-issue the new path.
	String pWithoutArgument = removeURLArgument(getRequestPath().toString());

 	// Replaces the request path, so later getRequestPath calls see the path without the id.
 	setRequestPath (new MessageString (pWithoutArgument));

        return sid;
    }

    public String removeURLArgument(String p) {
 	if (p == null)
 	    return null;

        // Look for our URL Session ID specifier (";$sessionid$")
	int sidSpec = p.indexOf(";$sessionid$");

	// No match
	if (sidSpec < 0)
	    return p;

        // Ignore a specifier that lies past the end of the URL path.
        if (sidSpec >= getURLEnd(p)) {
            return p;
        }

	// Extract the id into a new string.
	int argPosition = sidSpec + SessionContextImpl.URL_SESSIONID_SPECIFIER_LENGTH;
	int argEnd = getURLArgumentEnd(p, argPosition); 

        // Remove only the session id argument; keep whatever follows it
        // (e.g. a query or fragment).
	if (argEnd < p.length())
	    return p.substring(0, sidSpec) + p.substring(argEnd);
	else
	    return p.substring(0, sidSpec);

    }

    /**
     * returns the ending position of the URL.
     * This means the index of the first of the following chars: #?
     */
    static int getURLEnd(String url) {
	// Returns the length when there is no '#' or '?'. For example "/x?y" gives 2 and "/x" gives 2.
	int len = url.length();
	int i = 0;
	for (i = 0; i < len; i++) {
	    char c = url.charAt(i);
	    if (c == '#' || c == '?' ) {
		break;
	    }
	}
	return i;
    }

    /**
     * Return the ending index for a given sid argument in a URL.
     */
    static int getURLArgumentEnd(String url, int start) {
	// Also stops at ';' so any path parameters after the id are kept.
	int len = url.length();
	int i = start;
	for (i = start; i < len; i++) {
	    char c = url.charAt(i);
	    if (c == ';' || c == '#' || c == '?' ) {
		break;
	    }
	}
	return i;
    }

    /**
     * Returns the requested session id, taken from the URL and/or
     * the session cookie.
     */
    public String getRequestedSessionId() {
        Cookie[] cookies;
        Cookie reqCookie = null;
        String urlId = null;

        // Resolved once per request and cached afterwards.
        if (requestedSessionID != null)
            return requestedSessionID;

        if (sessionContext.isUsingURL()) {
	    // Look for a session id in the URL
	    requestedSessionID = extractURLSessionId();
	    urlId = requestedSessionID;
	    if(requestedSessionID != null) 
		sessionIdFromURL = true;
        }

        // A matching cookie overrides an id taken from the URL. If several cookies match, the last
        // one wins.
        if (sessionContext.isUsingCookies()) {
            cookies = getCookies();
            if(cookies != null) {
                for(int i=0; i<cookies.length; i++) {
                    if(cookies[i].getName().equals(
                            sessionContext.getSessionCookieName()))
                        reqCookie = cookies[i];
                }
            }
            if(reqCookie != null) {
                requestedSessionID = reqCookie.getValue();
		sessionIdFromCookie = true;
	    }
        }

	// If a URL id was given and the resulting id is not valid,
	// fall back to the id from the URL.
	if(sessionIdFromURL && !isRequestedSessionIdValid()) {
	    requestedSessionID = urlId;
	    sessionIdFromCookie = false;
	}

        return requestedSessionID;
    }    
    
    public boolean isRequestedSessionIdFromCookie() {
	// The source flags are meaningful only after resolution, hence the call first.
	if(getRequestedSessionId() == null)
	    return false;
	return sessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromUrl() {
	if(getRequestedSessionId() == null)
	    return false;
        return sessionIdFromURL;
    }
    
    public boolean isRequestedSessionIdValid() {
        if (isRequestedSessionIdFromCookie() || isRequestedSessionIdFromUrl()) {
            // Not a pure query: it replaces session, possibly with null, marks it not new, records
            // where the id came from, updates its access data and tells the response.
            session = (SessionData)sessionContext.getSession(requestedSessionID);
            if(session != null) {
                session.setNew(false);
                session.setCookieSupportDetermined(true);
                
                if(isRequestedSessionIdFromCookie()) 
                    session.setCookieSupported(true);
                else
                    session.setCookieSupported(false);
                    
                if(isRequestedSessionIdFromUrl()) 
                    session.setUsingURL(true);
                else
                    session.setUsingURL(false);
                    
                session.accessSessionData();
                response.setHttpSession(session,this); 
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get the Http Major Version number (if HTTP request)
     *
     * @return the Major Version number
     */
    public int getMajorVersion () {
      // Cached until next() clears the flag.
      if (!majorVersionCached)
    	majorVersion = super.getMajorVersion ();
      majorVersionCached = true;

      return majorVersion;
    }

   /**
     * Get the Http Minor Version number (if HTTP request)
     *
     * @return the Minor Version number
     */
    public int getMinorVersion () {
      if (!minorVersionCached)
    	minorVersion = super.getMinorVersion ();
      minorVersionCached = true;

      return minorVersion;
    }

    /**
    * Get the query string for this request
    * @return the query string
    */
    public String getQueryString () {
	// Cached until next() or reset(). A null result is fetched again on each call.
	if (query == null)
	    // compute once and cache
	    query = super.getQueryString ();
	return query;
    }

    // Override package protected method
    void setQueryString (String query) {
	this.query = query;
    }
}
