/*
 * Helpers for the admin servlet that turn request properties into a realm, a service or an HTTP
 * service. Each lookup reports its failure through the servlet and then returns null, so callers
 * need only check for null and must not write their own error. getHttpService builds on
 * getService, which builds on getServiceName.
 */
package com.sun.server.http.admin;

import com.sun.server.Service;
import com.sun.server.ServiceManager;
import com.sun.server.http.AdminServlet;
import com.sun.server.http.HttpService;
import com.sun.server.http.HttpServiceParameters;
import com.sun.server.http.security.HttpSecurity;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoSuchRealmException;
import com.sun.server.realm.Realm;
import com.sun.server.util.ExProperties;

import javax.servlet.ServletOutputStream;

public class AdminUtil {

  /**
   * Reads the "realm" property and resolves it. Every failure path reports through servlet.fail
   * and returns null.
   */
  public static Realm getRealm (AdminServlet servlet, ServletOutputStream out, ExProperties props) {
    Realm realm = null;

    String realmName = props.getProperty("realm");
    if (realmName == null) {
      servlet.fail(out, "Internal problem: No realm specified");
    }
    else {
      try {
        realm = Realm.get(realmName);
      }
      catch (NoSuchRealmException e) {
        servlet.fail(out, "Cannot find realm " + realmName);
      }
      catch (BadRealmException e) {
        servlet.fail(out, "Cannot process realm " + realmName + ": " + e.getMessage());
      }
    }

    return realm;
  }

  /**
   * A missing "service" property is reported with failAndLog, but the null is still returned to
   * the caller.
   */
  public static String getServiceName (AdminServlet servlet, ServletOutputStream out, ExProperties props) {
    String serviceName = props.getProperty("service");
    if (serviceName == null) {
      servlet.failAndLog(out, "Internal problem: No service name specified");
    }
    return serviceName;
  }

  public static Service getService (AdminServlet servlet, ServletOutputStream out, ExProperties props) {
    String serviceName = getServiceName(servlet, out, props);
    if (serviceName == null) {
      return null;
    }

    // A name no running service answers to is reported and returns null.
    Service service = ServiceManager.getService(serviceName);
    if (service == null) {
      servlet.failAndLog(out, "Internal problem: Cannot find service " + serviceName);
      return null;
    }

    return service;
  }

  public static HttpService getHttpService (AdminServlet servlet, ServletOutputStream out, ExProperties props) {
    Service service = getService(servlet, out, props);
    if (service == null) {
      return null;
    }

    HttpService httpService = null;
    // A service that exists but is not an HttpService yields null without any failure being
    // reported.
    if (service instanceof HttpService) {
      httpService = (HttpService)service;
    }

    return httpService;
  }

  /**
   * Assumes the service's parameters are HttpServiceParameters; any other kind throws a
   * ClassCastException.
   */
  public static HttpSecurity getHttpSecurity (HttpService httpService) {
    HttpServiceParameters parameters = (HttpServiceParameters)httpService.getParameters();
    return parameters.getHttpSecurity();
  }

}
