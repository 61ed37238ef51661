package com.sun.server;

import com.sun.server.util.ExProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;

/**
 * This represents all the properties that accessible to a particular
 * service, read from the property files of one or more directories.
 * Within each set of directories, the system default property files
 * are loaded first, then all the other property files.
 * @See systemDefaults.properties
 */
public class PropertyConfig extends Observable implements FilenameFilter {

    /**
     * Files with this name are loaded before every other property file, so any other file can
     * override their keys.
     */
    private static final String DEFAULT_PROPS = "systemDefaults.properties";
    private static final String PROPFILE_SUFFIX = ".properties";
    /**
     * getProperty and getProperties never consult this config. It is only stored and returned.
     */
    private PropertyConfig defaultConfig;

    /**
     * <tt>propFiles</tt> maps property filenames to <tt>PropertyFile</tt> objects.
     */
    private Hashtable propFiles = new Hashtable();

    /**
     * <tt>propFileByPropName</tt> maps a property name to its <tt>PropertyFile</tt>
     * object.
     */
    private Hashtable propFileByPropName = new Hashtable();

    /**
     * This constucts a PropertyConfig with the given <tt>serviceName</tt>.
     * The serviceName is appended to the server's config directory to form the
     * configuration directory for loading properties.
     * @param serviceName the name of the service for which property
     *                    objects need to be loaded.
     */
    public PropertyConfig(String serviceName) {
	this(serviceName, false);
    }

    /**
     * This constructs a PropertyConfig with the given parameters
     * <tt>serviceName</tt>. The serviceName is appended to the
     * server's config directory to form the configuration directory for
     * loading properties. If the parameter <tt>loadDefaults</tt>
     * is set to true, the default configuration is also loaded,
     * otherwise not.
     * @param serviceName the name of the service for which property
     *                    objects need to be loaded.
     * @param loadDefaults set to true if default configuration is
     *                     also to be loaded.
     */
    public PropertyConfig(String serviceName, boolean loadDefaults) {

	// The directory is <server config dir>/<serviceName>.
	File cfigDir = new File(ServerProcess.getParameters().getConfigDir() + 
	    File.separatorChar + serviceName);
	loadDir(cfigDir);

	if (loadDefaults == true)
	    setDefaults(loadDefaultConfiguration(serviceName));
    }

    /** 
     * Loads the property files from the given configDir.
     * @param configDir the directory which contains the property files.
     */
    public PropertyConfig(File configDir) {
	loadDir(configDir);
    }

    /**
     * Loads the property files from the given configDirs.
     * @param configDirs an array of directory names which contains the property
     *		files used for this config.
     */
    public PropertyConfig(File[] configDirs) {
	loadDirs(configDirs);
    }

    private static PropertyConfig loadDefaultConfiguration(String serviceName) {
	// Service defaults are listed before common defaults. Within each loading pass a key in
	// common_defaults therefore overrides the same key in service_defaults. Files are keyed by
	// bare name, so a file name present in both directories keeps only the common_defaults entry
	// in propFiles.
	File[] defaultConfigDirs = new File[2];
	defaultConfigDirs[0] = new File(ServerParameters.getServiceDefaultDir(serviceName));
	defaultConfigDirs[1] = new File(ServerParameters.getCommonDefaultDir());
	return new PropertyConfig(defaultConfigDirs);
    }


    /**
     * Get the default config for this property config.  
     */
    public PropertyConfig getDefaults() {
	return this.defaultConfig;
    }

    /**
     * Set the default config for this property config.
     */
    public void setDefaults(PropertyConfig config) {
	this.defaultConfig = config;
    }

    /**
     * Returns the specified property from the file that most recently
     * loaded or registered it.
     * @param propertyName the property whose value is of interest.
     * @returns the value of the specified property or null if none defined.
     */
    public String getProperty(String propertyName) {
	// The value is read from the owning file's current properties, so in-memory edits to that file
	// show up here.
	PropertyFile pf = (PropertyFile)propFileByPropName.get(propertyName);
	if (pf==null) return null;
	return (pf.getProperties()).getProperty(propertyName);
    }

    /**
     * Returns all of the accessible properties in this config.
     * @returns an Properties object containig all the accessible properties.
     */	
    public ExProperties getProperties() {
	// This returns a new ExProperties built from the owner map. Changing it does not touch the
	// files.
	Enumeration keys= propFileByPropName.keys();
	ExProperties ret= new ExProperties();
	while (keys.hasMoreElements()) {
	    String name = (String)keys.nextElement();
	    ret.put(name, getProperty(name));
	}
	return ret;
    }

    /**
     * Keys are matched by startsWith with no separator boundary.
     */
    public ExProperties getMatchingProperties(String groupName) {

	Enumeration e = propFileByPropName.keys();
	ExProperties p = new ExProperties();
	String s = null;

	while (e.hasMoreElements()) {
	    s = (String)e.nextElement();
	    if (s.startsWith(groupName))
		p.put(s, getProperty(s));
	}
	return p;
    }

    /**
     * Sets any of the accessible properties 
     * @param name the name of the property to be changed
     * @param value the value of the property to be changed
     * @throws IllegalArgumentException thrown if any of the specified properties could
     * 	not be found.
     */
    public void setProperty(String name, String value) throws IOException {
	ExProperties props= new ExProperties();
	props.put(name, value);
	setProperties(props);
    }

    /**
     * Sets any of the accessible properties 
     * @param props the properties to be changed
     * @throws IllegalArgumentException thrown if any of the specified properties could
     * 	not be found.  If an exception is thrown, some or all of the properties have
     *  been changed in memory, but the state of the property files is undefined.
     */
    public void setProperties(ExProperties props) throws IllegalArgumentException, IOException {
	// If any name is unknown, the names before it have already been changed in memory. The save
	// loop is never reached, so no file is written.
	Enumeration e= props.propertyNames();
	String name;
	while(e.hasMoreElements()) {
	    name = (String)e.nextElement();
	    PropertyFile f = (PropertyFile)propFileByPropName.get(name);
	    if (f==null) {
		throw new IllegalArgumentException("Cannot find property "+name);
	    }
	    f.getProperties().put(name, props.getProperty(name));
	    // This marks the file dirty. Only dirty files are saved below.
	    f.setChanged(true);
	}
	//Now go through and save all dirty files
	e= propFiles.keys();
	while(e.hasMoreElements()) {
	    name = (String)e.nextElement();
	    PropertyFile f = (PropertyFile)propFiles.get(name);
	    if (f.hasChanged()) 
		f.save();
	}
	setChanged();
	notifyObservers(props);
    }

    /**
     * Similar to the getProperty(), except that it looks for only one group.
     * @param groupName the group to be searched.
     * @param propertyName the property of interest.
     * @returns the value of the specified property or null if absent.
     * @throws IllegalArgumentException throw if groupname cannot be found 
     */
    public String getGroupProperty(String groupName, String propertyName) {
	return getGroupProperties(groupName).getProperty(propertyName);
    }

    /**
     * Return the contents of a <em> group </em>
     * @param groupName the group to be searched.
     * @throws IllegalArgumentException throw if groupname cannot be found
     */
    public ExProperties getGroupProperties(String groupName) throws IllegalArgumentException {
	// A bare group name gets the suffix added, so "mime" looks up "mime.properties".
	if (!groupName.endsWith(PROPFILE_SUFFIX))
	    groupName += PROPFILE_SUFFIX;
	PropertyFile propertyFile = (PropertyFile)propFiles.get(groupName);
	if (propertyFile==null)
	    throw new IllegalArgumentException("Cannot find property " +
		    "group " + groupName);
	return propertyFile.getProperties();
    }

    /**
     * Similar to <em> setProperty </em>, except that this adds to one group.
     * @param groupName the group to be searched.
     * @param propertyName the property of interest.
     * @param value the value to be set.
     * @throws IllegalArgumentException throw if groupname cannot be found 
     */
    public void setGroupProperty(String groupName, String propertyName, 
				 String value) throws IOException {
	ExProperties props= new ExProperties();
	props.put(propertyName, value);
	setGroupProperties(groupName, props);
    }

    /**
     * Writes the properties <em> props </em> into the <em> groupName </em> file
     * @param groupName the name of the group (aka property file in the directory)
     * @param props the props to be written
     * @throws IllegalArgumentException thrown if the property file cannot be found
     */
    public void setGroupProperties(String groupName, ExProperties props)
    throws IllegalArgumentException, IOException {
	PropertyFile file= getGroupPropFile(groupName);
	ExProperties origProps= file.getProperties();
	// Keys that are new to the file are not added to propFileByPropName here, so getProperty does
	// not see them. addGroupProperties does register them.
	origProps.merge(props);
	file.save();
	setChanged();
	notifyObservers(props);
    }

    /**
     * Replaces the properties in <em> groupName </em> with the specified ones 
     * @param groupName the name of the group (aka property file in the directory)
     * @param props the props to be written
     * @throws IllegalArgumentException thrown if the property file cannot be found
     */
    public void replaceGroupProperties(String groupName, ExProperties props)
    throws IllegalArgumentException, IOException {
	PropertyFile file= getGroupPropFile(groupName);
	ExProperties origProps= file.getProperties();
	// This guard matters when props is the file's own table. Clearing it first would empty props
	// too, and merge would then restore nothing.
	if (props!= origProps) {
	    //Remove all the attributes in the group
	    Enumeration  e = origProps.propertyNames();
	    while (e.hasMoreElements()) {
		String name= (String)e.nextElement();
		propFileByPropName.remove(name);
	    }
	    origProps.clear();
	    origProps.merge(props);
	    //Register the group file as the owner of each replacing property
	    e = props.propertyNames();
	    while (e.hasMoreElements()) {
		propFileByPropName.put((String)e.nextElement(), file);
	    }
	}
	file.save();
	setChanged();
	notifyObservers(props);
    }

    /**
     * Removes a set of properties in <em> props </em> from <em> groupName </em>
     * @param groupName the name of the group (aka property file in the directory)
     * @param props the props to be removed
     * @throws IllegalArgumentException thrown if the property file cannot be found
     */
    public void removeGroupProperties(String groupName, ExProperties props)
    throws IllegalArgumentException, IOException {
	PropertyFile file= getGroupPropFile(groupName);
	Hashtable origProps= file.getProperties();
	Enumeration e= props.propertyNames();
	while (e.hasMoreElements()) {
	    String name= (String)e.nextElement();
	    origProps.remove(name);
	    propFileByPropName.remove(name);
	    file.setChanged(true);
	}
	file.save();
	setChanged();
	notifyObservers(props);
    }

    /**
     * Adds a set of properties in <em> props </em> to <em> groupName </em>
     * @param groupName the name of the group (aka property file in the directory)
     * @param props the props to be written
     * @throws IllegalArgumentException thrown if the property file cannot be found
     */
    public void addGroupProperties(String groupName, ExProperties props)
    throws IllegalArgumentException, IOException {
	PropertyFile file= getGroupPropFile(groupName);
	ExProperties origProps= file.getProperties();
	origProps.merge(props);
	//Register the group file as the owner of each added property
	Enumeration e= props.propertyNames();
	while(e.hasMoreElements()) {
	    String name = (String)e.nextElement();
	    // The group file becomes the owner of each added name, replacing any earlier owner.
	    propFileByPropName.put(name, file);
	}
	file.save();
	setChanged();
	notifyObservers(props);
    }

    private PropertyFile getGroupPropFile(String groupName) 
    throws IllegalArgumentException {
	if (!groupName.endsWith(PROPFILE_SUFFIX))
	    groupName += PROPFILE_SUFFIX;
	PropertyFile propertyFile = (PropertyFile)propFiles.get(groupName);
	if (propertyFile==null)
	throw new IllegalArgumentException("Cannot find property " +
	    "group " + groupName);
	return propertyFile;
    }

    /**
     * FilenameFilter callback. Only names ending in ".properties" are listed.
     */
    public boolean accept(File dir, String name) {
	return name.endsWith(PROPFILE_SUFFIX);
    }

    public String toString() {
	return getProperties().toString();
    }

    private File configDir;

    /**
     * Only this path records configDir. The File[] constructor leaves it null.
     */
    private void loadDir(File configDir) {
	this.configDir= configDir;
	File[] loadDirs= new File[1];
	loadDirs[0] = this.configDir;
	loadDirs(loadDirs);
    }

    /**
     * The first pass loads systemDefaults.properties from every directory before the second pass
     * loads the other files, so the defaults never override a regular file.
     */
    private void loadDirs(File[] loadDirs) {
	//Load the system default property files
	for (int j=0; j<loadDirs.length; j++) {
	    // list returns null when the path is not a readable directory, and that directory is then
	    // skipped.
	    String files[]= loadDirs[j].list(this);
	    if (files != null)
		for (int i=0; i<files.length; i++) {
		    if (files[i].equals(DEFAULT_PROPS)) {
			loadPropFile(loadDirs[j], files[i]);
		    }
		}	
	}
	//Load all the other property files.
	for (int j=0; j<loadDirs.length; j++) {
	    String files[]= loadDirs[j].list(this);
	    if (files != null)
		for (int i=0; i<files.length; i++) {
		    if (!files[i].equals(DEFAULT_PROPS)) {
			loadPropFile(loadDirs[j], files[i]);
		    }
		}	
	}
    }

    private void loadPropFile(File parent, String child) {
	PropertyFile propertyFile= new PropertyFile(parent, child);
	// propFiles is keyed by file name only, without the directory.
	propFiles.put(child, propertyFile);
	Enumeration e= getGroupProperties(child).propertyNames();
	while(e.hasMoreElements()) {
	    String prop =(String)e.nextElement();
	    propFileByPropName.put(prop, propertyFile);
	}
    }

//Debugging stuff.
    private void debug(String str) {
	if (debugging)
	    System.err.println("PropertyConfig: "+str);
    }
    private boolean debugging=false;

}
