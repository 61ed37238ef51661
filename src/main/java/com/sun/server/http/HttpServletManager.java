package com.sun.server.http;

import com.sun.server.ServletConfigImpl;
import com.sun.server.ServletManager;
import com.sun.server.http.security.HttpSecurity;
import com.sun.server.log.TraceLog;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP specific servlet manager.
 */
public class HttpServletManager extends ServletManager
{
    // The HTTP servlet context
    private ServletContext      servletContext;

    // The HTTP service
    private HttpService         service;


    /**
     * Constructs a new servlet manager for the specified service.
     */
    public HttpServletManager(HttpService service)
        throws IOException
    {
        super(service);
        this.service = service;

        // Create the servlet context
        servletContext = new HttpServletContext(service, this);
    }

    /**
     * Logs Throwable to the error file.
     */
    public void logError(Throwable ex) {
        TraceLog errorLog = service.getErrorLog();
        // Either log may be null; the message is then dropped. Each write is flushed at once.
        if (errorLog != null) {
            errorLog.write(ex);
            errorLog.flush();
        }
    }

    /**
     * Logs an event message to the event log.
     */
    public void logEvent(int level, String msg) {
        TraceLog eventLog = service.getEventLog();
        if (eventLog != null) {
            eventLog.write(level, msg);
            eventLog.flush();
        }
    }

    /**
     * Returns a servlet config object.
     */
    public ServletConfig getServletConfig(Properties initProps) {
        // All servlets share the single HTTP context.
        return new ServletConfigImpl(servletContext, initProps);
    }

    /**
     * Access control call that is executed before allowing the
     * servlet service() to be called.
     */
    public boolean checkAcl(String user, ServletRequest request,
        ServletResponse response)
        throws IOException
    {
        HttpSecurity security = service.getHttpSecurity();

        // With no security object, every servlet call is allowed.
        if (security == null) {
            return true;
        }
        else {
            // The casts require HTTP request and response objects; others raise
            // ClassCastException.
            return security.checkAccess(user, (HttpServletRequest) request,
                (HttpServletResponse) response);
        }
    }
}
