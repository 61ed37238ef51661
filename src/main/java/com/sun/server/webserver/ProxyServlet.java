package com.sun.server.webserver;

import com.sun.server.http.HttpServletContext;
import com.sun.server.log.http.HttpLog;
import com.sun.server.util.CacheReplacer;
import com.sun.server.util.CacheReplacerImpl;
import com.sun.server.util.DiskCache;
import com.sun.server.util.DiskCacheImpl;
import com.sun.server.util.FetchContents;
import com.sun.server.util.ThreadLocal;
import com.sun.server.util.URLContents;
import com.sun.server.util.URLContentsImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.net.www.http.HttpClient;
import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

/**
 * Servlet acting as an HTTP proxy, with an optional disk cache.
 */
public class ProxyServlet extends HttpServlet implements FetchContents {

    // CONSTANTS
    private static final String CACHE_FILE = "cache";

    // Thread local key under which the current request is kept while fetching through the cache
    private static final String PROXYSERVLET_REQUEST = "com.sun.server.webserver.ProxyServlet.REQUEST";

    // SERVLET ATTRIBUTES
    private HttpServiceParameters params;
    private HttpServletContext sc;

    private static HttpLog proxyLog = null;

    private static ProxyProperties pp = null;

    private DiskCache diskCache;

    private CacheReplacer cr = new CacheReplacerImpl();


    /**
     * Initialize the servlet. It reads in the proxy properties from
     * the http service.
     * @param config The ServletConfig object.
     */

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        sc = (HttpServletContext)getServletContext();
        params = (HttpServiceParameters)(sc.getService().getParameters());
        pp = ((HttpService)sc.getService()).getProxyProperties();

        boolean cacheDiskOn = pp.getDiskCacheOn();

        HttpURLConnection.setFollowRedirects(true);

        setProxy();
        setProxyLog();

        if( cacheDiskOn )
            createDiskCache();
    }


    /**
     * Process the request from the client. The requested URL is fetched,
     * from the disk cache where possible, and the result is sent back.
     * @param req Contains the request information sent by the client.
     * @param resp Contains the response that is sent back to the client.
     * @exception ServletException Thrown if there is error in the servlet
     * 				   execution.
     * @exception IOException Thrown, if there is any IO related problem.
     */
    public void
    service (
        HttpServletRequest req,
        HttpServletResponse resp) throws ServletException, IOException {

        URL url = new URL(req.getRequestURI());

        String pragma = req.getHeader("Pragma");

        boolean cacheDiskOn = pp.getDiskCacheOn();

        DiskCache dc;

        synchronized( this ) {
            if( !cacheDiskOn )
                diskCache = null;
            if( cacheDiskOn && diskCache == null )
                createDiskCache();
            dc = diskCache;
        }
        if ( ( req.getMethod().equals ("POST") )
            || (req.getHeader("Cookie") != null)
            || (req.getHeader("cookie") != null)
            // request contains a query string
            || (url.getFile().indexOf("?") != -1))
            cacheDiskOn = false;
        if( pragma != null && pragma.equalsIgnoreCase( "no-cache" ) &&
            cacheDiskOn && dc != null )
            dc.remove( url );

        get(url, req, resp, cacheDiskOn, dc);

        if (proxyLog != null)
            proxyLog.write((HttpRequest)req, (HttpResponse)resp);
    }


    public String
    getServletInfo () {
        return "This Servlet is responsible for acting as a http proxy.";
    }


    public URLContents
    fetch (URL url) throws IOException {
        HttpRequest req =
            (HttpRequest)ThreadLocal.get( PROXYSERVLET_REQUEST );
        if (req != null)
            return processConnection (url, req);
        else
            throw new IOException();
    }

    public void
    createDiskCache()
    {
        synchronized( this ) {
            diskCache = new DiskCacheImpl(
                pp.getDiskCachePath() + File.separator + CACHE_FILE,
                pp.getDiskCacheSize(), cr, pp.getRamCacheEntrySize(), 102400 );
        }
    }


    /**
     * Set the proxy used for outgoing Http connections if a proxy host
     * is configured in the proxy properties; otherwise unset it.
     * @see com.sun.server.webserver.ProxyProperties
     */
    static void setProxy () {
        if( pp == null )
           return;

        if( pp.getHttpProxyHost() != null ) {
	    Hashtable props = System.getProperties();
	    debug( "Setting proxy to " + pp.getHttpProxyHost() + ":" + 
		 pp.getHttpProxyPort() );
	    props.put( "http.proxyHost", pp.getHttpProxyHost() );
	    props.put( "http.proxyPort", pp.getHttpProxyPort() );
	    props.put( "http.proxySet", "true" );
	    HttpClient.resetProperties();
        }
	else
	    delProxy();
    }


    static void setProxyLog() {
        if( pp == null )
            return;

	try {
            if( pp.getProxyLogLevel() == 0 )
                proxyLog = null;
            else {
                FileOutputStream fos = new FileOutputStream( pp.getProxyLog() );
                proxyLog = new HttpLog( fos );
                proxyLog.setLevel( pp.getProxyLogLevel() );
            }
	} catch( IOException e ) {
	    e.printStackTrace();
	    proxyLog = null;
	}
    }



    /**
     * Unset the proxy.
     * @see setProxy()
     */
    static void delProxy() {
        Hashtable props = System.getProperties();
        props.remove( "http.proxyHost" );
        props.remove( "http.proxyPort" );
        props.put( "http.proxySet", "false" );
        HttpClient.resetProperties();
    }


    private void
    get(URL url, HttpServletRequest req, HttpServletResponse resp, 
        boolean useCache, DiskCache dc ) throws IOException {

        URLContents uc = null;

        try {
            debug("in get ");
            if( useCache ) {
                ThreadLocal.put( PROXYSERVLET_REQUEST, req );
                uc = dc.getReadLockedContents( url, this );
                ThreadLocal.put( PROXYSERVLET_REQUEST, null );
            } else {
                debug("dc disabled");
                uc = processConnection( url, req );
            }

            debug("calling write page for " + url);
            writePage (uc, resp);

        } catch( FileNotFoundException fnf ) {
        resp.sendError( HttpServletResponse.SC_NOT_FOUND,
            "The requested URL " + url.toString() + " was not found." );
        } catch( SocketException sf ) {
                resp.sendError(
                               HttpServletResponse.SC_BAD_GATEWAY,
                               "Unable to reach proxy host."
                               );
        } catch( UnknownHostException uh ) {
                resp.sendError(
                               HttpServletResponse.SC_BAD_GATEWAY,
                               "Unable to reach URL through proxy host."
                               );
        } catch( IOException e ) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } finally {
            if( useCache && uc != null ) 
                dc.dropReadLock( uc );
        }
    }    


    private URLContents
    processConnection(URL url, HttpServletRequest req) throws IOException {
        boolean direct = false;
        Object o = null;

        URLContentsImpl urlContents = null;
        boolean c = true;

        debug("in process connection");

        // A host inside the firewall is reached without the proxy, on this connection alone.
        if( pp.matchHostInsideFirewall( url.getHost() ) != null ) {
            direct = true;
        }

        URLConnection urlC = direct ? url.openConnection( Proxy.NO_PROXY )
                                    : url.openConnection();
        ((HttpURLConnection)urlC).setInstanceFollowRedirects(false);

        debug("setting req headers");
        setRequestHeaders( urlC, req );
        debug("after req headers");

        if (req.getMethod().equals("POST")) {
            debug("Method is POST");
            urlC.setDoOutput(true);
            InputStream tmpIn = req.getInputStream();
            PrintStream out = new PrintStream(urlC.getOutputStream());
            for (int i=req.getContentLength(); i-- > 0;) {
                int read = tmpIn.read();
                    if (read < 0) {
                        break;
                    }
                    else
                        out.write(read);
                }
            out.close();
        }
        try {
            InputStream tmp = urlC.getInputStream();
        } catch( FileNotFoundException fnf ) {
            // an authorization challenge is passed on to the client
            if( ((HttpURLConnection)urlC).getResponseCode() ==
                HttpURLConnection.HTTP_UNAUTHORIZED ) {
            } else {
                throw fnf;
            }
        }
        debug("got input stream from " + url);

        urlContents = new URLContentsImpl( urlC );

        HttpURLConnection huc = (HttpURLConnection)urlC;

        debug("huc URL is " + huc.getURL());
        debug("redirect is set to " + huc.getInstanceFollowRedirects());

        urlContents.setResponseCode( huc.getResponseCode() );
        urlContents.setResponseMessage( huc.getResponseMessage() );

        if( huc.getResponseCode() != HttpURLConnection.HTTP_OK )
            c = false;

        debug("Response code is " + huc.getResponseCode());

        // Dont cache if a location header field has been set
        String location = urlC.getHeaderField( "Location" );
        debug( location );

        if( location != null )
          c = false;

        // Dont cache if the reply says no-cache
        String pragma = urlC.getHeaderField( "Pragma" );
        debug( pragma );
            
        if( pragma != null && pragma.equalsIgnoreCase( "no-cache" ) )
            c = false;

        // Dont cache if the reply contains this.
        String cacheControl = urlC.getHeaderField( "Cache-Control" );
        debug( cacheControl );
            
        if( cacheControl != null &&
            cacheControl.equalsIgnoreCase( "no-cache" ) )
            c = false;
        
        // Dont cache if the reply sets a cookie
        String setCookie = urlC.getHeaderField( "Set-Cookie" );
        debug( setCookie );
            
        if( setCookie != null )
            c = false;

        urlContents.setCacheable( c );

        urlContents.setHeaders(getHeaders(urlC));

        return urlContents;
    }


    private void
    writePage (URLContents uc, HttpServletResponse resp) throws IOException {

        debug("getting contents from URLContents for " + uc.getURL());

        InputStream urlIn = uc.getContents();

        debug("got contents from " + uc.getURL());
        debug("set status to " + uc.getResponseCode());
        setStatus( uc, resp );

        debug("set reply headers");
        Hashtable ht = uc.getHeaders();
        if (ht == null)
            setReplyHeaders (uc, resp);
        else
            setReplyHeaders (ht, resp);

        debug("writing contents back");

        OutputStream os = resp.getOutputStream();
        try {
             for (int read; ((read = urlIn.read()) != -1); os.write(read));
        } catch( SocketException ee ) {
            if( ((HttpResponse)resp).getStatus() != HttpURLConnection.HTTP_UNAUTHORIZED )
               throw ee;
 
        }

        urlIn.close();
        os.close();
    }

    /**
     * Go through all request headers set them as request properties in the
     * URLConnection
     * @param conn the URLConnections which needs to get the request headers
     *             set on it.
     * @param request The HttpServletRequest which has gone through the servlet
     *             pipeline
     */
    private void
    setRequestHeaders( URLConnection conn, HttpServletRequest request ) {

        URL url = conn.getURL();

        Enumeration e = request.getHeaderNames();
        while( e.hasMoreElements() ) {
            String s = (String)e.nextElement();
            String val = request.getHeader( s );

            /* If getting a POST don't send any content length
             * as the content length gets set by URLConnection.
             */
            if( !request.getMethod().equals("GET") &&
                s.startsWith("Content-length"))
              continue;
            /*
             * These headers are dropped by the proxy as they are
             * pertinent to the connection between the proxy and
             * client, not proxy and server.
             */
            else if( s.startsWith("Proxy-Connection") ||
                     s.startsWith("Proxy-connection") ||
                     s.startsWith("proxy-connection")) {
              continue;
            } else if ( s.startsWith("Connection") ||
                        s.startsWith("Host")       ||
                        s.startsWith("connection") ) {
              continue;
            }
            conn.setRequestProperty (s, val);
        }
    }


    /**
     * We set the reply headers that we send back to the client by getting
     * from the
     * URLContents object the content type, the content length and the last
     * modified date.
     * @param ui URLContents which has the currently updated information about
     *           a URLConnection.
     * @param resp HttpServletResponse which is going to go to the client.
     */
    private void
    setReplyHeaders (URLContents ui, HttpServletResponse resp)
        throws IOException {
        resp.setHeader ("Content-type", ui.getContentType());
        int cl = ui.getContentLength();
        long lastMod = ui.getLastModifiedDate();

        debug("Setting headers: " + cl + " " +
                     ui.getContentType() + " " + lastMod);

        if (cl > 0)
            resp.setHeader ("Content-length", String.valueOf(cl));
        resp.setHeader ("Last-modified",  String.valueOf(lastMod));
    }


    /**
     * Copies every header of the table into the reply.
     * @param headers the header names and values to send
     * @param resp HttpServletResponse which is going to go to the client.
     */
    private void
    setReplyHeaders (Hashtable headers, HttpServletResponse resp)
        throws IOException {
            Enumeration e = headers.keys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                resp.setHeader(key, (String)headers.get(key));
            }
    }


    /**
     * Sets the reply status from the fetched contents.
     * @param uc the fetched contents
     * @param resp HttpServletResponse which is going to go to the client.
     */
    private void
    setStatus (URLContents uc, HttpServletResponse resp) {
        resp.setStatus (uc.getResponseCode(), uc.getResponseMessage());
    }


    private static void
    debug( String s ) {
    }


    private Hashtable
    getHeaders(URLConnection urlC) {
        Hashtable result = new Hashtable(10);
        int i = 1;
        while (true) {
            String key = urlC.getHeaderFieldKey(i++);
            if (key == null)
                break;
            String value = urlC.getHeaderField(key);
            if (!key.equals("NULLKEY"))
                result.put(key, value);
        }
    return result;
    }

}
