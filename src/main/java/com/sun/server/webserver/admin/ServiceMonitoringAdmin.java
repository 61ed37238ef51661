package com.sun.server.webserver.admin;

import com.sun.server.PropertyConfig;
import com.sun.server.Service;
import com.sun.server.ThreadConfig;
import com.sun.server.http.AdminServlet;
import com.sun.server.http.admin.AdminUtil;
import com.sun.server.util.ExProperties;
import com.sun.server.util.Sort;
import com.sun.server.webserver.HttpPerformanceInfo;
import com.sun.server.webserver.HttpService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/**
 * A framework for log utilities for administration
 */
public class ServiceMonitoringAdmin {

  /**
   * One buffer is shared by every call to performance, so concurrent calls on the same instance
   * would interleave output.
   */
  private StringBuffer sb = new StringBuffer();


  /**
   * Reads the log based on logType, spanning rolled log files if more
   * bytes are requested than the current log holds.
   *
   * <pre>
   * servlet:                   - the servlet invoking this method
   * out:                       - the servlet out stream
   * props:                     - the list of client-supplied properties
   *
   * Input Properties
   * -----------------
   * serviceName:                 - the service name
   * logType:                     - the log to read
   * startPosition:               - long start position
   * bytesRequested:              - long number of bytes to read
   * snapshot:                    - stop after bytesRequested bytes
   *
   * Output Properties
   * -----------------
   * general:                     - status code
   *                              - length of the current log
   *                              - the log lines
   * </pre>
   */
  public void logOutput(AdminServlet servlet, ServletOutputStream out,
                               ExProperties props)
    throws IOException
  {
    Service service = AdminUtil.getService(servlet, out, props);
    if (service == null) {
      return;
    }

    String logType = props.getProperty("logType");
    // Missing numeric properties default to zero, which means read the current log from
    // startPosition.
    long startPosition = props.getProperty("startPosition", 0L);
    long bytesRequested = props.getProperty("bytesRequested", 0L);
    boolean snapshot = props.getProperty("snapshot", false);

    String[] logPaths = getLogPaths(logType, service.getConfiguration(),
                                    service.getDefaultLogDirectory());

    if (logPaths == null) {
      servlet.fail(out, "The service has not logged any messages to this file");
      return;
    }

    int logFileNo = 0;
    long logLength;

    try {
      // Index 0 is the current log and higher indexes are older rolled files.
      logFileNo = findNeededLog(logPaths, bytesRequested);
      logLength = new File(logPaths[0]).length();
    } catch (IOException e) {
       servlet.fail(out, "Cannot process " + logType + " log: " + e.getMessage());
       return;
    }

    servlet.succeed(out);
    out.println(Long.toString(logLength));

    // An empty current log with no older file needed produces only the length line.
    if (logFileNo == 0 && logLength == 0) {
      return;
    }

    // A start position beyond the current length, for example after the log rolled, restarts from
    // the beginning.
    if (startPosition > logLength && bytesRequested == 0) {
      startPosition = 0;
    } else if (bytesRequested > 0) {
      // Find correct file starting position
      long totalLength = 0;
      for (int i = 0; i <= logFileNo; i++) {
        long fileSize = new File(logPaths[i]).length();
        if (totalLength + fileSize >= bytesRequested) {
          // Offset into the oldest needed file; with files of 100 and 300 bytes and 250 requested,
          // the start is 300 - (250 - 100) = 150 into file 1.
          startPosition = fileSize - (bytesRequested - totalLength);
          break;
        }
        totalLength += fileSize;
      }
    }

    long totalRead = 0;
    // Files are read oldest first so that the lines come out in chronological order, and only the
    // first file is skipped into.
    for (int i = logFileNo; i >= 0; i--) {
      BufferedReader logIn = null;
      try {
        logIn = new BufferedReader(new FileReader(logPaths[i]));
        logIn.skip(startPosition);
        startPosition = 0;
        String line;
        while ((line = logIn.readLine()) != null) {
          out.println(line);
          // Only add to totalRead when we have to
          if (snapshot) totalRead += line.length();
        }

        if (snapshot && totalRead >= bytesRequested) {
           return;
        }

      } catch (IOException e) {
        servlet.getErrorLog().write("Cannot read " + logType
                                       + " log:");
        servlet.getErrorLog().write(e);
        servlet.getErrorLog().flush();
        return;
      } finally {
        if (logIn != null)
          logIn.close();
      }
    }
  }

  /**
   * Returns performance information
   *
   * <pre>
   * servlet:                   - the servlet invoking this method
   * out:                       - the servlet out stream
   * props:                     - the list of client-supplied properties
   *
   * Input Properties
   * -----------------
   * serviceName:                 - the service name
   *
   * Output Properties
   * -----------------
   * general:                     - status code
   *                              - memory, thread and request statistics
   * </pre>
   */
  public void performance(AdminServlet servlet, ServletOutputStream out,
                          ExProperties props)
    throws IOException
  {
    Service service = AdminUtil.getService(servlet, out, props);
    if (service == null) {
      return;
    }


    sb.setLength(0);
    // Java virtual machine memory
    sb.append("TotalMemory=");
    sb.append (Runtime.getRuntime().totalMemory());
    sb.append("\nFreeMemory=");
    sb.append (Runtime.getRuntime().freeMemory());
    // Thread stats

    ThreadConfig[] configs = service.getThreadConfig();
    int total = 0;
    int available = 0;
    for (int i=0; i<configs.length; i++) {
      total += configs[i].getTotal();
      available += configs[i].getAvailable();
    }
    sb.append("\nTotalHandlerThreads=");
    sb.append(total);
    sb.append("\nFreeHandlerThreads=");
    sb.append(available);

    // Http service

    HttpService httpService = null;
    try {
      // Services that are not HTTP services leave httpService null and omit the request counters.
      httpService = (HttpService)service;
    }
    catch (ClassCastException e) {
    }

    if (httpService != null) {
      HttpPerformanceInfo info = httpService.getPerformanceInfo();
      sb.append("\nTotalRequests=")
        .append(info.getTotalRequests());
      sb.append("\nGetRequests=")
        .append(info.getGetRequests());
    }

    // Output the performance information
    servlet.succeed(out);
    out.println(sb.toString());
  }


  /**
   * Tries to find the log file/s based on logType
   *
   * @return the array of filenames with full paths or null if couldn't find
   *     the log file
   */
  public static String[] getLogPaths(String logType,
      PropertyConfig props, String logDir) {

    String propKey = "log." + logType + ".";
    String dest = props.getProperty(propKey + "destination");
    // If the destination property is absent, the lookup key contains "null" and the filename is
    // most likely absent too.
    String logPath = props.getProperty(propKey + dest + ".filename");

    String[] logPaths = null;

    if (logPath == null) {
      return null;
    }

    // If logPath is a relative path, prepend the log directory
    if (!new File(logPath).isAbsolute()) {
      logPath = logDir + File.separatorChar + logPath;
    }

    // Canonicalize the path if possible
    try {
      // When canonicalization fails, the uncanonicalized path is kept.
      logPath = new File(logPath).getCanonicalPath();
    }
    catch (IOException e) {
    }

    File log = new File(logPath);

    // Get needed variables to list the files in this directory
    String logDirectory = log.getParent() + File.separatorChar;
    String logName = log.getName();

    // List files in that directory
    if (dest.equals("rolling_logfile")) {
      // Rolled files are found by name prefix, so any file starting with the log name is included.
      String[] logFiles = new File(logDirectory).list();

      if (logFiles  == null) {
        // The directory couldn't be found
        return null;
      }
      Vector relevantFileNames = new Vector();
      // Find all the logFile names that start with the logName
      for(int i = 0; i < logFiles.length; i++) {
        if (logFiles[i] != null) {
          if (logFiles[i].startsWith(logName)) {
            relevantFileNames.addElement(logFiles[i]);
          }
        }
      }

      if (relevantFileNames.size() == 0) {
        return null;
      }

      // Do a string sort on the files, the first file in the list will
      // be the current log

      logPaths = new String[relevantFileNames.size()];
      for (int i = 0; i < relevantFileNames.size(); i++) {
        logPaths[i] = logDirectory + relevantFileNames.elementAt(i);
      }
      // This will sort the strings so that they are in the correct order
      // Since older logs will have a number higher than new logs
      Sort.quickSort(logPaths);
    }
    else if (dest.equals("file")) {
      logPaths = new String[1];
      logPaths[0] = logPath;
    }

    return logPaths;
  }


  /**
   * Returns the index of the oldest log needed to supply bytesRequested
   * bytes, or the last log if all logs together are shorter
   */
  public int findNeededLog(String[] logPaths, long bytesRequested)
    throws IOException
  {
    long totalLength = 0;

    // Default to last log in list
    int logFileNo = logPaths.length - 1;
    for (int i = 0; i < logPaths.length; i++) {
      long fileSize = new File(logPaths[i]).length();
      totalLength += fileSize;
      // Stops at the first file where the running total covers the request; a zero request always
      // selects index 0.
      if (totalLength >= bytesRequested) {
        logFileNo = i;
        break;
      }
    }
    return logFileNo;
  }
}
