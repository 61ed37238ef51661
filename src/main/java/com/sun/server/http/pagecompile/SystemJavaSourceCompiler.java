/*
 * Compiles a generated Java source file by running an external command built from a template
 * string. formSystemCommand puts the source path and build directory in place of the two
 * placeholders. javaToClass splits the result into arguments and runs it, with two InputReader
 * threads draining the child's standard output and standard error into one shared buffer. A
 * non-zero exit code turns that captured text into an AutoCompileException. setCommand must be
 * called first, or formSystemCommand throws.
 */
package com.sun.server.http.pagecompile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public
class SystemJavaSourceCompiler implements JavaSourceCompiler {
  public static final String classVersion = "$Id: SystemJavaSourceCompiler.java,v 1.7 1997/06/09 19:27:17 builder Exp $";
  
  /**
   * The command to be used to build the java file, ^sourceFile^ to
   * be replaced with the source file and ^buildDirectory^ to be
   * the location to place compiled file(s) in.
   */
  String mCommand;

  /**
   * Constant that defines where to place the build file name
   * in the command string.
   */
  public static final String kBuildDirectoryPlaceholder = "^buildDirectory^";

  /**
   * Constant that defines where to place the source file name
   * in the command string.
   */
  public static final String kSourceFilePlaceholder = "^sourceFile^";

  /**
   * Copies one process stream into a shared output until end of stream, so the child is not
   * blocked on a full pipe; waitToDie lets the caller wait until the copying is over.
   */
  class InputReader extends Thread {
    String mName;
    InputStream mIn;
    OutputStream mErrorOutput;
    boolean mDone;

    public InputReader(String name, InputStream in,
                       OutputStream errorOutput) {
      mDone = false;
      mName = name;
      mIn = in;
      mErrorOutput = errorOutput;
    }

    /**
     * Because run holds the monitor for its whole body, a caller that arrives during copying
     * blocks until run exits and then sees mDone; a caller that arrives before run starts waits
     * for run's notify.
     */
    public synchronized void waitToDie()
    {
      if (mDone) return;
      try {
        wait();
      } catch (InterruptedException e) {
        // ignore
      }
    }
  
    public synchronized void run() {
      byte []buf = new byte[1024];
      int count;

      try {
        // read returns -1 at end of stream, which ends the loop; a read error also ends it
        // silently.
        while ((count = mIn.read(buf, 0, buf.length)) >= 0) {
          mErrorOutput.write(buf, 0, count);
        }
      } catch (IOException e) {
      } finally {
        try {
          if (mIn != null)
            mIn.close();
        } catch (IOException e) {
        }
        
        // Both steps happen while the monitor is held, so a woken waiter gets the lock only after
        // run returns and mDone is already true.
        notify();
        mDone = true;
      }
    }
  }

  /**
   * @return the mCommand
   */
  public String getCommand()
  {
    return mCommand;
  }

  /**
   * @param inCommand the mCommand to set
   */
  public void setCommand(String inCommand)
  {
    mCommand = inCommand;
  }

  /**
   * Forms the system command from an input javaFile and a buildDirectory
   * @param javaFile the filename of the java file to be compiled
   * @param buildDirectory the directory to place the class files in
   */
  public String formSystemCommand(String javaFile, String buildDirectory)
      throws AutoCompileException
  {
    String command = getCommand();

    if (command == null) {
      throw new AutoCompileException("Command not set");
    }

    String javaFileName = javaFile;
    String destDirName = buildDirectory;

    // If either path contains a space, both are wrapped in double quotes so that splitCommand
    // keeps each one as a single argument; for example, "my dir/a.java" and "build" become "\"my
    // dir/a.java\"" and "\"build\"".
    boolean hasSpaces = javaFileName.indexOf(' ') != -1 ||
        destDirName.indexOf(' ') != -1;
    // Only the first occurrence of each placeholder is replaced.
    int javaFileIndex = command.indexOf(kSourceFilePlaceholder);
    if (javaFileIndex < 0) {
      throw new AutoCompileException("Source file placeholder \"" +
                                     kSourceFilePlaceholder +
                                     "\" not specified in command \"" +
                                     getCommand() + "\"");
    }
    
    if (!hasSpaces)
      command = command.substring(0, javaFileIndex) +
          javaFileName +
          command.substring(javaFileIndex + kSourceFilePlaceholder.length());
    else
      command = command.substring(0, javaFileIndex) +
          '"' + javaFileName + '"' +
          command.substring(javaFileIndex +
                            kSourceFilePlaceholder.length());

    int destDirIndex = command.indexOf(kBuildDirectoryPlaceholder);
    if (destDirIndex < 0) {
      throw new AutoCompileException("Build directory placeholder \"" +
                                     kBuildDirectoryPlaceholder +
                                     "\" not specified in command \"" +
                                     getCommand() + "\"");
    }
    
    if (!hasSpaces)
      command = command.substring(0, destDirIndex) +
          destDirName +
          command.substring(destDirIndex + kBuildDirectoryPlaceholder.length());
    else
      command = command.substring(0, destDirIndex) +
          '"' + destDirName + '"' +
          command.substring(destDirIndex + kBuildDirectoryPlaceholder.length());

    return command;
  }

  public void javaToClass(File javaFile, File buildDirectory)
      throws AutoCompileException
  {
    String command = formSystemCommand(javaFile.toString(),
                                       buildDirectory.toString());
    
    try {
      String []env = new String[2];
      env[0] = "JAVA_HOME=";
      // Because an array is passed to exec, the child gets only these two variables; CLASSPATH
      // carries this JVM's class path to the compiler.
      env[1] = "CLASSPATH=" + System.getProperty("java.class.path");
      
      Process proc = Runtime.getRuntime().exec(splitCommand(command), env);

      InputStream in = proc.getInputStream();
      InputStream stdErrIn = proc.getErrorStream();
      OutputStream out = proc.getOutputStream();

      ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();

      // Both readers write to the same buffer, so output and error text may be interleaved in the
      // exception message.
      InputReader inputReader = new InputReader("input", in, errorOutput);
      InputReader errorReader = new InputReader("error", stdErrIn, errorOutput);

      inputReader.start();
      errorReader.start();

      try {
        int v = -1;
        
        try {
          // If interrupted, v stays at -1, which is then reported as a failed compile together
          // with whatever output was captured.
          v = proc.waitFor();
        } catch (InterruptedException e) {
        }

        // Waits for both readers so the buffer holds all of the child's output before it is used.
        inputReader.waitToDie();
        errorReader.waitToDie();

        if (v != 0) {
          throw new AutoCompileException(errorOutput.toString());
        }
      } finally {
        // The three streams are closed whatever the outcome, and failures to close are ignored.
        try {
          if (in != null)
            in.close();
        } catch (IOException e) {
        }
        
        try {
          if (stdErrIn != null)
            stdErrIn.close();
        } catch (IOException e) {
        }
        
        try {
          if (out != null)
            out.close();
        } catch (IOException e) {
        }

      }
      
    } catch (IOException exc) {
      // Covers exec failures, such as a command that cannot be started, as well as stream errors.
      throw new AutoCompileException("Unable to compile " + javaFile +
                                     ": " + exc.toString());
    }
  }

  /**
   * Splits a command on whitespace, keeping text between double quotes together as one argument.
   */
  private static String[] splitCommand(String command) {
    // Quote characters are dropped and only switch quoting on and off; for example, javac -d "a b"
    // x.java gives [javac, -d, a b, x.java]. An empty pair of quotes yields an empty argument,
    // because inToken is set, and an unclosed quote keeps the rest as one argument.
    Vector parts = new Vector();
    StringBuffer current = new StringBuffer();
    boolean inQuotes = false;
    boolean inToken = false;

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
    if (inToken) {
      parts.addElement(current.toString());
    }
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /**
   * Static main for debugging only
   * @param inArgs the array of java.lang.String arguments
   * @exception AutoCompileException
   */

    public static void main(String[] inArgs)
      throws AutoCompileException
    {
      SystemJavaSourceCompiler compiler = new SystemJavaSourceCompiler();
      // Uses the placeholders to run javac with the output directory set to the build directory.
      compiler.setCommand("javac -d ^buildDirectory^ ^sourceFile^");

      compiler.javaToClass(new File("stupid.java"),
                           new File("build"));
    }
};
