package com.sun.server.security;

import java.util.Vector;

/**
 * A security manager that answers its questions about the calling code
 * from the classes on the execution stack (getClassContext): the field
 * inCheck and the methods classDepth, classLoaderDepth, currentClassLoader,
 * currentLoadedClass, inClass and inClassLoader, which SecurityManager no
 * longer has.  Classes of the bootstrap loader, the system class loader and
 * its ancestors are system code; only classes of any other loader (the
 * servlet loaders) count as loaded code.  Depths count from the method that
 * asks, which is depth 0; -1 means not on the stack.
 */
public
class StackSecurityManager extends SecurityManager {

    /**
     * True while a security check is in progress.
     */
    protected boolean inCheck;

    private static Vector systemLoaders = new Vector();

    static {
	ClassLoader loader = ClassLoader.getSystemClassLoader();
	while (loader != null) {
	    systemLoaders.addElement(loader);
	    loader = loader.getParent();
	}
    }

    private static boolean isSystemClass(Class c) {
	ClassLoader loader = c.getClassLoader();
	return loader == null || systemLoaders.contains(loader);
    }

    /**
     * Returns the stack depth of the most recent method of the named class.
     */
    protected int classDepth(String name) {
	Class context[] = getClassContext();
	for (int i = 1; i < context.length; i++) {
	    if (context[i].getName().equals(name))
		return i - 1;
	}
	return -1;
    }

    /**
     * Returns the stack depth of the most recent method of a class
     * from a non-system class loader.
     */
    protected int classLoaderDepth() {
	Class context[] = getClassContext();
	for (int i = 1; i < context.length; i++) {
	    if (!isSystemClass(context[i]))
		return i - 1;
	}
	return -1;
    }

    /**
     * Returns the class of the most recent method of a class from a
     * non-system class loader, or null.
     */
    protected Class currentLoadedClass() {
	Class context[] = getClassContext();
	for (int i = 1; i < context.length; i++) {
	    if (!isSystemClass(context[i]))
		return context[i];
	}
	return null;
    }

    /**
     * Returns the loader of the most recent method of a class from a
     * non-system class loader, or null.
     */
    protected ClassLoader currentClassLoader() {
	Class c = currentLoadedClass();
	return (c == null) ? null : c.getClassLoader();
    }

    protected boolean inClass(String name) {
	return classDepth(name) >= 0;
    }

    protected boolean inClassLoader() {
	return currentClassLoader() != null;
    }
}
