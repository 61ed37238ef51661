package examples;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An example servlet for the servlet runner: answers a GET or a POST
 * with its "greeting" init parameter, the request URI and then the
 * request's parameters (query or posted form), one "name=value" line
 * each.
 */
public class SimpleServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	res.setContentType("text/plain");
	PrintWriter out = res.getWriter();
	// Without a "greeting" init parameter this prints "null".
	out.println(getInitParameter("greeting"));
	out.println("uri: " + req.getRequestURI());
	Enumeration names = req.getParameterNames();
	while (names.hasMoreElements()) {
	    String name = (String)names.nextElement();
	    // Only the first value of a repeated parameter is printed.
	    out.println(name + "=" + req.getParameter(name));
	}
	out.close();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	// A POST gets the same answer; its posted form parameters appear through getParameterNames
	// like those of a query.
	doGet(req, res);
    }
}
