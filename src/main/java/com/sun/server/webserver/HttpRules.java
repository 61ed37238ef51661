package com.sun.server.webserver;

import com.sun.server.util.StringMatchResult;
import com.sun.server.util.StringMatcher;
import com.sun.server.util.TypeUtil;

import java.io.IOException;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.MessageBytes;

/**
 * Class HttpRules is used to parse and get the service path/servlet name
 */
public
class HttpRules {
    /**
     * PREFIX_LEN is the byte count parseThePath() skips, so both must stay in step.
     */
    private final String PREFIX = "/servlet/";
    private final int PREFIX_LEN = PREFIX.length();

    // throws IOException if sending an error response fails
    protected String parsePath(HttpServiceRequest request, 
                               HttpServiceResponse response, 
                               HttpServiceHandler handler, 
                               HttpService service)
        throws IOException {
            

        String path;
        String servletName;
        StringMatchResult result = null;

        // This is also where servlet chaining is set up.
        
        path = request.getRequestPath().toString();
    
        // Without configured aliases, this request uses the
        // /servlet/ alias -- default mapping
        StringMatcher servletAliases = handler.getServletAliases();
        HttpServiceParameters parameters = (HttpServiceParameters)service.getParameters();
        // The default /servlet/ mapping applies only when no aliases are configured and the
        // request is not a proxy request handled by this service.
        if (servletAliases == null && (!parameters.getEnableProxy() || 
                                       !request.isProxyRequest()))
            {
                if (path.startsWith(PREFIX)) {
                    // if the request looks something like /servlet/Name/name2/name3
                    // then the /servlet/Name is the valid part and /name2/name3
                    // becomes the path info.
                    // result.servletName is the Name retrieved here.
                    String pathInfo = "/";
                    // The string path info set below replaces whatever parseThePath() set. For
                    // example, "/servlet/Name/a/b" ends with path info "/Name".
                    servletName = parseThePath(request.getRequestPath(), request);
                    pathInfo += servletName;
                    request.setPathInfo(pathInfo);
                    // servlet path is set to a non-null value
                    request.setServletPath(PREFIX.substring(0,PREFIX_LEN-1));
                    servletName = "invoker";
                } else {
                    // Anything that didn't qualify above is a file request.
                    request.setPathInfo(path);
                    servletName = "file";
                }
            } else {
    
                if (parameters.getEnableProxy() && 
                    request.isProxyRequest()) {
                    ProxyProperties pProps = 
                        service.getProxyProperties();
                    handler.proxyRequestParse(path);
                    if (path.startsWith("http")) 
                        result = new StringMatchResult("http://",path,
                                                       pProps.getHttpProxyServlets());
                    else if (path.startsWith("ftp")) 
                        result = new StringMatchResult("ftp://",path,
                                                       pProps.getFtpProxyServlets());
                    else {
                        response.sendError(HttpServiceResponse.SC_BAD_REQUEST);
                        return null;
                    }
                } else {
                    
                    if (servletAliases != null)
                        result = servletAliases.match(path);
                    
                    // Reached with a null result only when no alias matches; an error response is
                    // sent and null returned.
                    if (result == null) {
                        // We couldn't find the string in our list of alias strings.  
                        // send 400 bad request
                        response.sendError(HttpServiceResponse.SC_BAD_REQUEST);
                        return null;
                    } 
                    else if (result.isDisabled()) {
                        // Someone is trying to access a disabled servlet 
                        response.sendError(HttpServiceResponse.SC_SERVICE_UNAVAILABLE);
                        return null;
                    }
                }

                
                // supports servlet chaining, value of the map in 
                // servletalias.properties file is comma seperated e.g., 
                // /yy=connStatic,chain1,chain2 etc
                servletName = null;
                String[] servletChain = null;
                String serverName = (String)result.getTarget();
                
                // A comma in the target means a chain. The first name is served now, and position
                // 0 is recorded on the response. For example, "connStatic,chain1,chain2" gives
                // servletName "connStatic".
                if (serverName.indexOf(",") != -1) {
                    servletChain = createChain(serverName);
                    response.setServletChain(servletChain);
                    response.setPositionInChain(0);
                    servletName = servletChain[0];
                } else {
                    servletName = serverName;
                }
                
                
                //
                // Basically, the same thing occurs when I'm parsing the path
                // If the requested path was '/js/branch/button.gif' 
                // and we had a mapping for "js", then the result would be
                // result.alias = 'js'
                // result.servlet = whatever servlet was mapped to 'js'
                // result.rest = '/branch/button.gif'
                //
                // now, from this information, I need to recreate not only the 
                // virtual path,
                // '/js/branch/button.gif', but also the real path!
                // which would be [servlet-docdir]/branch/button.gif
                // Figure out what we need.
                //
                
                String theAlias = result.getMatchedPath();
                String theRest = result.getRest();


                // A '*' alias is an extension match: the first character of rest is dropped and
                // the extension appended. Alias "*.jsp" with rest "/x" gives alias "/" and rest
                // "x.jsp", so path info becomes "/x.jsp". An empty alias throws here.
                if (theAlias.charAt(0) == '*') {
                    // we to do a partial extension match, so set alias to '/' and
                    // the extension to rest.
                    String ext = theAlias.substring(1);
                    theAlias = "/";
                    String partial = theRest.substring(1);
                    theRest = partial + ext;
                }


                //
                // Now, set the real path to the document root stated in our 
                // config parameters.
                handler.setDocRoot(parameters.getDocRoot(null));
                // This must follow the default setDocRoot above, since it replaces it for a
                // virtual host.
                if (parameters.vhostHint && 
                    parameters.getEnableVirtualHosts()) 
                    handler.setDocRoot(request.getHeader("Host"), servletName,
                                       theRest);
                
                
                //
                // And finally, we parse out the appropriate servlet path and path 
                // info
                // The servlet path is only ever not /, when you have explicitly 
                // stated
                // a /qualified path map.
                // if servlet path = "/" then everything is the path path info
                //

                if (theAlias.equals("/")) {
                    // put everything back into the path info
                    // don't prefix a slash if the path already had it
                    int pathlen = path.length();
                    int restlen = theRest.length();
                    // When path is exactly "/" followed by rest, e.g. path "/a/b" with rest "a/b",
                    // the original path is reused. Otherwise a "/" is prefixed.
                    if (pathlen - restlen == 1 && 
                        path.charAt(0) == '/' &&
                        path.regionMatches(1, theRest, 0, restlen)) {
                        // Don't prefix a slash, path info already has one
                        request.setPathInfo(path);
                    } else {
                        request.setPathInfo("/" + theRest);
                    }
        
                } else {
                    // We have a valid servlet path
                    request.setServletPath(theAlias);
                    // And if theRest was something leftover, then that was our path
                    // info
                    request.setPathInfo((theRest.length() > 0) ? 
                                        theRest : null);
                }
            }
        
        // null is returned only after an error response has been sent.
        return servletName;
    }

    private String[] createChain(String s) {
        return TypeUtil.stringToArray(s,",");
    }

    /*
     * returns the servlet name as well as set path info
     * this function assumes that the request path will start with
     * /servlet/ and the servlet name will startwith non-zero character
     * returns an empty string if servlet name is not present
     */
    private String parseThePath(MessageBytes rpath, HttpRequest request) {

        // Requires the request path to start with PREFIX, which the caller checks. The name is the
        // bytes between the prefix and the next '/' or the end. "/servlet/Name/a/b" gives "Name"
        // with path info "/a/b", and "/servlet/" gives "".
        int i=0;
        int offset, len, slen, plen;
        byte [] data = rpath.getBytes();

        // the data should at least have /servlet/ path
        offset = rpath.getOffset()+PREFIX_LEN;
        len = rpath.getLength()-PREFIX_LEN;

        i=offset;

        for (; i < offset+len; i++) {
            if (data[i] == '/')
                // search for first /
                break;
        }

        if (i < offset+len) {
            slen = offset+len-i;
            // found / so path info
            request.setPathInfo(data,i, slen);
        } else {
            i = offset+len;
        }

        plen = i-offset;
        // The high-byte constructor maps each byte to one char with a zero high byte.
        return new String(data, 0, offset, plen);
    }

}
