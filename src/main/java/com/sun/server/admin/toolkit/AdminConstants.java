/*
 * Picks the ProductVersion for the admin UI from a Properties object: the class named under the
 * version-class key is loaded and instantiated by reflection, and the base ProductVersion is used
 * when props or the key is absent, loading fails, or the object is of another type.
 */
package com.sun.server.admin.toolkit;

import java.util.Properties;

/**
 * Constant values needed by UIs for the admin toolkit
 */
public class AdminConstants {
    public static final String BROWSER_BANNER_PROP = "product.banner.browser";
    public static final String WINDOW_BANNER_PROP = "product.banner.window";
    public static final String VERSION_CLASS_PROP = "product.version.class";

    /**
     * Never returns null; load failures are reported on standard error instead of being thrown.
     */
    public static ProductVersion getProductVersion(Properties props) {
        ProductVersion verClass = null;
        if (props != null) {
            String className = props.getProperty(VERSION_CLASS_PROP);
            if (className != null) {
                try {
                    Object versionObj = Class.forName(className).newInstance();
                    // Any other type leaves verClass null, so the default below applies.
                    if (versionObj instanceof ProductVersion) {
                        verClass = (ProductVersion)versionObj;
                    }
                } catch (java.lang.ClassNotFoundException ex) {
                    System.err.println("Cannot find product version class "+className);
                } catch (java.lang.InstantiationException ex) {
                    System.err.println("Cannot create product version class "+className);
                } catch (java.lang.IllegalAccessException ex) {
                    System.err.println("Not allowed access to product version class "+className);
                }
            }
        }
        if (verClass == null) {
            // either we didn't get any args or we couldn't find our product class
            // so go with our default
            verClass = new ProductVersion();
        }
        return verClass;
    }

}
