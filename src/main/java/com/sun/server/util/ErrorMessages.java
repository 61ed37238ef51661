/*
 * Reports errors, warnings and fatal errors by first firing the matching ServiceManager event with
 * a null first argument, then printing a labelled line on standard error. The Throwable variants
 * also print the stack trace, and fatalError ends the JVM with the given code.
 */
package com.sun.server.util;

import com.sun.server.ServiceManager;

public class ErrorMessages extends ErrorFormatter
{
	public static void error(String msg)
	{
        ServiceManager.fireServiceError(null, msg, null);
		printMessage("ERROR", msg);
	}

	public static void error(String msg, Throwable throwable)
	{
        ServiceManager.fireServiceError(null, msg, throwable);
		printMessage("ERROR", msg);
		throwable.printStackTrace();
	}
	
	public static void warning(String msg)
	{
        ServiceManager.fireServiceWarning(null, msg, null);
		printMessage("WARNING", msg);
	}

	public static void warning(String msg, Throwable throwable)
	{
        ServiceManager.fireServiceWarning(null, msg, throwable);
		printMessage("WARNING", msg);
		throwable.printStackTrace();
	}

	public static void fatalError(String msg, int exitCode)
	{
        ServiceManager.fireServiceTerminated(null, msg, null);
		printMessage("UNRECOVERABLE ERROR", msg);
		System.exit(exitCode);
	}

	public static void fatalError(String msg, Throwable throwable, int exitCode)
	{
        ServiceManager.fireServiceTerminated(null, msg, throwable);
		printMessage("UNRECOVERABLE ERROR", msg);
		throwable.printStackTrace();
		System.exit(exitCode);
	}

	public static void message(String msg)
	{
		// With no label the line is prefix, colon and text, for example JavaServer: started.
		printMessage(null, msg);
	}

    public static void setMessagePrefix(String prefix)
    {
        // The prefix is static, so the change applies to every later message from both classes.
        messagePrefix = prefix;
    }
}
