/*
 * Holds per-run string options shared by a document's commands; a null value removes its key and
 * reset clears every key.
 */
package com.sun.server.http.ssi;

import java.util.Hashtable;

public class ExecOptions {
  ExecOptions() {
  }

  Hashtable options = new Hashtable(11);

  void reset() {
    options.clear();
  }

  public String getOption(String key) {
    return (String)options.get(key);
  }

  public void setOption(String key, String value) {
    if(value == null)
      options.remove(key);
    else
      options.put(key, value);
  }
}
