/*
 * Interactive console tool that adds one service to one server. It logs in to the admin server on
 * localhost, shows the servers and the available service types, copies the chosen type's default
 * property files into a new directory under that server, and registers the service in the server's
 * property files. The static reader, writer and client are set up by main and logIn, so the
 * helpers work only after those run. Every fatal error, as well as declining the confirmation,
 * ends the process through System.exit.
 */
package com.sun.server.http.admin;

import com.sun.server.admin.toolkit.AdminException;
import com.sun.server.admin.toolkit.AdminResponse;
import com.sun.server.admin.toolkit.ServletClient;
import com.sun.server.util.ExProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Add a service to a server configuration.
 * An instance of <code>AddService</code> adds a service to the 
 * configuration files of a server; <code>AddService</code> adds a service to one 
 * server only.
 */
public class AddService {

  /**
   * Console writer created in main, and every helper writes through it.
   */
  static BufferedWriter out;
  static BufferedReader in;
  /**
   * Admin connection created by logIn, which must run before listServers.
   */
  static ServletClient client;

  /**
   * Perform all tasks related to addding a service to a server.
   * <ul>
   * <li> Get a username and a password.
   * <li> Get the port of the Administration Server.
   * <li> Get the name of the server to which the service is to be added.
   * <li> Copy the service's configuration files to a new location.
   * <li> Add the new service to the configuration of the server with the given name.
   */
  public static void main(String args[]) throws IOException
  {
    // out and in must be assigned before any helper is called, because all prompts use them.
    out = new BufferedWriter(new OutputStreamWriter(System.out));
    in = new BufferedReader(new InputStreamReader(System.in));

    printWelcome();
    String username = getConsoleInput("Username: ");
    String password = getConsoleInput("Password: ");
    logIn(username, password);

    listServers();

    String serverName;

    out.write("Select the server that you want to add this new service:");
    out.newLine();
    // Pressing Enter accepts the value shown in brackets; see the two-argument getConsoleInput.
    serverName = getConsoleInput("Name: ", "javawebserver");

    listServiceClasses();

    String serviceClassName;

    out.write("Select the type of service that you want to add:");
    out.newLine();
    serviceClassName = getConsoleInput("Type: ", "webpageservice");


    out.newLine();
    out.write("What ONE WORD name would you like to give this service?");
    out.newLine();
    String serviceName = getConsoleInput("Name: ");

    out.newLine();
    out.write("What short description would you like to give this service?");
    out.newLine();
    String serviceDesc = getConsoleInput("Description: ");

    out.newLine();
    out.write("You are about to create a new service " +
              "with the following attributes:");
    out.newLine();
    out.write("Name: "+serviceName);
    out.newLine();
    out.write("Description: "+serviceDesc);
    out.newLine();
    out.write("Type: "+serviceClassName);
    out.newLine();
    out.newLine();
    out.write("Are you sure you want to do this?");
    out.newLine();
    out.flush();

    String confirmation = getConsoleInput("[y/N]");
    // Anything other than y or Y, including an empty line, exits with status 0 before any file is
    // changed.
    if (!confirmation.equalsIgnoreCase("Y")) System.exit(0);

    // Create a service
    cloneFiles(serviceName, serviceClassName, serverName);
    addService(serviceName, serverName, serviceDesc);

    out.write("Finished.");
    out.newLine();
    out.write("You may see the new service in your admin screens");
    out.newLine();
    out.write("but you will need to stop and start the server instance");
    out.newLine();
    out.write("to which you added the service to ensure that everything");
    out.newLine();
    out.write("is working properly.");
    out.newLine();
    out.newLine();
    out.flush();
    System.exit(0);
  }

  private static void printWelcome() throws IOException
  {
    out.newLine();
    out.write("Java Web Server(tm) AddService Tool");
    out.newLine();
    out.write("Copyright (c)1997 Example Vendor Ltd. All Rights Reserved");
    out.newLine();
    out.newLine();
    out.write("Use with Caution");
    out.newLine();
    out.newLine();
    out.flush();
  }

  private static void logIn(String username, String password) throws IOException
  {
    // The admin server's port is looked up by its server name, and the client always targets
    // localhost on that port.
    int port = ServerAdmin.getAdminPort("adminserver");

    try
    {
      URL url = new URL("http://localhost:"+port+"/servlet/admin");
      // Credentials are set statically on ServletClient before the client is built.
      ServletClient.setAuthorization(username, password);
      client = new ServletClient(url, null);
    }
    catch (MalformedURLException e)
    {
      // should not happen
    }

    client.getNonce(false);
    try
    {
      // An unsuccessful testLogin message is treated as bad credentials. fatalError exits the
      // process, so the return after it is never reached.
      AdminResponse response = client.sendMessage("", "testLogin", "", null);
      if (!response.success)
      {
        fatalError("Sorry, Incorrect Username / Password");
        return;
      }
    }
    catch (AdminException e)
    {
      fatalError("Cannot communicate with server: " + e);
      return;
    }
  }


  private static void listServers() throws IOException
  {
    out.newLine();
    out.write("Servers running on your system:");
    out.newLine();

    // The reply is a property stream whose "servers" value is a whitespace-separated list of
    // names.
    AdminResponse response = client.sendMessage("", "server", "listAll", null);
    ExProperties props = new ExProperties();
    props.load(response.getInputStream());
    String serverList = props.getProperty("servers");
    StringTokenizer serverTokens = new StringTokenizer(serverList);

    String server;

    while (serverTokens.hasMoreTokens())
    {
      server = serverTokens.nextToken();
      // The admin server itself is left out of the list shown.
      if (!server.equals("adminserver"))
      {
        out.write("    "+server);
        out.newLine();
      }
    }

    out.newLine();
    out.flush();
  }


  private static void listServiceClasses() throws IOException
  {
    out.newLine();
    out.write("These are the types of Services that you may add:");
    out.newLine();

    // Each entry under server.root/properties/service_defaults is offered as a service type.
    String serverRoot = System.getProperty("server.root");
    File serviceDir = new File(serverRoot + "/properties/service_defaults");
    String serviceTypes[] = serviceDir.list();

    for (int k=0; k<serviceTypes.length; ++k)
    {
      out.write("    "+serviceTypes[k]);
      out.newLine();
    }

    out.newLine();
    out.flush();
  }


  private static void cloneFiles(String serviceName, String serviceType, String serverName)
       throws IOException
  {
    out.write("Cloning files for service of type "+serviceType);
    out.newLine();
    out.flush();

    String serverRoot = System.getProperty("server.root");
    // Source: the defaults directory for the type. Target: a directory named after the new service
    // under the chosen server.
    File serviceTypeDir = new File(serverRoot+"/properties/service_defaults/"+serviceType);
    File serviceInstanceDir = new File(serverRoot+"/properties/server/"+serverName+"/"+serviceName);
    String fileNames[] = serviceTypeDir.list();
    // File.list returns null when the directory does not exist, which here means the type name was
    // not one of those listed.
    if (fileNames == null)
    {
      fatalError("Unknown service type: " + serviceType);
      return;
    }

    // mkdirs also creates any missing parent directories.
    serviceInstanceDir.mkdirs();

    for (int i=0; i<fileNames.length; ++i)
    {
      String filename = fileNames[i];
      File oldFile = new File(serviceTypeDir, filename);
      File newFile = new File(serviceInstanceDir, filename);
      copyFile(oldFile, newFile);
    }
  }


  /**
   * Registers the service in two steps. First the new name is prepended to the server's
   * space-separated service list: old "a b" with new service "c" becomes "c a b". Then the name
   * and description are written into the cloned service.properties.
   */
  private static void addService(String serviceName, String serverName, String serviceDesc)
          throws IOException
  {
    // Add the service to the admin Properties file
    String serverRoot = System.getProperty("server.root");
    File props_file = new File(serverRoot + "/properties/server/" +
                               serverName + "/administer_services.properties");
    ExProperties props = new ExProperties();
    props.load(new FileInputStream(props_file));

    String oldServicesList = props.getProperty("server.service.administer");
    props.setProperty_2("server.service.administer", serviceName + " " + oldServicesList);

    // save the file
    String message = "REVISED to add service: " + serviceName;
    props.save(props_file, message);

    // set the name and description of the service
    props_file = new File(serverRoot+"/properties/server/"+serverName+
                      "/"+serviceName+"/service.properties");
    props = new ExProperties();
    props.load(new FileInputStream(props_file));
    props.setProperty_2("service.name", serviceName);
    props.setProperty_2("service.description", serviceDesc);

    // save the file
    message = "REVISED when addding service: "  + serviceName;
    props.save(props_file, message);
  }


  private static String getConsoleInput (String prompt) throws IOException
  {
    out.write(prompt);
    out.flush();
    // Leading and trailing spaces are trimmed, so a line of only spaces counts as empty.
    String returnString = in.readLine().trim();
    return returnString;
  }


  private static String getConsoleInput (String prompt, String defaultResponse) throws IOException
  {
    out.write(prompt + " [" + defaultResponse + "] ");
    out.flush();
    String returnString = in.readLine().trim();
    // Example: with the default "webpageservice", an empty line returns "webpageservice", while
    // "proxy" returns "proxy".
    if (returnString.length() > 0)
    {
      return returnString;
    }
    else
    {
      return defaultResponse;
    }
  }


  private static void copyFile (File source, File destination) throws IOException
  {
    BufferedInputStream input = new BufferedInputStream (new FileInputStream (source));
    BufferedOutputStream output = new BufferedOutputStream (new FileOutputStream (destination));
    byte buffer[] = new byte[1024];
    int numRead = 0;
    // Copies in 1024-byte chunks until read returns -1; a destination that already exists is
    // overwritten.
    while (numRead != -1)
    {
      numRead = input.read (buffer, 0, buffer.length);
      if (numRead != -1)
      {
        output.write (buffer, 0, numRead);
      }
    }
    input.close();
    output.flush();
    output.close();
  }


  /**
   * Prints the message and ends the JVM with status 1, so code after a call to it does not run.
   */
  private static void fatalError(String message) throws IOException
  {
    out.write("A fatal error has occured");
    out.newLine();
    out.write(message);
    out.newLine();
    out.newLine();
    out.flush();
    System.exit(1);
  }
}
