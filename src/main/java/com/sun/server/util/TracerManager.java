/*
 * Keeps a static map from tracer name to a Vector of the Tracer objects sharing that name, so
 * switching a name on or off reaches every registered instance. addTracer gives a newcomer the
 * name's current state, setTracing changes state by name or for all with "*", and isTracing reads
 * the first tracer in a list.
 */
package com.sun.server.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps track of available Tracers.
 */
public class TracerManager {
  private static SimpleHashtable tracerTable = new SimpleHashtable();
  /**
   * Set only by the "*" form of setTracing; naming tracers one by one leaves it unchanged.
   */
  private static boolean traceAll = false;

  public static void addTracer(Tracer t) {
    Vector v;
    v = (Vector) tracerTable.get(t.getName());

    // Make sure it is turned on or off as per global attribute
    if (traceAll) { 
      // Order of precedence: the global switch, then an unknown name (off), then an empty list
      // left by setTracing (on), else copy the first tracer's state.
      t.setTracing(true);
    } else if (v == null) { 
      t.setTracing(false);
    } else if (v.size() == 0) { 
      t.setTracing(true);
    } else {
      Tracer lastT = (Tracer) v.elementAt(0);
      t.setTracing(lastT.isTracing());
    }

    // Add to list of tracers
    if (v == null) {
      v = new Vector(1);
      tracerTable.put(t.getName(), v);
    } 

    // And finally, make sure a second class defining
    // the same tracer didn't exist
    if (!v.contains(t))
      v.addElement(t);
  }

  public static void removeTracer(Tracer t) {
    Vector v;

    v = (Vector) tracerTable.get(t.getName());
    if (v == null)
      v = new Vector(1);

    v.removeElement(t);
  }
  
  public static Enumeration listTracers() {
    return tracerTable.keys();
  }

  public static boolean isTracing(String tracerName) {
    Vector v;
    v = (Vector) tracerTable.get(tracerName);
    if ((v == null) || (v.size() == 0)) return false;
    Tracer t = (Tracer) v.elementAt(0);
    return t.isTracing();
  }

  public static void setTracing(String spec, boolean flag) {
    if (spec == null) return;
    if (spec.equals("*")) {
      traceAll = flag;
      Enumeration e = tracerTable.keys();
      Vector v;
      for (; e.hasMoreElements(); ) {
	v = (Vector) tracerTable.get(e.nextElement());
	for (int i=0; i<v.size(); i++)
	  ((Tracer) v.elementAt(i)).setTracing(flag);
      }
    } else {
      String tracerNames[] = TypeUtil.stringToArray(spec, " ");
      Vector v;
      for (int i=0; i<tracerNames.length; i++) {
	v = (Vector) tracerTable.get(tracerNames[i]);
        if (v != null) {
	  for (int j=0; j<v.size(); j++) {
	    Tracer t = (Tracer) v.elementAt(j);
	    t.setTracing(flag);
	  }
	} else {
	  // An unknown name gets an empty list, so a tracer added later under that name starts on
	  // whatever flag was passed here.
	  v = new Vector();
	  tracerTable.put(tracerNames[i], v);
	}
      }
    }
  }

}
