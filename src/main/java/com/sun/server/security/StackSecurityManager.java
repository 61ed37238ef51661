package com.sun.server.security;

import java.security.AccessController;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * A security manager that answers its questions about the calling code
 * from the classes on the execution stack (getClassContext): the field
 * inCheck and the methods classDepth, classLoaderDepth, currentClassLoader,
 * currentLoadedClass, inClass and inClassLoader, which SecurityManager no
 * longer has.  Classes of the bootstrap loader, the system class loader and
 * its ancestors are system code; only classes of any other loader (the
 * servlet loaders) count as loaded code.  Depths count from the method that
 * asks, which is depth 0; -1 means not on the stack.  The JDK's internal
 * class loaders and system code that runs in its own right
 * (AccessController.doPrivileged without a context) above any loaded code
 * are not asking for that code: the JDK loads classes, makes reflection
 * accessors, starts process reapers and the like that way, work the virtual
 * machine once did itself.
 */
public
class StackSecurityManager extends SecurityManager {

    /**
     * True while a security check is in progress.
     */
    protected boolean inCheck;

    /**
     * Filled once in the static block with the system class loader and each of its parents. The
     * bootstrap loader is null and is not stored; isSystemClass checks for null instead.
     */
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
     * True for the JDK's internal class loaders (the system class loader),
     * which loaded code cannot call itself.
     */
    private static boolean isInternalLoaderClass(Class c) {
	// Named modules export the packages of their public loader classes, so only loader classes in
	// unexported packages count as internal.
	return ClassLoader.class.isAssignableFrom(c) && c.getModule().isNamed()
	    && !c.getModule().isExported(c.getPackageName());
    }

    private static StackWalker walker =
	StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * Applied to the stack frames: TRUE if a frame of system code running
     * in its own right lies above the most recent frame of loaded code.
     */
    private static Function privileged = new Function() {
	public Object apply(Object frames) {
	    Iterator i = ((Stream) frames).iterator();
	    while (i.hasNext()) {
		StackWalker.StackFrame f = (StackWalker.StackFrame) i.next();
		if (!isSystemClass(f.getDeclaringClass()))
		    return Boolean.FALSE;
		// Frames come newest first. A count of 1 matches the doPrivileged forms without an
		// AccessControlContext, so finding one before any loaded frame means system code asked on
		// its own.
		if (f.getDeclaringClass() == AccessController.class
		    && f.getMethodName().startsWith("doPrivileged")
		    && f.getMethodType().parameterCount() == 1)
		    return Boolean.TRUE;
	    }
	    return Boolean.FALSE;
	}
    };

    static {
	// the first walk loads what walking needs
	walker.walk(privileged);
    }

    /**
     * Index in the context of the most recent frame of loaded code, or -1.
     */
    private static int loadedClassIndex(Class context[]) {
	// Index 0 is the security manager method that took the context, and index 1 is the method that
	// asks. That is why depths are i - 1.
	for (int i = 1; i < context.length; i++) {
	    // A second walk is needed because getClassContext gives only classes, not the methods and
	    // their argument counts.
	    if (!isSystemClass(context[i]))
		return (walker.walk(privileged) == Boolean.TRUE) ? -1 : i;
	    // An internal loader frame newer than any loaded code means the JDK is loading classes, so
	    // no loaded code is asking.
	    if (isInternalLoaderClass(context[i]))
		return -1;
	}
	return -1;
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
	int i = loadedClassIndex(context);
	return (i < 0) ? -1 : i - 1;
    }

    /**
     * Returns the class of the most recent method of a class from a
     * non-system class loader, or null.
     */
    protected Class currentLoadedClass() {
	Class context[] = getClassContext();
	int i = loadedClassIndex(context);
	return (i < 0) ? null : context[i];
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
