package sun.servlet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Loads servlet classes from a directory (falling back to the class path)
 * and keeps one initialized instance per servlet name, so two names for
 * one class are two servlets. A servlet is initialized once, with the
 * config given on its first load.
 */
public class ServletLoader {

    // The class loader for the servlet directory
    protected ClassLoader classLoader;

    // Servlet name to loaded and initialized servlet
    protected Hashtable servlets = new Hashtable();

    /**
     * Constructs a loader for the servlet classes in the given
     * directory.
     */
    public ServletLoader(String dir) {
	// If the directory cannot be made a URL, the loader has no URLs and finds classes only through
	// its parent, that is, on the class path.
	URL[] urls = new URL[0];
	try {
	    urls = new URL[] { new File(dir).toURI().toURL() };
	}
	catch (MalformedURLException ex) {
	    ex.printStackTrace();
	}
	// The parent is asked first, so a class on the class path wins over one of the same name in
	// the directory.
	classLoader = new URLClassLoader(urls, 
					 ServletLoader.class.getClassLoader());
    }

    /**
     * Returns the servlet named by its class name, as loadServlet(name,
     * name, config).
     */
    public Servlet loadServlet(String name, ServletConfig config)
	throws ServletException
    {
	return loadServlet(name, name, config);
    }

    /**
     * Returns the servlet of the given name, loading, instantiating
     * and initializing an instance of the given class with the given
     * config if it is not loaded yet.
     * @exception ServletException if the class cannot be loaded or
     * instantiated, is not a servlet, or its init fails
     */
    public synchronized Servlet loadServlet(String name, String className,
					    ServletConfig config)
	throws ServletException
    {
	// Lookup is by servlet name, not class; for a name already loaded, className and config are
	// ignored.
	Servlet servlet = (Servlet)servlets.get(name);
	if (servlet != null) {
	    return servlet;
	}
	try {
	    Class c = classLoader.loadClass(className);
	    // The class needs a public no-argument constructor; a class that is not a Servlet fails
	    // the cast, which the Exception handler turns into a ServletException.
	    servlet = (Servlet)c.newInstance();
	}
	catch (Exception ex) {
	    throw new ServletException("Cannot load servlet " + className + 
				       ": " + ex);
	}
	catch (LinkageError ex) {
	    // LinkageError covers bad class files and missing dependencies, which are not Exceptions.
	    throw new ServletException("Cannot load servlet " + className + 
				       ": " + ex);
	}
	// Only a servlet whose init succeeded is kept
	servlet.init(config);
	servlets.put(name, servlet);
	return servlet;
    }

    /**
     * Returns an Enumeration of the loaded servlets.
     */
    public Enumeration getServlets() {
	return servlets.elements();
    }

    /**
     * Returns an Enumeration of the names of the loaded servlets.
     */
    public Enumeration getServletNames() {
	return servlets.keys();
    }
}
