package examples;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * An example servlet for the servlet runner: counts the requests of a
 * session (kept by its cookie) and answers "visits: n".
 */
public class SessionServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	// With create true the session exists after this call, so the count below is null only on the
	// session's first request.
	HttpSession session = req.getSession(true);
	Integer visits = (Integer)session.getValue("visits");
	// A missing count means this is the first request of the session, which counts as 1.
	visits = new Integer((visits == null) ? 1 : visits.intValue() + 1);
	session.putValue("visits", visits);
	res.setContentType("text/plain");
	PrintWriter out = res.getWriter();
	out.println("visits: " + visits);
	out.close();
    }
}
