/*
 * Admin commands for a service's servlet manager: reporting its servlet properties and per-servlet
 * status, and adding, updating and removing servlet entries keyed servlet.<name>.<attribute>. Add
 * and update edit a clone of the manager's properties narrowed to one servlet. The shared table is
 * changed for good only after updateServletProps has applied load and startup changes without
 * error; the clone is then merged back and the manager saves. updateServletProps merges the new
 * values into the live table for the duration of those changes, and puts the affected keys back if
 * any change throws.
 */
package com.sun.server.http.admin;

import com.sun.server.Service;
import com.sun.server.ServletManager;
import com.sun.server.http.AdminServlet;
import com.sun.server.util.ExProperties;
import com.sun.server.util.TypeUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;

/**
 * This class encapsulates administrative operations which can be
 * applied to a servlet manager.
 */
public class ServletAdmin {
  /**
   * Every servlet attribute key starts with this prefix, followed by the servlet name and a dot.
   */
  private static final String SERVLET_PREFIX = "servlet.";

    // Reusable resources
    private StringBuffer sb = new StringBuffer();

    /**
     * Writes the manager's whole property set with save. Then, for each key ending in ".code", it
     * writes info, loaded and autoloaded lines. A final servlets.names line joins every name
     * found.
     */
    public void get(AdminServlet admin, ServletOutputStream out,
                    ExProperties params)	throws IOException {
        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }

        ServletManager manager = service.getServletManager();
        if (manager == null) {
            admin.fail(out, "Service has no servlet manager");
            return;
        }

        ExProperties properties =
            (ExProperties) manager.getServletProperties();

        admin.succeed(out);
        properties.save(out, null);

        String servletNamesDelimiter = "";
        StringBuffer servletNames = new StringBuffer();

        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
        	String key = (String) keys.nextElement();
        	if (key.endsWith(".code")) {
        		// The name is every part between the first and last segments, so
        		// "servlet.a.b.code" yields "a.b" and dotted names survive.
        		String[] keyParts = TypeUtil.stringToArray(key, ".");

       			// The buffer is an instance field reused across calls, so it is cleared for each
       			// key.
       			sb.setLength(0);
       			String namePartsDelimiter = "";
        		for (int i = 1; i < keyParts.length - 1; i++) {
         			sb.append(namePartsDelimiter).append(keyParts[i]);
         			namePartsDelimiter = ".";
        		}
        		String name = sb.toString();

       			servletNames.append(servletNamesDelimiter).append(name);
       			servletNamesDelimiter = "|";

       			String servletAttributePrefix = SERVLET_PREFIX + name + ".";

       			boolean autoloaded = manager.isAutoloaded(name);

       			boolean loaded = false;
       			// A servlet counts as loaded only when the manager returns an instance for it.
       			Servlet servlet = manager.getServlet(name);
       			String info = "";
       			if (servlet != null) {
        			loaded = true;
        			info = servlet.getServletInfo();
        			if (info == null) {
          				info = "";
        			}
       			}
       			// Info always ends with a newline, so print ends the line itself. A null or
       			// missing info gives a bare "servlet.x.info=" line.
       			if (!info.endsWith("\n")) {
         			info += "\n";
       			}

       			out.print( servletAttributePrefix + "info=" + info );
       			out.println( servletAttributePrefix + "loaded="
                             + (loaded ? "true" : "false") );
       			out.println(servletAttributePrefix + "autoloaded="
                            + (autoloaded ? "true" : "false") );
        	}
        }
        // For servlets "a" and "b.c" this prints "servlets.names=a|b.c", in the table's
        // enumeration order.
        out.println( "servlets.names=" + servletNames );
    }    

    /**
     * Refuses a name whose .code key already exists. Success is written before the merge and save,
     * so nothing after it can change the reply.
     */
    public void add(AdminServlet admin, ServletOutputStream out,
                    ExProperties params)
            throws IOException {
        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }

        ServletManager servletManager = service.getServletManager();

        ExProperties servletProps =
            (ExProperties) servletManager.getServletProperties();
        // Work happens on a clone, so a failed add leaves the manager's table as it was.
        ExProperties clonedProps = (ExProperties) servletProps.clone();

        String name = params.getProperty("name");

        String codeProperty = SERVLET_PREFIX + name + ".code";
        Object o = clonedProps.get(codeProperty);
        if (o != null) {
            admin.fail(out, "Cannot add servlet " + name + " " + "because it already exists");
            return;
        }

        // Deletions recorded during an add are collected in a throwaway set and ignored.
        Throwable t =
            updateServletProps(admin, servletManager, name, params, clonedProps, new ExProperties());
        if (t != null) {
            // Some throwables carry no message, so their toString is used instead.
            String errMsg = t.getMessage() == null ? t.toString() : t.getMessage();
            admin.fail(out, "Cannot add servlet " + name + ": " + errMsg);
            return;
        }

        admin.succeed(out);
        // The clone holds only the new servlet's keys, so merging adds them without touching other
        // servlets.
        servletProps.merge(clonedProps);
        servletManager.save();
    }

    /**
     * Unlike add, the name is not required to exist already. Empty codebase or initArgs values are
     * collected so they can be deleted after the merge.
     */
    public void update(AdminServlet admin, ServletOutputStream out, ExProperties params)
            throws IOException {
        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }

        ServletManager servletManager = service.getServletManager();

        ExProperties servletProps = (ExProperties) servletManager.getServletProperties();
        ExProperties clonedProps = (ExProperties) servletProps.clone();

        String name = params.getProperty("name");

        // keep track of deleted keys
        ExProperties deletedProps = new ExProperties();

        Throwable t =
            updateServletProps(admin, servletManager, name, params, clonedProps, deletedProps);

        if (t != null) {
            String errMsg = t.getMessage() == null ? t.toString() : t.getMessage();
            String temp = "Cannot update servlet " + name + ": " + errMsg;
            admin.fail(out, temp);
            if ( AdminServlet.isDebugging() ) {
                AdminServlet.debug(temp);
                t.printStackTrace();
            }
            return;
        }

        // merge the updated servlet props into the servlet properties;
        // this takes care of adding and overwriting properties
        servletProps.merge(clonedProps);

	// now take care of removing properties
        Enumeration e = deletedProps.propertyNames();
        // Merging cannot drop keys that the clone merely lacks, so deleted attributes are removed
        // from the shared table here.
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          servletProps.remove(key);
        }

        // Unlike add, the save happens before success is written.
        servletManager.save();

        admin.succeed(out);
    }
    
    /**
     * Deletes six known attribute keys for the name, then unloads the servlet, drops it from
     * startup and saves.
     */
    public void remove(AdminServlet admin, ServletOutputStream out, ExProperties params)
        throws IOException
    {
        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }
	
        ServletManager servletManager = service.getServletManager();
	
	// get the servlet properties
	Hashtable servletProps = (ExProperties) servletManager.getServletProperties();
	
        String name = params.getProperty("name");

        try {
            // remove the entries from the servlet properties
            servletProps.remove(SERVLET_PREFIX + name + ".code");
            servletProps.remove(SERVLET_PREFIX + name + ".codebase");
            servletProps.remove(SERVLET_PREFIX + name + ".initArgs");
            servletProps.remove(SERVLET_PREFIX + name + ".bean");
            servletProps.remove(SERVLET_PREFIX + name + ".jarFile");
            servletProps.remove(SERVLET_PREFIX + name + ".description");
	    servletManager.unloadServlet(name);
	    servletManager.removeServletStartup(name);
            servletManager.save();

            // response
            admin.succeed(out);
            return;
            
        } catch (Exception ex) {
            // If any step throws, it is logged and reported, but keys already removed stay
            // removed.
            admin.getEventLog().write(ex);
            admin.getEventLog().flush();
            admin.fail(out, "Cannot remove servlet " + name + ": " +
                       ex.getMessage());
        }
    }

    /**
     * Returns null on success or the exception that stopped the change. A parameter that is absent
     * from params leaves the stored attribute unchanged.
     */
    private Exception updateServletProps(AdminServlet admin,
					 ServletManager servletManager,
					 String name,
					 ExProperties params,
					 ExProperties clonedProps,
                                         ExProperties deletedProps) {
        String servletAttributePrefix = SERVLET_PREFIX + name + ".";

        String description = params.getProperty(servletAttributePrefix + "description");
        String code =        params.getProperty(servletAttributePrefix + "code");
        String codeBase =    params.getProperty(servletAttributePrefix + "codebase");
        String initArgs =    params.getProperty(servletAttributePrefix + "initArgs");
        String autoloaded =  params.getProperty(servletAttributePrefix + "autoloaded");
        String loaded = 	 params.getProperty(servletAttributePrefix + "loaded");
        String bean =        params.getProperty(servletAttributePrefix + "bean");
        String jarFile =     params.getProperty(servletAttributePrefix + "jarFile");

        // keep only the properties about the current servlet
        for (Enumeration e = clonedProps.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(servletAttributePrefix) == false) {
                clonedProps.remove(key);
            }
        }

        if (description != null) {
            clonedProps.put(servletAttributePrefix + "description", description);
        }
        if (code != null) {
            clonedProps.put(servletAttributePrefix + "code", code);
        }

        // "codeBase", "initArgs", "bean", "jarfile" are optional

        // if the users wants to delete codeBase, initArgs
        // the value should be empty string
		
        if (codeBase != null && codeBase.equals("")) {
			
          // delete the property
          clonedProps.remove(servletAttributePrefix + "codebase");

	  // keep track
	  deletedProps.put(servletAttributePrefix + "codebase", "");

        } else if (codeBase != null) {

          clonedProps.put(servletAttributePrefix + "codebase", codeBase);

        }

        // initArgs follows the same empty-means-delete rule as codebase.
        if (initArgs != null && initArgs.length() == 0) {
          clonedProps.remove(servletAttributePrefix + "initArgs");

	  // keep track
	  deletedProps.put(servletAttributePrefix + "initArgs", "");

        } else if (initArgs != null) {

          clonedProps.put(servletAttributePrefix + "initArgs", initArgs);

        }

	// bean and jarFile have no delete form; an empty value is stored as it is.
	if (bean != null) {
          clonedProps.put(servletAttributePrefix + "bean", bean);
	}

	if (jarFile != null) {
          clonedProps.put(servletAttributePrefix + "jarFile", jarFile);
	}

	// the manager reads these settings when it loads the servlet; a failed load takes them back
	ExProperties liveProps = (ExProperties) servletManager.getServletProperties();
	// A snapshot taken before the merge, used to restore each key if loading fails.
	ExProperties oldProps = (ExProperties) liveProps.clone();
	liveProps.merge(clonedProps);

	Exception ex = null;
	try {
	  // Boolean.valueOf treats only a case-insensitive "true" as true, so any other given value
	  // removes the startup entry.
	  if (autoloaded != null) {
	    if (Boolean.valueOf(autoloaded).booleanValue() == true) {
	      servletManager.addServletStartup(name);
	    } else {
	      servletManager.removeServletStartup(name);
	    }
	  }
	  // The same parsing applies: "true" loads the servlet, and any other given value unloads it.
	  if (loaded != null) {
	    if (Boolean.valueOf(loaded).booleanValue() == true) {
	      servletManager.getAndLoadServlet(name);
	    } else {
	      servletManager.unloadServlet(name);
	    }
          }
	} catch (Exception exception) {
	  ex = exception;
	  // Each key the merge touched is reset to its old value, or removed if it did not exist
	  // before the merge.
	  for (Enumeration e = clonedProps.propertyNames(); e.hasMoreElements();) {
	    String key = (String) e.nextElement();
	    if (oldProps.get(key) == null) {
	      liveProps.remove(key);
	    } else {
	      liveProps.put(key, oldProps.get(key));
	    }
	  }
          admin.getEventLog().write(ex);
	  admin.getEventLog().flush();
	}

        return ex;
    }
}
