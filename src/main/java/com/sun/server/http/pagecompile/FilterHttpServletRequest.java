/*
 * Wraps one HTTP request and forwards each servlet call to it unchanged, except for two values a
 * caller can replace after construction. getAuthType and getRemoteUser first check their override
 * field and fall back to the wrapped request only while that field is null. The only state is the
 * wrapped request and the two overrides, and no call order is needed beyond constructing the
 * wrapper before use.
 */
package com.sun.server.http.pagecompile;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *  A request that passes every call on to the request it wraps.
 *  Subclasses override the calls they change.  The authentication
 *  type and remote user can be set here (the security code does so
 *  after authenticating a wrapped request); once set, they are
 *  returned instead of the wrapped request's.
 */

public class FilterHttpServletRequest implements HttpServletRequest {

  /**
   * Set once in the constructor and never reassigned, so every forwarded call reaches the same
   * request.
   */
  private HttpServletRequest req;
  private String authType;	// if non-null, returned by getAuthType
  private String remoteUser;	// if non-null, returned by getRemoteUser

  public FilterHttpServletRequest (HttpServletRequest req) {
    this.req = req;
  }

  /**
   *  Sets the value returned by getAuthType.
   */

  public void setAuthType (String authType) {
    // Passing null undoes an earlier override, because getAuthType then falls back to the wrapped
    // request's value.
    this.authType = authType;
  }

  /**
   *  Sets the value returned by getRemoteUser.
   */

  public void setRemoteUser (String remoteUser) {
    // As with setAuthType, null restores the wrapped request's user instead of hiding it.
    this.remoteUser = remoteUser;
  }

  public String getAuthType () {
    // Only null falls through: after setAuthType("Digest") this returns "Digest" even if the
    // wrapped request reports "Basic", and an empty string also overrides.
    if (authType != null)
      return authType;
    else
      return req.getAuthType ();
  }

  public String getRemoteUser () {
    // Same rule as getAuthType: any non-null value set here wins over the wrapped request's user.
    if (remoteUser != null)
      return remoteUser;
    else
      return req.getRemoteUser ();
  }

  //-------------------------------------------------------------------
  // ServletRequest

  public int getContentLength () {
    return req.getContentLength ();
  }

  public String getContentType () {
    return req.getContentType ();
  }

  public String getProtocol () {
    return req.getProtocol ();
  }

  public String getScheme () {
    return req.getScheme ();
  }

  public String getServerName () {
    return req.getServerName ();
  }

  public int getServerPort () {
    return req.getServerPort ();
  }

  public String getRemoteAddr () {
    return req.getRemoteAddr ();
  }

  public String getRemoteHost () {
    return req.getRemoteHost ();
  }

  public String getRealPath (String path) {
    return req.getRealPath (path);
  }

  /**
   * Returns the wrapped request's own stream object, so bytes read through the wrapper are
   * consumed for the wrapped request too; the same holds for getReader and the parameter calls
   * that draw on that body.
   */
  public ServletInputStream getInputStream () throws IOException {
    return req.getInputStream ();
  }

  public String getParameter (String name) {
    return req.getParameter (name);
  }

  public String[] getParameterValues (String name) {
    return req.getParameterValues (name);
  }

  public Enumeration getParameterNames () {
    return req.getParameterNames ();
  }

  public Object getAttribute (String name) {
    return req.getAttribute (name);
  }

  public BufferedReader getReader () throws IOException {
    return req.getReader ();
  }

  //-------------------------------------------------------------------
  // HttpServletRequest

  public String getMethod () {
    return req.getMethod ();
  }

  public String getHeader (String name) {
    return req.getHeader (name);
  }

  public Enumeration getHeaderNames () {
    return req.getHeaderNames ();
  }

  public int getIntHeader (String name) {
    return req.getIntHeader (name);
  }

  public long getDateHeader (String name) {
    return req.getDateHeader (name);
  }

  public String getPathInfo () {
    return req.getPathInfo ();
  }

  public String getPathTranslated () {
    return req.getPathTranslated ();
  }

  public String getRequestURI () {
    return req.getRequestURI ();
  }

  public String getQueryString () {
    return req.getQueryString ();
  }

  public String getServletPath () {
    return req.getServletPath ();
  }

  /**
   * The session comes from the wrapped request, so the wrapper and the wrapped request share one
   * session.
   */
  public HttpSession getSession (boolean create) {
    return req.getSession (create);
  }

  public Cookie[] getCookies () {
    return req.getCookies ();
  }

  public String getRequestedSessionId () {
    return req.getRequestedSessionId ();
  }

  public boolean isRequestedSessionIdValid () {
    return req.isRequestedSessionIdValid ();
  }

  public boolean isRequestedSessionIdFromCookie () {
    return req.isRequestedSessionIdFromCookie ();
  }

  public boolean isRequestedSessionIdFromUrl () {
    return req.isRequestedSessionIdFromUrl ();
  }
}
