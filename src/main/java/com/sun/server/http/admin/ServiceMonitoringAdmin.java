package com.sun.server.http.admin;

import com.sun.server.PropertyConfig;
import com.sun.server.Service;
import com.sun.server.ThreadConfig;
import com.sun.server.http.AdminServlet;
import com.sun.server.util.ExProperties;
import com.sun.server.util.Sort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/**
* This class encapsulates administrative services for monitoring a service
* (for example, the accesslog and performance statistics).
*/
public class ServiceMonitoringAdmin {
    // Reusable resources
    private StringBuffer sb = new StringBuffer();

    /**
    * Returns a snapshot of the log file named by the <TT>logType</TT>
    * parameter, as in <TT>service=foo&logType=error</TT>.
    *
    * @param admin The administrative servlet which invoked this method.
    * @param out The stream to write the reply to.
    * @param params The properties from the query.
    * @exception IOException Thrown if there is a problem writing to the stream.
    */
    public void logOutput(AdminServlet admin, ServletOutputStream out,
                          ExProperties params) throws IOException
    {
     // The reply is written in the following order:
     // 1. <length> (of the log)
     // 2. \n
     // 3. <log message>
     // 4. variable number of \n && log messages (depending on log size)

        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }

        // Process parameters:

	String logType = params.getProperty("logType");
	// startPosition is skipped only in the first file read. bytesRequested counts from
	// logFileList[0] towards higher indexes, and when above zero it replaces startPosition.
	long startPosition = params.getProperty("startPosition", 0L);
	long bytesRequested = params.getProperty("bytesRequested", 0L);
	// With snapshot, reading stops after the file in which the counted characters reach
	// bytesRequested.
	boolean snapshot = params.getProperty("snapshot", false);

        ////// Find the file(s) from the log's configured destination

	String[] logFileList =
            getLogPaths(logType,
                        service.getConfiguration(),service.getDefaultLogDirectory());
        
        // Null means no filename is configured for this log type, or no matching rolling files
        // could be listed.
        if (logFileList == null) {
            admin.fail(out, "The service has not logged any messages to this file");
            return;
        }

        //////  Write out the reply
        int decrementorStartLog = 0;
        long logLength = 0L;
                
        try {
            // set up the startlog
            decrementorStartLog = findNeededLog(logFileList, bytesRequested);
            // The length in the first reply line is that of logFileList[0] only, not of all files.
            logLength = new File(logFileList[0]).length();
        } catch (IOException e) {
            admin.fail(out, "Cannot process " + logType + " log: " + e.getMessage());
            return;
        }

        admin.succeed(out);

        //// Write the reply

        out.println( Long.toString(logLength) );

        // no body
        if (decrementorStartLog == 0 && logLength == 0) {
            return;
        }

        //// Adjust startPosition

        if (startPosition > logLength && bytesRequested == 0) {
            startPosition = 0;
        } else if (bytesRequested > 0) {
            // Turns bytesRequested into an offset in the first file to read. Example: sizes 100,
            // 300, 500 and bytesRequested 250 give start index 1 and startPosition 300 - (250 -
            // 100) = 150, so the last 150 of file 1 and all 100 of file 0 are sent. If all files
            // together are shorter, startPosition keeps its query value.
            long cumulSoFar = 0L;
            for (int i = 0; i <= decrementorStartLog; i++) {
                long fileSize = (new File(logFileList[i])).length();                
                if (cumulSoFar + fileSize < bytesRequested) {
                    cumulSoFar += fileSize;
                } else {
                    startPosition = fileSize - (bytesRequested - cumulSoFar);
                    break;
                }
            }
        }

        //// Write the file(s)
        int currentLog = decrementorStartLog;
        long totalBytesRead = 0L;

        // loop for each log listing
        while (currentLog >= 0) {
            BufferedReader log = null;
            try {
                log = new BufferedReader(new FileReader(logFileList[currentLog]));
                // skip to the start position in the first file only
                log.skip(startPosition);
                // Every later file is read from its beginning.
                startPosition = 0;
                for (String msg; (msg = log.readLine()) != null;) {
                    out.println(msg);
                    if (snapshot) {
                        // This counts characters per line without line terminators, so it stays
                        // below what was actually read.
                        totalBytesRead += msg.length();
                    }
                }
                // Checked only after a whole file, so a snapshot can send more than
                // bytesRequested.
                if (snapshot && totalBytesRead >= bytesRequested) {
                    break;
                }
            } catch (IOException ioe) {
                // The success header and part of the log are already written, so the error goes to
                // the error log and the reply just ends.
                admin.getErrorLog().write("Cannot read " + logType + " log:");
                admin.getErrorLog().write(ioe);
                admin.getErrorLog().flush();
                return;
            } finally {
                if (log != null) {
                    log.close();
                }
            }
            currentLog--;
        }
    }

    /**
    * Returns performance statistics; total and free memory, and total and
    * free handler threads.
    *
    * @param admin The administrative servlet which invoked this method.
    * @param out The stream to write the reply to.
    * @param params The properties from the query.
    * @exception IOException Thrown if there is a problem writing to the stream.
    */
    public void performance(AdminServlet admin, ServletOutputStream out,
                            ExProperties params) throws IOException {
        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }

        // Memory figures are those of the whole JVM; thread figures are summed over every thread
        // configuration of this service.
        sb.setLength(0);
        sb.append("TotalMemory=");
        sb.append( Runtime.getRuntime().totalMemory() );
        sb.append("\nFreeMemory=");
        sb.append( Runtime.getRuntime().freeMemory() );

        ThreadConfig[] config = service.getThreadConfig();
        int totalHandlerThreads = 0;
        int freeHandlerThreads = 0;
        for (int i = 0; i < config.length; i++) {
            totalHandlerThreads += config[i].getTotal();
            freeHandlerThreads += config[i].getAvailable();
        }

        sb.append("\nTotalHandlerThreads=");
        sb.append(totalHandlerThreads);
        sb.append("\nFreeHandlerThreads=");
        sb.append(freeHandlerThreads);

        admin.succeed(out);
        out.println( sb.toString() );
    }

  /** Precondition: configProperties contains the correct "log." property entries
   ** Returns a sorted array of String paths, the files of which should be consulted
   ** for log messages
   */
  public static String[] getLogPaths(String logType, PropertyConfig configProperties,
                               String defaultLogDir) {
    // get the log type => 'rolling_logfile', 'file'
    String attributePrefix = "log." + logType + ".";
    // Keys read are log.<type>.destination and log.<type>.<destination>.filename.
    String logDestination = configProperties.getProperty(attributePrefix + "destination");
    String logPath = configProperties.getProperty(attributePrefix + logDestination + ".filename");
    // if the logfile prop doesn't exist at all, we can bail out here
    if (logPath == null) {
      return null;
    }
    // qualify the path if necessary
    if (!(new File(logPath).isAbsolute())) {
      // A relative filename is resolved against the service's default log directory.
      logPath = defaultLogDir + File.separatorChar + logPath;
    }

    // get a canonical path, if possible
    try { logPath = (new File(logPath)).getCanonicalPath(); } catch (IOException e) {}
    // If canonicalising failed, the path as built above is used.
    File logFile = new File(logPath);
    String logDir = logFile.getParent() + File.separatorChar;
    String logName = logFile.getName();
    String[] result = null;

    if (logDestination.equals("rolling_logfile")) {

      String[] files = (new File(logDir)).list();
      if (files == null) {
        return null;
      }
	  
      Vector v = new Vector();
      // Every file in the directory whose name starts with the configured name counts, the
      // configured file itself included.
      for (int i = 0; i < files.length; i++)
        if (files[i] != null && files[i].startsWith(logName) ) 
          v.addElement(files[i]);

      // No match returns null rather than an empty array.
      if (v.size() == 0) {
	return null;
      }
	  
      result = new String[v.size()];
      for (int i = 0; i < v.size(); i++) {
        result[i] = logDir + v.elementAt(i);
      }

      // sort them
      Sort.quickSort(result);

    } else if (logDestination.equals("file")) {
      result = new String[1];
      result[0] = logPath;
    }

    // Destinations other than "rolling_logfile" and "file" return null.
    return result;
  }

  /**
  * returns the index of the file that contains requestedBytes bytes 
  * of output
  * @param files A sorted list of String paths - the lower the index,
  * the earlier in the string it is, and the less the "byte mark" is for it
  * @param requestedBytes A byte mark in the concatenated string
  * of files in files
  */
  public int findNeededLog(String[] files, long requestedBytes)
      throws IOException {
  // *assumes that the logs are ordered by their timestamps

    long cumulSoFar = 0;
    // If no prefix of files reaches requestedBytes, the last index is returned; requestedBytes of
    // 0 or less always gives 0. Example: sizes 100, 300, 500 and 250 give 1, since 100 + 300
    // reaches 250.
    int startLog = files.length - 1;
    for (int i = 0; i < files.length; i++) {
      cumulSoFar += (new File(files[i])).length();
      if (cumulSoFar >= requestedBytes) {
        startLog = i;
        break;
      }
    }

    return startLog;
  }

}
