/*
 * Proxies ftp requests: the request URI is parsed as a full URL, rejected unless its protocol is
 * ftp, then opened either directly when the host matches the inside-firewall list or via ftp proxy
 * system properties filled from the service's proxy properties. The connection's header fields and
 * content type are copied onto the response, and the body is streamed across in 1 KB chunks. init
 * must run first, since service depends on the context and proxy properties it fetches. The system
 * properties written here are JVM-wide, so every component in the process sees them.
 */
package com.sun.server.webserver;

import com.sun.server.http.HttpServletContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.net.ftp.FtpLoginException;
import sun.net.www.protocol.ftp.FtpURLConnection;

public class FtpProxyServlet extends HttpServlet
{
    private HttpServiceParameters params;
    private HttpServletContext sc;
    private ProxyProperties pp;
    private String FtpProxyHost;
    private int  FtpProxyPort;
    private boolean proxyEnabled=false;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        sc = (HttpServletContext) getServletContext();
        // These casts require the context to be an HttpServletContext and the service an
        // HttpService; any other type throws ClassCastException and init fails.
        params = (HttpServiceParameters)sc.getService().getParameters();
        pp= (((HttpService)sc.getService()).getProxyProperties());

        // Icon directory for ftp listings.
        Hashtable props = System.getProperties();
        props.put("ftpProxyIconDir", "/system/icons/");
    }

    public String getServletInfo()
    {
        return "This Servlet is responsible for ftp proxy.";
    }

    public void service(HttpServletRequest req, HttpServletResponse res)
                    throws ServletException, IOException
    {
        InputStream in=null;
        ServletOutputStream out;
        URL url;
        URLConnection uc;

        try
        {
            debug("proxy servlet begin");

            // Determine url.
            url=new URL(req.getRequestURI());
            if (!"ftp".equalsIgnoreCase(url.getProtocol()))
            {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                              "Only ftp URLs are supported");
                return;
            }

            debug("setting up proxy");
            // A non-null result is Proxy.NO_PROXY for a direct connection; null means the proxy
            // system properties were set instead.
            Proxy direct = checkProxy(url);

            // Open stream; a host inside the firewall is reached without the proxy.
            uc= (direct != null) ? url.openConnection(direct) : url.openConnection();

            debug("getting input stream");
            in=uc.getInputStream();

            debug("getting output stream");
            out=res.getOutputStream();

            // Set headers.
            debug("setting response headers");
            // Headers are set before any body byte is written, so they still reach the client.
            setResponseHeader(uc, res);

            // Transfer file.
            debug("copying stream");
            copyStream(in,out);

            // Nulling after the close keeps the finally block from closing the stream a second
            // time.
            in.close();
            in=null;
        }

        catch (FtpLoginException fle)
        {
            // Couldn't login to ftp server.
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                          "Cannot login to FTP service");
        }
        catch (FileNotFoundException fnf)
        {
            // The exception message becomes the error text sent to the client.
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                          fnf.getMessage());
        }
        finally
        {
            // in stays null when the failure came before getInputStream returned, such as a bad
            // URL or a failed login.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Returns the proxy to open a connection to a host inside the firewall
     * with (none), or null to use the proxy system properties, set here.
     */
    private Proxy checkProxy(URL url)
    {
        // Any non-null result counts as a match; the string itself is only passed to debug.
        String s = pp.matchHostInsideFirewall(url.getHost());
        if (s != null)
        {
            debug("PROXY Matched " + s);
            return Proxy.NO_PROXY;
        }
        else
        {
            debug("PROXY not matched");
            // Nothing in service clears these properties, so they stay in force for later
            // requests.
            setProxy();
            return null;
        }
    }

    /**
     * Set the ftp proxy system properties from the proxy properties,
     * unless a proxy is already enabled or no proxy host is configured.
     */
    private void setProxy()
    {
        if (proxyEnabled)
        {
            return;
        }

        // Set proxy host and port.
        if (pp.getFtpProxyHost() != null)
        {
            debug ("Setting proxy to " + pp.getFtpProxyHost() + ":" +
                pp.getFtpProxyPort());
            Hashtable props = System.getProperties();
            props.put("ftpProxyHost", pp.getFtpProxyHost());
            props.put("ftpProxyPort", pp.getFtpProxyPort());
            props.put("ftpProxySet", "true");
        }
    }

    private void delProxy() 
    {
        debug("Removing ftp proxy");
        Hashtable props = System.getProperties();
        props.remove("ftpProxyHost");
        props.remove("ftpProxyPort");
        props.put("ftpProxySet", "false");
    }

 
    private void debug(String s)
    {
    }

    private void setResponseHeader(URLConnection uc, HttpServletResponse res)
    {
        // Set headers.
        int n=1;
        String key;
        String val;

        if (uc instanceof FtpURLConnection)
        {
            debug(((FtpURLConnection)uc).getProperties().toString());
        }
        // Header indices start at 1, and the loop ends at the first index without a key; n++
        // inside getHeaderField keeps each value paired with its key.
        while ((key=uc.getHeaderFieldKey(n))!=null)
        {
            val=uc.getHeaderField(n++);
            if ((key!=null)&&(val!=null))
            {
                debug("Setting header: " + key + ", " + val);
                res.setHeader(key, val);
            }
        }

        // Get MIME type from extension.
        res.setContentType(uc.getContentType());
    }

    private void copyStream(InputStream in, ServletOutputStream out)
            throws IOException
    {
        int readLen;
        // read may fill less than the buffer, so only readLen bytes are written; a 2500-byte file
        // goes out as 1024, 1024 and 452 bytes before read returns -1.
        byte buf[]= new byte[1024];

        while ((readLen=in.read(buf))!=-1)
        {
            out.write(buf, 0, readLen);
        }
    }
}
