package com.sun.server.admin.toolkit;

import java.awt.Component;

/**
 * An Interface which all our administration applets should implement
 */
public interface ConfigApplet {

    /**
     * Parameter names an admin applet looks up for the target server and its state.
     */
    public static final String PARAM_SERVER = "admin.server";
    public static final String PARAM_SERVER_STATE = "admin.server.state";
    public static final String PARAM_SERVICE = "admin.service"; //optional
    public static final String PARAM_SERVICE_STATE = "admin.service.state"; //optional
   
    /**
     * Parameter names for reaching the admin servlet and the credentials to send it.
     */
    public static final String PARAM_ADMIN_SERVLET = "admin.servlet";
    public static final String PARAM_ADMIN_SERVLET_PORT = "admin.servlet.port";
    public static final String PARAM_USERNAME= "admin.username";
    public static final String PARAM_PASSWORD= "admin.password";
  
    /**
     * Parameter names for the UI category and section.
     */
    public static final String PARAM_UI_CATEGORY = "admin.ui.category";
    public static final String PARAM_UI_SECTION = "admin.ui.section";

    // optional init args to be communicated through the servlet client
    // to the service via the admin protocol
    public static final String PARAM_INIT_ARGS = "admin.init.args";
    
    /**
     * Command words naming what an admin request acts on. Each is a fixed string, so a changed
     * spelling gives a different command.
     */
    public static final String CMD_SERVER = "server";
    public static final String CMD_SERVICE = "service";
    public static final String CMD_PROPERTIES = "properties";
    public static final String CMD_ACLS = "acl";
    public static final String CMD_GROUPS = "group";
    public static final String CMD_USERS = "user";
    public static final String CMD_SERVLETS = "servlet";
    public static final String CMD_AUTHENTICATION = "authentication";
    public static final String CMD_CERTIFICATES = "certificate";
    public static final String CMD_PRODUCT_INFO = "productInfo";
    
    /**
     * Check to see if it's okay to stop the applet.
     * @return true if it's all right to stop the applet
     */
    public boolean okToStop();

    /**
     * Get a dialog that can be presented to the user when they try to
     * window-close the applet's dialog.
     * @return null if there are no unsaved changes and thus no need to inform the
     * user;  otherwise returns a Component containing the message
     */
    public Component getUnsavedChangesDialog();

    /**
     * Get the name of the help file to display when the 
     * user presses the help button the applets's dialog
     */
    public String getHelpFile();

    /**
     * Set the name of the help file to display when the 
     * user presses the help button the applets's dialog
     */
    public void setHelpFile(String file);

}
