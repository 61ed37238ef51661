package com.sun.server.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Sets the properties of a bean from string values, using the
 * java.beans Introspector to find the bean's write methods.
 *
 * Properties of type String, the primitive types and their wrapper
 * classes are supported. Keys that name no such writable property are
 * ignored, and so are values that cannot be converted.
 */
public class BeansUtil {

    private BeansUtil() {
    }

    /**
     * Sets each writable property of the bean whose name is a key in
     * the properties.
     */
    public static void setProperties(Object bean, Properties props) {
	setProperties(bean, props, null);
    }

    /**
     * Sets each writable property of the bean whose name, after the
     * prefix and a dot, is a key in the properties. With the prefix
     * "pipeline.stage.auth" the property "realm" is read from the key
     * "pipeline.stage.auth.realm". A null prefix uses the bare names.
     */
    public static void setProperties(Object bean, Properties props,
				     String prefix) {
	BeanInfo info;
	try {
	    // If introspection fails, the bean is left untouched.
	    info = Introspector.getBeanInfo(bean.getClass());
	} catch (IntrospectionException e) {
	    return;
	}
	PropertyDescriptor pds[] = info.getPropertyDescriptors();
	for (int i = 0; i < pds.length; i++) {
	    Method setter = pds[i].getWriteMethod();
	    Class type = pds[i].getPropertyType();
	    // Read-only properties are skipped, and so are indexed ones without a plain type, for
	    // which getPropertyType is null.
	    if (setter == null || type == null) {
		continue;
	    }
	    String key = pds[i].getName();
	    if (prefix != null) {
		key = prefix + "." + key;
	    }
	    // A missing key leaves the property at its current value.
	    String value = props.getProperty(key);
	    if (value == null) {
		continue;
	    }
	    // Null means the type is unsupported or the text did not parse; the property keeps its
	    // value.
	    Object arg = convert(value, type);
	    if (arg == null) {
		continue;
	    }
	    try {
		// Reflection unwraps the wrapper object for a primitive setter.
		setter.invoke(bean, new Object[] { arg });
	    } catch (Exception e) {
		// A setter that refuses the value leaves the property unchanged.
	    }
	}
    }

    /**
     * Converts a string to the given type, or returns null if the type
     * is not supported or the string does not fit it.
     */
    private static Object convert(String value, Class type) {
	try {
	    if (type == String.class) {
		// Strings are passed untrimmed, while numbers and booleans are trimmed first.
		return value;
	    } else if (type == Boolean.TYPE || type == Boolean.class) {
		// Any text other than "true", in any case, gives false here rather than being skipped, so
		// "yes" sets false.
		return Boolean.valueOf(value.trim());
	    } else if (type == Integer.TYPE || type == Integer.class) {
		return Integer.valueOf(value.trim());
	    } else if (type == Long.TYPE || type == Long.class) {
		return Long.valueOf(value.trim());
	    } else if (type == Short.TYPE || type == Short.class) {
		return Short.valueOf(value.trim());
	    } else if (type == Byte.TYPE || type == Byte.class) {
		return Byte.valueOf(value.trim());
	    } else if (type == Float.TYPE || type == Float.class) {
		return Float.valueOf(value.trim());
	    } else if (type == Double.TYPE || type == Double.class) {
		return Double.valueOf(value.trim());
	    } else if (type == Character.TYPE || type == Character.class) {
		// An empty value is skipped; of a longer value only the first character is used.
		if (value.length() == 0) {
		    return null;
		}
		return new Character(value.charAt(0));
	    }
	} catch (NumberFormatException e) {
	}
	return null;
    }
}
