/*
 * Contract for compiling one Java source file into a class file, signalling failure with
 * AutoCompileException.
 */
package com.sun.server.webserver.pagecompile;

import java.io.File;

/**
 * API for Java Compilers
 *
 *
 */
public interface JavaSourceCompiler
{
    void javaToClass(File java, File clazz)
        throws AutoCompileException;
}
