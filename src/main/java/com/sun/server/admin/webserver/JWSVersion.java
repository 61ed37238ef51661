package com.sun.server.admin.webserver;

import com.sun.server.admin.toolkit.ProductVersion;

public class JWSVersion extends ProductVersion {

    public static final int majorVersion = 1;
    public static final int minorVersion = 1;
    public static final int updateVersion = 3;

    public JWSVersion() {
    }

    public String getWireVersion() {
	return "Version: JWS "+ getVersionString();
    }

    public String getProductName() {
	return "Java Web Server";
    }

    /**
     * Joins the three version constants with dots, so the current values give "1.1.3";
     * getWireVersion puts "Version: JWS " in front of it.
     */
    public String getVersionString() { 
	String version = "";
	version = version + String.valueOf(majorVersion) + ".";
	version = version + String.valueOf(minorVersion);
	version = version + "." + String.valueOf(updateVersion);
	return version;
    }

    public int getMajorVersion() {
	return majorVersion;
    }
    public int getMinorVersion() {
	return minorVersion;
    }
    public int getUpdateVersion() {
	return updateVersion;
    }

    public String getVersionDate() {
	return "October 1998";
    }

    public String getVersionInfo() {
	return "Copyright 1995-1998 Sun Microsystems Inc.";
    }
}
