/*
 * Carries out admin commands for realms, ACLs, ACL entries, permissions and per-resource ACL
 * configuration. Each public method reads its arguments from params, resolves the realm or HTTP
 * service through AdminUtil and returns at once if that yields null. It then works through Realm,
 * AclManager or the service's HTTP security object. It answers with servlet.succeed plus any
 * newline-separated output, or with servlet.fail and a message. The shared buffer sb is cleared by
 * each method that fills it, so no output carries over between calls.
 */
package com.sun.server.http.admin;

import com.sun.server.Service;
import com.sun.server.ServiceManager;
import com.sun.server.http.AccessConfigException;
import com.sun.server.http.AdminServlet;
import com.sun.server.http.HttpService;
import com.sun.server.http.HttpServiceParameters;
import com.sun.server.http.security.NoSuchSchemeException;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.Realm;
import com.sun.server.realm.User;
import com.sun.server.realm.util.Host;
import com.sun.server.security.ServletAclInfo;
import com.sun.server.util.ExProperties;
import com.sun.server.util.Sort;
import com.sun.server.util.TypeUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

public class AclAdmin {

  /**
   * Reused reply buffer; listRealms, listAcls and listPermissions each reset it with setLength(0)
   * before building output.
   */
  private StringBuffer sb = new StringBuffer();

  public void listRealms(AdminServlet servlet, ServletOutputStream out,
			 ExProperties params)
  throws IOException
  {
    Vector sorter = new Vector();
    Enumeration realmNames;

    // Names are copied into an array so they can be sorted before output.
    realmNames = Realm.getRealmNames();
    while (realmNames.hasMoreElements()) {
      sorter.addElement(realmNames.nextElement());
    }
    String [] realmNamesArray= new String[sorter.size()];
    sorter.copyInto(realmNamesArray);

    String separator = "";
    sb.setLength(0);
    // After sorting, the admin realm is skipped, and the separator only turns into a newline after
    // the first name is written, so realms {b, adminRealm, a} give "a\nb" with no leading or
    // trailing newline.
    Sort.quickSort(realmNamesArray, 1);
    for (int i=0; i< realmNamesArray.length; i++) {
      if (realmNamesArray[i].equals("adminRealm")) {
	continue ;
      }
      sb.append(separator).append(realmNamesArray[i]);
      separator = "\n";
    }
    servlet.succeed(out);
    out.println(sb.toString());
  }


  public void listAcls(AdminServlet servlet, ServletOutputStream out,
		       ExProperties params)
  throws IOException
  {
    Realm realm = AdminUtil.getRealm(servlet, out, params);
    if(realm == null) {
      return;
    }

    Enumeration acls;
    String nextEle;
    String separator = "";
    sb.setLength(0);
    try {
      acls = realm.getAclNames();
      // A null enumeration counts as no ACLs and still yields success, followed by an empty line.
      if (acls != null) {
	while (acls.hasMoreElements()) {
	  nextEle = (String) acls.nextElement();
	  sb.append(separator).append(nextEle);
	  separator = "\n";
	}
      }
      servlet.succeed(out);
      out.println(sb.toString());
    } catch (BadRealmException bre) {
      servlet.fail(out, "Internal problem: cannot process realm " +
		   realm.getName());
      return;
    } 
  }

  public void addAcl(AdminServlet servlet, ServletOutputStream out, 
		     ExProperties params)
  throws IOException
  {
    String aclName = params.getProperty("aclName");
    Realm realm = AdminUtil.getRealm(servlet, out, params);
    if(realm == null) {
      return;
    }

    try {
      AclManager.getAclOwner();
      // The new ACL is owned by the realm's default owner; a BadRealmException is reported with
      // its own message.
      Acl acl   = realm.addAcl(aclName, realm.getDefaultAclOwner());
      AdminServlet.debug("Created acl " + acl);
      servlet.succeed(out);
    } catch (BadRealmException bre) {
      servlet.fail(out, bre.getMessage());
    }            
  }

  public void removeAcl(AdminServlet servlet, ServletOutputStream out, 
			ExProperties params)
  throws IOException
  {

    String aclName = params.getProperty("aclName");
    Realm realm = AdminUtil.getRealm(servlet, out, params);
    if (realm == null) {
      return;
    }
    HttpService httpService = AdminUtil.getHttpService(servlet, out, params);
    if (httpService == null) {
      return;
    }
    
    // Both checks come before anything is removed: the admin ACL is never deleted, and an ACL that
    // still protects resources in any ACL-enabled HTTP service is refused with the listing from
    // checkAclInUse.
    if (aclName.equals("adminAcl")) {
      servlet.fail(out, "Cannot remove adminAcl");
      return;
    }
    String e = checkAclInUse(servlet, realm.getName(), aclName);
    if (e != null)  {
      servlet.fail(out, e);
      return;
    }

    try {
      AclManager.removeAcl(httpService, realm.getName(), aclName);
      servlet.succeed(out);
      return;
    } catch (AccessConfigException ace) {
      servlet.fail(out, ace.getMessage());
      return;
    }
  }


  public void listAclEntries(AdminServlet servlet, ServletOutputStream out, 
			     ExProperties params)
  throws IOException
  {
    String aclName = params.getProperty("aclName");
    Realm realm = AdminUtil.getRealm(servlet, out, params);
    if (realm == null) {
      return;
    }
    Acl acl = null;
    try {
      acl = realm.getAcl(aclName);
    } catch (NoSuchAclException e) {
      servlet.fail(out, "Cannot find ACL " + aclName + " in realm "
		   + realm.getName());
      return;
    } catch (BadRealmException bre) {
      servlet.fail(out, "Internal problem: cannot process realm " +
	      realm.getName());
      return;
    }

    // Reply format: success, then one line per entry such as User.bob.allowed=GET,POST (disallowed
    // for negative entries), then User=, Group= and Computer= lines listing each distinct name
    // once, comma-separated.
    Enumeration entries = acl.entries();
    
    StringBuffer users = new StringBuffer();
    StringBuffer groups = new StringBuffer();
    StringBuffer hosts = new StringBuffer();
    // Hashtables used as sets keyed by principal name, so bob with both an allowed and a
    // disallowed entry gives two entry lines but appears once in User=.
    Hashtable uniques = new ExProperties();
    Hashtable groupUniques = new ExProperties();
    Hashtable hostUniques = new ExProperties();

    // Success is written before any entry, so nothing later in this method can report failure.
    servlet.succeed(out);
    while (entries.hasMoreElements()) {
      AclEntry nextEntry = (AclEntry) entries.nextElement();
      Principal princ = nextEntry.getPrincipal();      
      String name = princ.getName();
      // A principal that is neither User, Group nor Host keeps type null, so its line starts with
      // "null.", and it appears in none of the summary lines.
      String type = null;
      if (princ instanceof User) {
	type = "User";
	if (!uniques.containsKey(name)) {
	  users.append(users.length() == 0 ? "" : ",").append(name);
	  uniques.put(name,"");
	}
      } else if (princ instanceof Group) {
	type = "Group";
	if (!groupUniques.containsKey(name)) {
	  groups.append(groups.length() == 0 ? "" : ",").append(name);
	  groupUniques.put(name,"");
	}
      } else if (princ instanceof Host) {
	type = "Computer";
	if (!hostUniques.containsKey(name)) {
	  hosts.append(hosts.length() == 0 ? "" : ",").append(name);
	  hostUniques.put(name,"");
	}
      }
      
      boolean allowed = !(nextEntry.isNegative());

      out.print(type + "." + name +  "." + ((allowed) ? "allowed" : "disallowed") + "=");

      
      Enumeration perms = nextEntry.permissions();
      String permSep = "";
      while (perms.hasMoreElements()) {
	Permission perm = (Permission) perms.nextElement();
	out.print(permSep + perm.toString());
	permSep = ",";
      }
      out.println("");
    }
    out.println("User=" + users);
    out.println("Group=" + groups);
    out.println("Computer=" + hosts);
  }

  public void removeAclEntries(AdminServlet servlet, ServletOutputStream out, 
			       ExProperties params)
  throws IOException, BadRealmException
  {
    String aclName = params.getProperty("aclName");
    String entryName = params.getProperty("principal");
    String entryType = params.getProperty("principalType");


    Realm realm = AdminUtil.getRealm(servlet, out, params);
    if (realm == null) {
      return;
    }
    try {
      AdminServlet.debug("Removing acl entry for: realm " + realm.getName()
		+ ", acl " + aclName
		+ ", type " + entryType
		+ ", name " + entryName);
      // entryType and entryName select the principal whose entries are dropped;
      // AccessConfigException becomes a failure reply, while BadRealmException goes to the caller.
      AclManager.removeAclEntries(realm, aclName, entryType, entryName);
      servlet.succeed(out);
    } catch (AccessConfigException e) {
      servlet.fail(out, e.getMessage());
    }
    
  }


  public void listPermissions(AdminServlet servlet, ServletOutputStream out, 
			      ExProperties params)
  throws IOException, BadRealmException
  {
    String httpPermissionDescriptions = null;
    String httpPermissionNames = null;
    String servletPermissionNames = null;
    String servletPermissionDescriptions = null;

    // The HTTP method permissions are fixed; the servlet permissions come from ServletAclInfo, are
    // joined with commas, and all four are sent as key=value lines.
    httpPermissionDescriptions = "Get,Put,Delete,Post";
    httpPermissionNames = "GET,PUT,DELETE,POST";


    String [] perms = ServletAclInfo.getPermissionDescriptions();
    String [] permNames   = ServletAclInfo.getPermissionNames();

    
    servletPermissionDescriptions = TypeUtil.arrayToString(perms, ",");
    servletPermissionNames = TypeUtil.arrayToString(permNames, ",");


    sb.setLength(0);
    sb.append("httpPermissionDescriptions=" + httpPermissionDescriptions);
    sb.append("\n");
    sb.append("httpPermissionNames=" + httpPermissionNames);
    sb.append("\n");
    sb.append("servletPermissionDescriptions=" + servletPermissionDescriptions);
    sb.append("\n");
    sb.append("servletPermissionNames=" + servletPermissionNames);
    servlet.succeed(out);
    out.println(sb.toString());
  }


  public void addPermissions(AdminServlet servlet, ServletOutputStream out, 
			     ExProperties params)
  throws IOException, BadRealmException
  {
    String aclName = params.getProperty("aclName");
    String entryName = params.getProperty("principal");
    String entryType = params.getProperty("principalType");
    // allowed is read as a boolean with default false; false turns every listed permission into a
    // negative entry.
    boolean allowed  = params.getProperty("allowed", false);
    String perms = params.getProperty("permissions");


    Realm realm = AdminUtil.getRealm(servlet, out, params);
    if (realm == null) {
      return;
    }

    try {
      // Permissions arrive as one comma-separated string and are added one at a time, so an
      // AccessConfigException part-way leaves the earlier ones in place and reports failure.
      String [] permsAr = TypeUtil.stringToArray(perms, ",");
      AdminServlet.debug("Adding perms for: realm " + realm.getName()
		+ ", acl " + aclName
		+ ", type " + entryType
		+ ", name " + entryName
		+ ", allowed " + allowed
		+ ", perms " + perms);
      boolean isNeg = !allowed;
      for (int i=0; i < permsAr.length; i++) {
	AclManager.addPermission(realm, aclName, entryType, entryName, isNeg, permsAr[i]);
      }
      servlet.succeed(out);
    } catch (AccessConfigException e) {
      servlet.fail(out, e.getMessage());
    }
  }


  public void removePermissions(AdminServlet servlet, ServletOutputStream out, 
				ExProperties params)
  throws IOException, BadRealmException
  {
    String aclName = params.getProperty("aclName");
    String entryName = params.getProperty("principal");
    String entryType = params.getProperty("principalType");
    boolean allowed  = params.getProperty("allowed", false);
    String perms = params.getProperty("permissions");


    Realm realm = AdminUtil.getRealm(servlet, out, params);
    if (realm == null) {
      return;
    }

    try {
      // Same parsing and sign rule as addPermissions; each listed permission is removed by its own
      // call, so a failure part-way keeps the earlier removals.
      String [] permsAr = TypeUtil.stringToArray(perms, ",");
      AdminServlet.debug("Removing perms for: realm " + realm.getName()
		+ ", acl " + aclName
		+ ", type " + entryType
		+ ", name " + entryName
		+ ", allowed " + allowed
		+ ", perms " + perms);
      boolean isNeg = !allowed;
      for (int i=0; i < permsAr.length; i++) {
	AclManager.removePermission(realm, aclName, entryType, entryName, isNeg, permsAr[i]);
      }
      servlet.succeed(out);
    } catch (AccessConfigException e) {
      servlet.fail(out, e.getMessage());
    }
  }


  public void listConfig(AdminServlet servlet, ServletOutputStream out, 
			 ExProperties params)
  throws IOException, BadRealmException
  {

    HttpService httpService = AdminUtil.getHttpService(servlet, out, params);
    if (httpService == null) {
      return;
    }

    servlet.succeed(out);
    // The realm parameter goes straight to the security object, without the realm lookup the other
    // commands do.
    out.println(AdminUtil.getHttpSecurity(httpService).getAclConfig(params.getProperty("realm")));
  }


  public void addConfig(AdminServlet servlet, ServletOutputStream out, 
			ExProperties params)
  throws IOException, BadRealmException
  {
    HttpService httpService = AdminUtil.getHttpService(servlet, out, params);
    if (httpService == null) {
      return;
    }

    Realm realm = AdminUtil.getRealm(servlet, out, params);
    if (realm == null) {
      return;
    }
    String aclName = params.getProperty("aclName");
    String resource = params.getProperty("resource");
    String scheme = params.getProperty("scheme");


    try {
      // Binds the resource to scheme, realm and ACL; each failure type except NoSuchRealmException
      // becomes a failure reply with its message.
      AdminUtil.getHttpSecurity(httpService).addConfig(resource, scheme,
					  realm, aclName);
      servlet.succeed(out);
    } catch (AccessConfigException e) {
      servlet.fail(out, e.getMessage());
    } catch (FileNotFoundException fnf) {
      servlet.fail(out, fnf.getMessage());
    } catch (NoSuchSchemeException nse) {
      servlet.fail(out, nse.getMessage());
    } catch (NoSuchAclException nae) {
      servlet.fail(out, nae.getMessage());
    } catch (NoSuchRealmException nre) {
      // the realm was already looked up above; nothing is reported
      return;
    }
  }


  public void removeConfig(AdminServlet servlet, ServletOutputStream out, 
			   ExProperties params)
  throws IOException
  {

    HttpService httpService = AdminUtil.getHttpService(servlet, out, params);
    if (httpService== null) {
      return;
    }

    String resource = params.getProperty("resource");
    try {
      AdminUtil.getHttpSecurity(httpService).deleteConfig(resource);
      servlet.succeed(out);
    } catch (AccessConfigException e) {
      servlet.fail(out, e.getMessage());
    } 
  }


  // Collects the resources of all ACL-enabled http services that are
  // protected by the given acl.  Returns a message for the user listing
  // them, or null if the acl is not in use.
  private String
  checkAclInUse(AdminServlet servlet, String realmName, String aclName)
  {
    StringBuffer sb = new StringBuffer();
    HttpService httpService = null;
    String usingResources = null;

    // Services that are not HTTP services, or that have ACLs disabled, are skipped; each remaining
    // one that protects resources with this realm and ACL adds a block headed by its service name.
    String [] servNames = ServiceManager.getServiceNames();
    
    for (int i= 0; i< servNames.length; i++) {
      Service service = ServiceManager.getService(servNames[i]);
      if (service instanceof HttpService) {
	httpService = (HttpService) service;
	
	HttpServiceParameters params =
	  (HttpServiceParameters) httpService.getParameters();
	boolean serviceIsSecure = params.getEnableAcls();

	if (serviceIsSecure) {
	  usingResources =
	    AclManager.getProtectedResources(httpService, realmName,
						       aclName);
	  if (usingResources != null) {
	    sb.append("\nService " + servNames[i] + ":\n");
	    sb.append(usingResources);
	  }
	}
      }
    }
    // An empty buffer means no service uses the ACL, and the null result lets removeAcl go ahead.
    if (sb.length() != 0) {
      return ("This ACL is currently " +
	      " protecting one or more resources.\n" +
	      sb + "Remove these resource configurations first.");
    } 
    return null;
  }
  
}
