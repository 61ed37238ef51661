/*
 * Copies any errmsg, timefmt and sizefmt attributes into the shared ExecOptions, so later commands
 * in the same run use them. Absent attributes leave earlier settings unchanged, and nothing is
 * written to the response.
 */
package com.sun.server.http.ssi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigCommand extends Command {

  public void service(ExecOptions execOptions,
      HttpServletRequest req, HttpServletResponse res) {
    String key;

    if( (key = (String)attrs.get("errmsg")) != null)
       execOptions.setOption("errmsg", key);

    if( (key = (String)attrs.get("timefmt")) != null)
       execOptions.setOption("timefmt", key);

    if( (key = (String)attrs.get("sizefmt")) != null)
       execOptions.setOption("sizefmt", key);
  }
}
