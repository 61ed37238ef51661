package com.sun.server.admin.toolkit;

import com.sun.server.util.ExProperties;
import com.sun.server.util.Tracer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * An AdminResponse is the object we receive from server and return to the client.
 * The first two lines of response must be version number and protocol version number.
 * The third line must be either "success" or "error".
 * The rest of the response, if any, is the payload.
 *
 */
public class AdminResponse {
   static String NO_VERSION_MESSAGE =
               "Internal problem: the response from the administration service has no version number.";
   public boolean success;
   private String status;
   private String errorMessage;
   private InputStream in;
   //the wire version subclasses need to set it for us to check
   private static String wireVersion;

   // errorMessage is the full text of the error

   public AdminResponse(InputStream in) throws IOException {
      this.in = in;

      // The header lines come from the same stream the payload methods read later, so those
      // methods see only what follows the status line.
      DataInputStream din = new DataInputStream(in);

      String version = din.readLine();
      if(version == null || !version.startsWith("Version:")) {
         success = false;
         errorMessage = NO_VERSION_MESSAGE;
         debug("No version: " + version);
         return;
      }
      // With no wire version set, any line starting with "Version:" is accepted. Once set, the
      // whole line must match exactly, e.g. "Version: JST 1.1".
      if(wireVersion != null && !version.equals(wireVersion)) {
         // the version does not match
         success = false;
         errorMessage = "Version mismatch: the administration service is " +
                              version + " instead of "+wireVersion+
                              ". Try restarting your browser to correct the problem.";
         return;
      }
      // skip the protocol version line
      din.readLine();

      //the next line must be "success" or "error"
      status = din.readLine();
      if (status == null) {
         success = false;
         errorMessage =
            "Administrative command did not complete. Check the service's error log.";
         return;
      }
      // Any status beginning with "success" counts. Anything else, including "error", is a
      // failure.
      if(status.startsWith("success")) {
         success = true;
         return;
      }

      success = false;

      // The error text consumes the rest of the stream, so payload methods on a failed response
      // read nothing further.
      errorMessage = toString("\n");
   }

   /**
    * Static, so one value applies to every response parsed in this JVM.
    */
   public static void setWireVersion(String wireVersion) {
     AdminResponse.wireVersion = wireVersion;
   }

   //note: return null if an IOException is caught, for error reporting.
   public String toString(String deliminator){
     DataInputStream din = new DataInputStream (getInputStream());
     StringBuffer buf = new StringBuffer ();
     String line = null;
     // Blank and whitespace-only lines are dropped, and the delimiter goes only between kept
     // lines: "a", "", "b" with "\n" gives "a\nb". The stream is consumed, so a second call
     // returns "".
     String newDeliminator = "";      //this is to remove one extra deliminator at the end

     try {
       while((line = din.readLine()) != null) {
         if(!line.trim().equals("")) {
           buf.append(newDeliminator + line);
           newDeliminator = deliminator;
         }
       }
       return buf.toString();
     } catch (IOException ioe) {
       ioe.printStackTrace();
       return null;
     }
   }

   /**
    * Returns null when the response failed.
    */
   public String[] toStringArray () {
     if (!success)
       return null;
     Vector list = toVector();
     String array[] = new String[list.size()];
     list.copyInto(array);
     return array;
   }

   //note: return null if an IOException is caught, for error reporting.
   public Vector toVector() {
     // This and toProperties both read the rest of the shared stream, so only the first such call
     // on a response gets the payload.
     if (!success)
       return null;
     DataInputStream din = new DataInputStream (getInputStream());
     String line = null;
     Vector list = new Vector ();

     try
     {
       while ((line = din.readLine ()) != null)
         if (!line.trim ().equals (""))
           list.addElement (line);
       return list;
     }
     catch (IOException ioe)
     {
       ioe.printStackTrace();
       return null;
     }
   }

   //note: return null if an IOException is caught, for error reporting.
   public ExProperties toProperties() {
     if (!success) return null;

     try {
       ExProperties props = new ExProperties();
       props.load(getInputStream());
       return props;
     } catch (IOException e) {
       return null;
     }
   }

   /**
    * Null on success; set only when parsing found a failure.
    */
   public String getStatusMsg() {
     return errorMessage;
   }

   public InputStream getInputStream() {
     return in;
   }

   public static String getWireVersion() {
       return wireVersion;
   }


    private static Tracer tracer = new Tracer("AdminResponse");

    private static void debug(String msg) {
        tracer.trace(msg);
    }
}
