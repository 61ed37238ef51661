/*
 * Builds a service's descriptive and run-as settings from its PropertyConfig, starting from fixed
 * defaults and overriding them with the service.* keys. The constructor reads name and description
 * directly, resolves the server root from a system property, then calls load. load sets the
 * remaining fields, swaps the active trace set and, when tracing is on, dumps every property by
 * key. The object registers itself as an observer of the config, and update passes later
 * notifications to load in reload mode, where only the trace dump runs.
 */
package com.sun.server;

import com.sun.server.util.ExProperties;
import com.sun.server.util.ServerTracer;
import com.sun.server.util.Sort;
import com.sun.server.util.TracerManager;

import java.io.File;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

//------------------------------------------------------------------------
//
// Class:       "ServiceParameters"
//
// Description: Holds the parameters of a service, read from its
//              configuration.
//
//------------------------------------------------------------------------

public class ServiceParameters implements Observer {

    /**
     * Fallbacks kept until the configuration supplies a value; load passes the current field as
     * the default for each lookup, so an absent key leaves these in place.
     */
    static final String DEFAULT_NAME = "unknown";
    static final String DEFAULT_DESCRIPTION = "Unconfigured Service";
    static final String DEFAULT_VERSION = "unknown";
    static final String DEFAULT_VENDOR = "unknown";

    private Service service;
    private String name = DEFAULT_NAME;
    private String description = DEFAULT_DESCRIPTION;
    private String version = DEFAULT_VERSION;
    private String vendor = DEFAULT_VENDOR;
    /**
     * Left null when service.user or service.group is not configured, since load reads those keys
     * without a default.
     */
    private String user;
    private String group;

    /**
     * Absolute form of the server.root system property, or null when that property is unset.
     */
    private String serviceRoot;

    //--------------------------------------------
    // Tracing parameters.
    //--------------------------------------------

    private String traceNames;    // id of traces turned on

    //--------------------------------------------
    // Tracing support
    //--------------------------------------------

    private ServerTracer tracer = new ServerTracer("ServiceParameters");

    //--------------------------------------------------------------------
    // Method:      Constructor
    //--------------------------------------------------------------------

    public ServiceParameters(Service service) {
        // Get the config file so we only have to ask for it once

        PropertyConfig config = service.getConfiguration();

        this.service = service;

        // The null check is needed because setName rejects null; an absent service.name keeps
        // DEFAULT_NAME.
        String serviceName = config.getProperty("service.name");
        if (serviceName != null)
            setName(serviceName);

        // Whatever getProperty returns here, null included, is stored, because setDescription has
        // no null check, so this can replace DEFAULT_DESCRIPTION before load runs.
        setDescription(config.getProperty("service.description"));

	serviceRoot = System.getProperty("server.root");
	if (serviceRoot != null) {
	    // Slashes become the platform separator before the path is made absolute, so on Windows a
	    // relative value such as server/root becomes server\root resolved against the working
	    // directory.
	    serviceRoot = serviceRoot.replace('/', File.separatorChar);
	    serviceRoot = new File(serviceRoot).getAbsolutePath();
	}

	// Load the rest of the properties.

	load(config.getProperties());

	// When a reload happens, this will be updated

	config.addObserver(this);
    }

    //--------------------------------------------------------------------
    // Method:      getService
    //--------------------------------------------------------------------

    public Service getService() {
        return service;
    }

    //--------------------------------------------------------------------
    // Method:      getServiceRoot
    //--------------------------------------------------------------------

    public String getServiceRoot() {
	return serviceRoot;
    }

    //--------------------------------------------------------------------
    // Method:      setService
    //--------------------------------------------------------------------

    private void setService(Service service) {
        this.service = service;
    }

    //--------------------------------------------------------------------
    // Method:      getName
    //--------------------------------------------------------------------

    public String getName() {
        return name;
    }

    //--------------------------------------------------------------------
    // Method:      setName
    //--------------------------------------------------------------------

    private void setName(String name) {
        // Rejects null so the name field, which starts at DEFAULT_NAME, never holds null.
        if (name == null)
            throw new IllegalArgumentException();
        this.name = name;
    }

    //--------------------------------------------------------------------
    // Method:      getDescription
    //--------------------------------------------------------------------

    public String getDescription() {
        return description;
    }

    //--------------------------------------------------------------------
    // Method:      setDescription
    //--------------------------------------------------------------------

    private void setDescription(String description) {
        this.description = description;
    }

    //--------------------------------------------------------------------
    // Method:      getVersion
    //--------------------------------------------------------------------

    public String getVersion() {
        return version;
    }

    //--------------------------------------------------------------------
    // Method:      setVersion
    //--------------------------------------------------------------------

    private void setVersion(String version) {
        // Like setName and setVendor, this rejects null so the field keeps a non-null value.
        if (version == null)
            throw new IllegalArgumentException();
        this.version = version;
    }

    //--------------------------------------------------------------------
    // Method:      getVendor
    //--------------------------------------------------------------------

    public String getVendor() {
        return vendor;
    }

    //--------------------------------------------------------------------
    // Method:      setVendor
    //--------------------------------------------------------------------

    private void setVendor(String vendor) {
        if (vendor == null)
            throw new IllegalArgumentException();
        this.vendor = vendor;
    }

    //--------------------------------------------------------------------
    // Method:      getUser
    // Description: Returns the (UNIX) userid to run as.
    //--------------------------------------------------------------------

    public String getUser() {
        return user;
    }
    
    //--------------------------------------------------------------------
    // Method:      setUser
    // Description: Sets the (UNIX) userid to run the service under.
    //--------------------------------------------------------------------

    private void setUser(String value) {
        user = value;
    }

    //--------------------------------------------------------------------
    // Method:      getGroup
    // Description: Returns the (UNIX) groupid to run under.
    //--------------------------------------------------------------------

    public String getGroup() {
        return group;
    }

    //--------------------------------------------------------------------
    // Method:      setGroup
    // Description: Sets the (UNIX) groupid to run as.
    //--------------------------------------------------------------------

    private void setGroup(String value) {
        group = value;
    }

    //--------------------------------------------------------------------
    // Method:      load
    //--------------------------------------------------------------------

    private void load(ExProperties config) {
	load(config, false);
    }

    /**
     * With reload false, fields and traces are set from config; with reload true only the trace
     * dump below runs, so values that arrive through update leave every field unchanged.
     */
    private void load(ExProperties config, boolean reload) {

	if (!reload) {

	    // Each lookup passes the current field as its default, so keys absent from config keep the
	    // value the constructor already set.
	    setName(config.getProperty("service.name", name));
	    setDescription(
		config.getProperty("service.description", description));
	    setVersion(config.getProperty("service.version", version));
	    setVendor(config.getProperty("service.vendor", vendor));
	    setUser(config.getProperty("service.user"));
	    setGroup(config.getProperty("service.group"));

	    //------------------------------------------
	    // Update list of turned on traces.
	    //------------------------------------------

	    // Turn off currently active traces.

	    TracerManager.setTracing(traceNames, false);

	    // Turn on new traces.

	    traceNames = config.getProperty("service.trace");
	    // The old set is switched off before service.trace is read, so a trace name dropped from
	    // the new list does not stay on; on the first load the old set is still null.
	    TracerManager.setTracing(traceNames, true);
	}

	//------------------------------------------
	// Trace configuration parameters.
	//------------------------------------------

        if (tracer.isTracing())  {
	    // sort the config properties for trace
		Enumeration keys =  config.keys();
		// Assumes every key is a String and that keys() yields exactly size() entries, since the
		// array is sized from one and filled from the other.
		String[] fields = new String[config.size()];
		int i = 0;
		while (keys.hasMoreElements())
			fields[i++] = (String) keys.nextElement();
		Sort.quickSort(fields); 
		// the message buffer
	        String lineSep = System.getProperty("line.separator") + " ";
	        // In the buffer the first entry gets two leading spaces and each later one a line
	        // break plus two spaces, because lineSep already ends in a space and one more is
	        // added; keys a=1 and b=2 become "  a=1", a line break, then "  b=2".
	        String separator = "  ";
		StringBuffer buf = new StringBuffer(500);
		boolean firstTime = true;
		for (i=0; i< fields.length; i++) {
			buf.append(separator).append(fields[i]).append("=")
			   .append(config.getProperty(fields[i]));
			if (firstTime) {
				separator = lineSep + " ";
				firstTime = false;
			}
		}
		// The reload flag selects the label, "new" on the constructor path and "update" on the
		// observer path. The buffer follows lineSep, whose trailing space gives the first entry
		// one more leading space than the rest.
		tracer.trace(lineSep + getName()+ ": Load (" + 
				((reload)?"update":"new") +"):" +
				lineSep + buf.toString());
        }
    }

    //--------------------------------------------------------------------
    // Method:      update
    // Description: Used to trap configuration changes when edited.
    //--------------------------------------------------------------------

    public void update(Observable config, Object o) {
        try {
            // A notification whose argument is not an ExProperties is dropped by the empty catch;
            // otherwise only the reload-mode trace dump runs.
            load((ExProperties)o, true);
        } catch (ClassCastException cce) {
        }
    }
}
