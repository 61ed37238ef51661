/*
 * Wraps another HTTP response so that a handler can write a full body while nothing reaches the
 * client: header, status, cookie and error calls pass straight to the wrapped response, and
 * getOutputStream and getWriter both feed the same discarding stream. After the handler finishes,
 * the package-private setContentLength() must be called; it flushes any writer and copies the
 * discarding stream's length into the real Content-Length header, unless a length was already set
 * through setContentLength(int) or sendRedirect.
 */
package com.sun.server.http;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response wrapper for HEAD requests, that discards the body and
 * fixes the "Content-length" header.
 */
class NoBodyResponse implements HttpServletResponse 
{
  private HttpServletResponse resp;
  /**
   * One sink behind both getOutputStream and the writer, so bytes written either way feed a single
   * length.
   */
  private NoBodyOutputStream noBody;
  private PrintWriter writer;
  /**
   * Set once an explicit length is given; it stops setContentLength() from replacing that length
   * with the discarded byte count.
   */
  private boolean didSetContentLength;
    
  NoBodyResponse(HttpServletResponse r)
  {
    this.resp = r;
    this.noBody = new NoBodyOutputStream();
  }


  //-------------------------------------------------------------------
  // a HEAD request returns the same set of headers as a GET request,
  // so the content length is taken from the discarded body unless it
  // was set explicitly

  void setContentLength() 
  {
    // The writer can hold characters in its buffers, so it is flushed first; otherwise the length
    // read from the stream would miss them.
    if (writer != null)
       writer.flush();
    if (!didSetContentLength)
       resp.setContentLength(noBody.getContentLength());
  }

  public void setContentLength(int len) 
  {
    resp.setContentLength(len);
    didSetContentLength = true;
  }


  public void setContentType(String type) 
  { 
    resp.setContentType(type); 
  }


  //-------------------------------------------------------------------

  public ServletOutputStream getOutputStream() 
                                    throws IOException 
  {
    return noBody;
  }


  public String getCharacterEncoding() 
  {
    return resp.getCharacterEncoding();
  }


  public PrintWriter getWriter() 
                           throws UnsupportedEncodingException
  {
    // Created lazily and cached, so every call returns the same writer, whose buffer
    // setContentLength() later flushes; an encoding the platform does not know throws
    // UnsupportedEncodingException.
    if (writer == null) {
      OutputStreamWriter w;
      
      w = new OutputStreamWriter(noBody, getCharacterEncoding());
      writer = new PrintWriter(w);
    }
    return writer;
  }

  //-------------------------------------------------------------------

  public void addCookie(Cookie cookie) 
  { 
    resp.addCookie(cookie); 
  }


  public boolean containsHeader(String name) 
  { 
    return resp.containsHeader(name); 
  }


  public void setStatus(int sc, String sm) 
  { 
    resp.setStatus(sc, sm); 
  }

  public void setStatus(int sc)
  {
    resp.setStatus(sc);
  }


  public void setHeader(String name, String value) 
  { 
    resp.setHeader(name, value); 
  }


  public void setIntHeader(String name, int value) 
  { 
    resp.setIntHeader(name, value); 
  }

  public void setDateHeader(String name, long date) 
  { 
    resp.setDateHeader(name, date); 
  }


  public void sendError(int sc, String msg) throws IOException {
    resp.sendError(sc, msg);
  }

  public void sendError(int sc) throws  IOException {
    resp.sendError(sc);
  }

  public void sendRedirect(String location) throws IOException
  {
    ServletOutputStream out;

    out = noBody;

    setStatus(SC_MOVED_TEMPORARILY);
    setContentType("text/html");
    setHeader("Location", location);
    // Going through setContentLength(int) marks didSetContentLength, so the later
    // setContentLength() keeps this figure rather than the stream's.
    setContentLength(110 + location.length() + 16 + 7);

    out.println("<head><title>Document moved</title></head>");

    out.println("<body><h1>Document moved</h1>");

    out.print  ("This document has moved <a href=\"");
    out.print  (location);
    out.println ("\">here</a>.<p>");

    out.println("</body>");
  }

  public String encodeUrl(String url) {
    return resp.encodeUrl(url);
  }

  public String encodeRedirectUrl(String url) {
    return resp.encodeRedirectUrl(url);
  }
}
