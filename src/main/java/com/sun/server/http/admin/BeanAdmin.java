/*
 * Handles admin requests that read or write the properties of a servlet that is configured as a
 * JavaBean. getTargetBean finds the servlet named by the request's "servlet.name" through its
 * service's servlet manager and checks the servlet's bean flag. It then bundles the service,
 * manager, servlet, name and property prefix into a BeanAdminContext; on any failure it calls fail
 * and returns null, so callers simply return. set applies the request's properties and then
 * serializes the servlet to "<name>.ser" in the manager's local beans directory. get introspects
 * the servlet's class and prints one name=value line per public readable property of primitive,
 * wrapper or String type, with the values coming from fetchProperty.
 */
package com.sun.server.http.admin;

import com.sun.server.Service;
import com.sun.server.ServletManager;
import com.sun.server.http.AdminServlet;
import com.sun.server.util.BeansUtil;
import com.sun.server.util.ExProperties;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;
import javax.servlet.SingleThreadModel;

public class BeanAdmin {
    /**
     * Non-static inner class, so each instance belongs to a BeanAdmin; servletName and propPrefix
     * are filled in by getTargetBean after construction.
     */
    class BeanAdminContext {
	Service service;
	ServletManager manager;
	Servlet target;
	String servletName;
	String propPrefix;

	BeanAdminContext(Service service, ServletManager manager,
		Servlet target) {
	    this.service = service;
	    this.manager = manager;
	    this.target = target;
	}
    }

    protected BeanAdminContext getTargetBean(AdminServlet me,
	    ServletOutputStream response, ExProperties request)
	    throws IOException {
	String name = request.getProperty("servlet.name");
	// For example, the name "foo" gives the prefix "servlet.foo.", so the bean flag is read from
	// "servlet.foo.bean".
	String propPrefix = "servlet." + name + ".";

	Service service = AdminUtil.getService(me, response, request);
	if (service == null) {
	    me.fail(response, "Cannot find servlet's service.");
	    return null;
	}

	ServletManager manager = service.getServletManager();
	Servlet target = null;
	try {
	    // Loading can throw; the exception's message is passed on to the client through fail.
	    target = manager.getAndLoadServlet(name);
	} catch (Exception e) {
	    me.fail(response, "Unable to find and/or load servlet " + "\"" + name + "\": " + e.getMessage());
	    return null;
	}
	if (target == null) {
	    me.fail(response, "Cannot find servlet \"" + name + "\".");
	    return null;
	}

	ExProperties servletProperties = (ExProperties)manager.getServletProperties();

	// The default of false makes a missing flag count as "not a bean".
	if (!servletProperties.getProperty(propPrefix + "bean", false)) {
	    me.fail(response, "Internal error: servlet " + "\"" + name + "\" not a bean.");
	    return null;
	}

	BeanAdminContext ctxt = new BeanAdminContext(service, manager, target);
	ctxt.servletName = name;
	ctxt.propPrefix = propPrefix;

	return ctxt;
    }

    /*
     * Get a property as a String. Primitive and wrapper types are
     * converted with toString(), a null String becomes "", and
     * properties of any other type are skipped.
     */
    protected String fetchProperty(Object target, Method getter, Class type) {
	Object r = null;
	try {
	    // Any failure of the getter, including an exception thrown inside it, yields null, so get
	    // leaves that property out.
	    r = getter.invoke(target, new Object[0]);
	} catch (Exception e) {
	    return null;
	}
	try {
	    // The wrapper Class fields are filled lazily on first use, and both the boxed and
	    // primitive forms match; an int getter returning 42 gives "42", while a null Integer gives
	    // null and is skipped.
	    if (type.equals(booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean"))) || type.equals(boolean.class) || type.equals(byteClass != null ? byteClass : (byteClass = classForName("java.lang.Byte"))) || type.equals(byte.class) || type.equals(characterClass != null ? characterClass : (characterClass = classForName("java.lang.Character"))) || type.equals(char.class) || type.equals(shortClass != null ? shortClass : (shortClass = classForName("java.lang.Short"))) || type.equals(short.class) || type.equals(integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer"))) || type.equals(int.class) || type.equals(longClass != null ? longClass : (longClass = classForName("java.lang.Long"))) || type.equals(long.class) || type.equals(floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float"))) || type.equals(float.class) || type.equals(doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double"))) || type.equals(double.class)) {
		return (r == null ? null : r.toString());
	    } else if (type.equals(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))) {
		return (r == null ? "" : (String)r);
	    } else {
		return (null);
	    }
	} catch (ClassCastException e) {
	}
	return (null);
    }

    public void set(AdminServlet me, ServletOutputStream response,
	    ExProperties request) throws IOException, IllegalArgumentException {
	BeanAdminContext ctxt = getTargetBean(me, response, request);
	if (ctxt == null)
	    return;

	ExProperties servletProperties = (ExProperties)ctxt.manager.getServletProperties();

	if (!servletProperties.getProperty(ctxt.propPrefix + "bean", false)) {
	    me.fail(response, "Servlet \"" + request.getProperty("servlet.name") + "\"" + " not marked as a bean.");
	    return;
	}

	// For the servlet "foo" this is the file foo.ser in the manager's local beans directory.
	File p = new File(ctxt.manager.getLocalBeansDir(),
		ctxt.servletName + ".ser");

	// For SingleThreadModel servlets the changes go to the manager's broadcastPropertyChanges,
	// keyed by servlet name, rather than being set on this one instance.
	if (ctxt.target instanceof SingleThreadModel) {
	    ctxt.manager.broadcastPropertyChanges(ctxt.servletName, request);
	} else {
	    BeansUtil.setProperties(ctxt.target, request);
	}
	try {
	    // FileOutputStream replaces any existing .ser file for this servlet.
	    ObjectOutputStream ser = new ObjectOutputStream(
		    new BufferedOutputStream(new FileOutputStream(p)));
	    ser.writeObject(ctxt.target);
	    ser.close();
	} catch (Exception e) {
	    // A partly written file is removed, and the original exception is replaced by an
	    // IOException that names the servlet and path.
	    p.delete();
	    throw new IOException(ctxt.servletName + ": serialization to " +
		    p.getPath() + " failed.");
	}

	// Success is reported only after the properties are set and the serialization has completed.
	me.succeed(response);
    }

    public void get(AdminServlet me, ServletOutputStream response,
	    ExProperties request) throws IOException {
	Method m;
	BeanAdminContext ctxt = getTargetBean(me, response, request);
	if (ctxt == null)
	    return;

	me.succeed(response);

	BeanInfo bi = null;
	try {
	    bi = Introspector.getBeanInfo(ctxt.target.getClass());
	} catch (IntrospectionException e) {
	    me.fail(response, "Unable to introspect servlet " + "\"" + ctxt.servletName + "\": " + e.getMessage());
	    return;
	}
	ExProperties stateProperties = new ExProperties();
	PropertyDescriptor[] pdl = bi.getPropertyDescriptors();
	for (int i = 0; i < pdl.length; i++) {
	    PropertyDescriptor pd = pdl[i];
	    Class type = pd.getPropertyType();
	    m = pd.getReadMethod();
	    // Write-only properties and properties with non-public getters are skipped.
	    if (m == null || !Modifier.isPublic(m.getModifiers()))
		continue;
	    String name = pd.getName();
	    String value = fetchProperty(ctxt.target, m, type);
	    if (value == null)
		continue;
	    // Each accepted property is written as a separate name=value line after the success
	    // response.
	    response.println(name + "=" + value);
	}
    }

    /**
     * Caches used by fetchProperty; they are static and unsynchronized, so concurrent first uses
     * may each call classForName, which returns the same Class.
     */
    static Class booleanClass;
    static Class byteClass;
    static Class characterClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class stringClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the call
     * can appear inside fetchProperty's conditional expressions.
     */
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
