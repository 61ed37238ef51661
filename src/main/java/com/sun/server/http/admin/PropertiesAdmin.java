/*
 * Answers admin requests to read and change a service's configuration properties. Both public
 * methods first resolve the service through AdminUtil.getService and return at once when it yields
 * null. get returns either named properties, each with its value from the defaults, or a whole
 * group. set either loads properties-format text into the service configuration or passes group
 * add, change and delete text to updatePropGroup. In both methods a "properties" parameter takes
 * precedence over "group".
 */
package com.sun.server.http.admin;

import com.sun.server.PropertyConfig;
import com.sun.server.Service;
import com.sun.server.http.AdminServlet;
import com.sun.server.util.ExProperties;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;

/**
 * Allows modification of properties one at a time
 */
public class PropertiesAdmin {

    /**
     * When true, debug prints its messages to standard error and set prints the stack trace of an
     * IllegalArgumentException.
     */
    private boolean debugging = false;

    // Attemps to get the list of current properties
    public void get(AdminServlet servlet,
                    ServletOutputStream out, ExProperties props) throws IOException
    {
        Service service = AdminUtil.getService(servlet, out, props);
        if (service == null) {
            return;
        }

        PropertyConfig conf = service.getConfiguration();
        PropertyConfig defaults = conf.getDefaults();

        // When both parameters are present, only "properties" is used and "group" is ignored.
        String prop = props.getProperty("properties");
        String ingroup = props.getProperty("group");
        if (prop != null) {
            ExProperties ret = new ExProperties();
            // With no delimiters given, StringTokenizer splits on whitespace, so "port log.*"
            // yields the exact name "port" and the prefix request "log.*".
            StringTokenizer st = new StringTokenizer(prop);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.endsWith("*")) {
                    // A trailing star makes the token a prefix: "log.*" becomes "log.", which is
                    // passed to getMatchingProperties on both the configuration and its defaults.
                    String name = token.substring(0, token.length() - 1);
                    Properties current = conf.getMatchingProperties(name);
                    Properties used = defaults.getMatchingProperties(name);
                    for (Enumeration e = current.propertyNames(); e.hasMoreElements(); ) {
                        String key = (String)e.nextElement();
                        ret.put(key, current.getProperty(key));
                        // The default is taken from the defaults' set for the same prefix, and
                        // "default." plus the key is written only when that set holds the key.
                        String value = used.getProperty(key);
                        if (value != null) {
                            ret.put("default." + key, value);
                        }
                    }
                } else {
                    String current = conf.getProperty(token);
                    if (current == null) {
                        // A missing property is returned as an empty value, so every requested
                        // name still appears in the reply.
                        current = "";
                    }
                    ret.put(token, current);
                    String value = defaults.getProperty(token);
                    if (value != null) {
                        ret.put("default." + token, value);
                    }
                }
            }
            servlet.succeed(out);
            ret.save(out, null);
        } else if (ingroup != null) {
            try {
                // An IllegalArgumentException thrown by getGroupProperties is reported through
                // servlet.fail with its message.
                ExProperties current = conf.getGroupProperties(ingroup);
                servlet.succeed(out);
                current.save(out, null);
            } catch (IllegalArgumentException e) {
                servlet.fail(out, e.getMessage());
            }
        } else {
            servlet.fail(out, "Internal problem: No properties or group specified when fetching properties.");
        }
    }

    /**
     * Administrative method used to set properties associated one of the
     * services running externally to the server.
     */
    public void set(AdminServlet servlet,
                    ServletOutputStream out, ExProperties props) throws IOException
    {
        Service service = AdminUtil.getService(servlet, out, props);
        if (service == null) {
            return;
        }

        String prop = props.getProperty("properties");
        String ingroup = props.getProperty("group");
        if (prop != null) {
            ExProperties ret = new ExProperties();
            // The value of "properties" is itself properties-format text, so it is parsed with
            // load before being applied.
            StringBufferInputStream bin = new StringBufferInputStream(prop);
            try
            {
                ret.load(bin);

                // Give it to the service
                service.getConfiguration().setProperties(ret);
                // Success is written only after setProperties returns without throwing.
                servlet.succeed(out);
            } catch (IllegalArgumentException e) {
                servlet.fail(out,
                   "Internal problem setting property: " + e.getMessage());
                debug("Illegal argument setting property: " + e);
                if (debugging) {
                    e.printStackTrace();
                }
                return;
            } catch (IOException e) {
                servlet.fail(out, e.getMessage());
                return;
            }
            return;
        } else if (ingroup != null) {
            String add = props.getProperty("addProperties");
            String change = props.getProperty("changeProperties");
            String delete = props.getProperty("deleteProperties");
            // Any of the three texts may be null, and updatePropGroup skips each null one.
            updatePropGroup(servlet, out, service.getConfiguration(), ingroup, add, change, delete);
            return;
        } else {
            servlet.fail(out, "No properties or group specified when setting properties.");
        }
    }

    private void updatePropGroup(AdminServlet servlet,
            ServletOutputStream out, PropertyConfig conf, String ingroup,
            String add, String change, String delete)
        throws IOException
    {
        // When no text is given, nothing is written to out, neither success nor failure.
        if (add == null && change == null && delete == null) {
            return;
        }
        try {
            // The result is discarded; an IllegalArgumentException from this call is caught below
            // before any add, change or delete is applied.
            conf.getGroupProperties(ingroup);
            // The steps run in the order add, change, delete, so if a later step throws, the
            // earlier ones have already changed the group.
            if (add != null) {
                ExProperties props = new ExProperties();
                props.load(new StringBufferInputStream(add));
                conf.addGroupProperties(ingroup, props);
            }
            if (change != null) {
                ExProperties props = new ExProperties();
                props.load(new StringBufferInputStream(change));
                conf.setGroupProperties(ingroup, props);
            }
            if (delete != null) {
                ExProperties props = new ExProperties();
                props.load(new StringBufferInputStream(delete));
                conf.removeGroupProperties(ingroup, props);
            }
            // Success is written only once every requested step has completed.
            servlet.succeed(out);
        } catch (IllegalArgumentException e) {
            servlet.fail(out, e.getMessage());
        } catch (IOException e) {
            servlet.fail(out, e.getMessage());
        }
    }

    private void debug(String message) {
        if (debugging) {
            System.err.println("PropertiesAdmin: " + message);
        }
    }
}
