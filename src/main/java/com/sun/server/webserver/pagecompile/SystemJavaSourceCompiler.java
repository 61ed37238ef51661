/*
 * Compiles a Java source file by running an external command. A command template holding two
 * placeholders is filled in with the source path and build directory, then split into arguments
 * and run as a child process. The child's environment holds only an empty JAVA_HOME and a
 * CLASSPATH equal to this JVM's class path. Two InputReader threads copy the child's stdout and
 * stderr into one shared buffer while javaToClass waits for the exit status; a nonzero status
 * becomes an AutoCompileException carrying that buffer's text. setCommand must be called before
 * javaToClass.
 */
package com.sun.server.webserver.pagecompile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SystemJavaSourceCompiler implements JavaSourceCompiler {

  public static final String classVersion = "$Id: SystemJavaSourceCompiler.java,v 1.7 1997/06/09 19:27:17 devel Exp $";

  /**
   * Markers that formSystemCommand replaces in the template; only the first occurrence of each is
   * substituted.
   */
  public static final String kSourceFilePlaceholder = "^sourceFile^";
  public static final String kBuildDirectoryPlaceholder = "^buildDirectory^";

  /**
   * Command template; null until setCommand, and formSystemCommand rejects null.
   */
  String mCommand;

  public String getCommand() {
    return mCommand;
  }

  public void setCommand(String command) {
    mCommand = command;
  }

  /**
   * If either path contains a space, both substituted paths are wrapped in double quotes, which
   * splitCommand later strips while keeping each quoted path as one argument; e.g. template "javac
   * -d ^buildDirectory^ ^sourceFile^" with "My Pages/a.java" and "build" gives javac -d "build"
   * "My Pages/a.java".
   */
  public String formSystemCommand(String sourceFile, String buildDirectory) throws AutoCompileException {
    boolean addQuotes;
    String command = getCommand();

    if (command == null) {
      throw new AutoCompileException("Command not set");
    }
    if ((sourceFile.indexOf(' ') != -1) || (buildDirectory.indexOf(' ') != -1)) {
      addQuotes = true;
    }
    else {
      addQuotes = false;
    }
    // A missing placeholder is an error, and the message shows the raw template rather than the
    // partly filled one.
    int position = command.indexOf(SystemJavaSourceCompiler.kSourceFilePlaceholder);
    if (position < 0) {
      throw new AutoCompileException("Source file placeholder \""+SystemJavaSourceCompiler.kSourceFilePlaceholder+"\" not specified in command \""+getCommand()+"\"");
    }
    if (!addQuotes) {
      command = command.substring(0, position) + sourceFile + command.substring(position + SystemJavaSourceCompiler.kSourceFilePlaceholder.length());
    }
    else {
      command = command.substring(0, position) + '"' + sourceFile + '"' + command.substring(position + SystemJavaSourceCompiler.kSourceFilePlaceholder.length());
    }
    position = command.indexOf(SystemJavaSourceCompiler.kBuildDirectoryPlaceholder);
    if (position < 0) {
      throw new AutoCompileException("Build directory placeholder \""+SystemJavaSourceCompiler.kBuildDirectoryPlaceholder+"\" not specified in command \""+getCommand()+"\"");
    }
    if (!addQuotes) {
      command = command.substring(0, position) + buildDirectory + command.substring(position + SystemJavaSourceCompiler.kBuildDirectoryPlaceholder.length());
    }
    else {
      command = command.substring(0, position) + '"' + buildDirectory + '"' + command.substring(position + SystemJavaSourceCompiler.kBuildDirectoryPlaceholder.length());
    }
    return command;
  }

  public void javaToClass(File sourceFile, File buildDirectory) throws AutoCompileException {
    String command = formSystemCommand(sourceFile.toString(), buildDirectory.toString());

    try {
      // The environment array replaces the parent's environment, so the child sees only these two
      // variables.
      Process p = Runtime.getRuntime().exec(splitCommand(command), new String[] { "JAVA_HOME=", "CLASSPATH="+System.getProperty("java.class.path") });
      InputStream pin = p.getInputStream();
      InputStream perr = p.getErrorStream();
      OutputStream pout = p.getOutputStream();

      ByteArrayOutputStream errorObuf = new ByteArrayOutputStream();

      // Both readers write into the same buffer, so the exception text holds stdout and stderr
      // mixed in arrival order.
      InputReader in = new InputReader(this, "input", pin, errorObuf);
      InputReader err = new InputReader(this, "error", perr, errorObuf);

      in.start();
      err.start();

      try {
        // If waitFor is interrupted, ret stays -1 and is reported as a failure with whatever
        // output was collected.
        int ret=-1;

        try {
          ret = p.waitFor();
        }
        catch (InterruptedException e) {
        }
        // Waiting for both readers ensures errorObuf holds all output before it is turned into the
        // exception message.
        in.waitToDie();
        err.waitToDie();
        if (ret != 0) {
          throw new AutoCompileException(errorObuf.toString());
        }
      }
      finally {
        // Each close has its own try, so one failing close does not skip the others.
        try {
          if (pin != null) {
            pin.close();
          }
        }
        catch (IOException ignore) {}
        try {
          if (perr != null) {
            perr.close();
          }
        }
        catch (IOException ignore) {}
        try {
          if (pout != null) {
            pout.close();
          }
        }
        catch (IOException ignore) {}
      }
    }
    catch (IOException e) {
      // Failures from exec, such as a command that cannot be started, are wrapped with the source
      // file name.
      throw new AutoCompileException("Unable to compile "+sourceFile+": "+e.toString());
    }
  }

  /**
   * Splits a command on whitespace, keeping text between double quotes together as one argument.
   */
  private static String[] splitCommand(String command) {
    Vector parts = new Vector();
    StringBuffer current = new StringBuffer();
    boolean inQuotes = false;
    boolean inToken = false;

    // A double quote toggles quoting and starts a token without being copied, so javac -d "a b"
    // x.java yields javac, -d, a b and x.java, and ab"c d"e yields the single argument abc de.
    for (int i = 0; i < command.length(); i++) {
      char c = command.charAt(i);
      if (c == '"') {
        inQuotes = !inQuotes;
        inToken = true;
      }
      else if (!inQuotes && Character.isWhitespace(c)) {
        if (inToken) {
          parts.addElement(current.toString());
          current.setLength(0);
          inToken = false;
        }
      }
      else {
        current.append(c);
        inToken = true;
      }
    }
    // Emits the last token, which no trailing whitespace closed.
    if (inToken) {
      parts.addElement(current.toString());
    }
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /**
   * Thread that copies one stream into the shared output until end of stream, then wakes any
   * thread blocked in waitToDie.
   */
  static class InputReader extends Thread {
    private SystemJavaSourceCompiler mCompiler;
    String mName;
    InputStream mIn;
    OutputStream mErrorOutput;
    boolean mDone;

    public InputReader(SystemJavaSourceCompiler compiler, String name, InputStream in, OutputStream errorOutput) {
      mCompiler = compiler;
      mName = name;
      mIn = in;
      mErrorOutput = errorOutput;
      mDone = false;
    }

    /**
     * Because run holds this monitor for its whole body, a caller here either finds mDone already
     * true or waits and is woken by the notify at the end of run.
     */
    public synchronized void waitToDie() {
      if (mDone) {
        return;
      }
      try {
        wait();
      }
      catch (InterruptedException e) {
	// An interrupt returns without confirming the reader has finished.
	;
      }
    }

    public synchronized void run() {
      try {
        try {
          byte[] b = new byte[1024];
          int n;

          // A read error ends the copy quietly; bytes already copied stay in the output.
          while ((n = mIn.read(b, 0, b.length)) >= 0) {
            mErrorOutput.write(b, 0, n);
          }
        }
        catch (IOException ignore) {
        }
      }
      finally {
        try {
          if (mIn != null) {
            mIn.close();
          }
        }
        catch (IOException ignore) {
        }
        // mDone is set inside the same synchronized block, so later waitToDie calls see it and
        // return at once.
        notify();
        mDone = true;
      }
    }
  }

  /**
   * Runs the compiler once with a javac template on a fixed source name into a build directory.
   */
  public static void main(String[] argv) throws AutoCompileException {
    SystemJavaSourceCompiler compiler = new SystemJavaSourceCompiler();

    compiler.setCommand("javac -d ^buildDirectory^ ^sourceFile^");
    compiler.javaToClass(new File("stupid.java"), new File("build"));
  }
}
