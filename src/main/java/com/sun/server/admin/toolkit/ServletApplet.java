package com.sun.server.admin.toolkit;

/**
 * An Interface which all our servlet applets must implement.  This keeps
 * them flexible with the rest of the servlet implementation while allowing
 * the servlet to know when to take applet-related action.
 *
 */
public interface ServletApplet {

    // relative URI to admin servlet
    public static final String SERVLET_URI="/servlet/admin";

    /**
     * The servet applet was notified that the server was down.
     *
     * The applet should notify the user and make the UI NOT sensitive.  And in fact,
     * the administration servlet may notify the user even if the applet
     * doesn't do something useful
     */
    public void serverDown(ServletClient origin);

    /**
     * Logout
     */
    public void logout();

}
