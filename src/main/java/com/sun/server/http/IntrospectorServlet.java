package com.sun.server.http;

import com.sun.server.util.BeansUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that maps HTTP request parameters onto
 * bean property setter methods.  For example, if there
 * are two methods of the following type:
 *
 *      public void setName(String value);
 *      public void setAge(int value);
 *
 * A request for this servlet made with the parameters
 * "name=Mrs.%20Jones&age=43" would call these two setter
 * methods, strings values "Mrs. Jones" and "43" mapped
 * to the appropriate primitive data types.
 *
 * All servlets that wish to support introspection should
 * extend this class.
 */

public abstract class IntrospectorServlet extends HttpServlet implements
    SingleThreadModel
{
    /**
     * SingleThreadModel keeps two requests from running service() on one instance at once, so the
     * setter fields are not shared across concurrent requests.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        // Datastructures may need to be reset
        reset();

        // Get all the parameter names and their arguments
        Properties props = new Properties();
        Enumeration names = req.getParameterNames();
        while (names.hasMoreElements())
        {
            String name = (String) names.nextElement();
            // getParameter returns only the first value of a repeated parameter.
            props.put(name, req.getParameter(name));
        }

        // Use introspection to set all Properties
        BeansUtil.setProperties(this, props);
    }

    public abstract void reset();

    public String getServletInfo() {
        return "A servlet that sets request properties using " +
            "introspection";
    }
}
