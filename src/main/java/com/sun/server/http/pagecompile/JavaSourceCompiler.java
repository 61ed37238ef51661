/*
 * Contract for compiling one Java source file into a class under a base directory, with failure
 * reported as AutoCompileException.
 */
package com.sun.server.http.pagecompile;

import java.io.File;

public interface JavaSourceCompiler {
    public void javaToClass(File sourceFile, File baseDirectory) throws AutoCompileException;
}
