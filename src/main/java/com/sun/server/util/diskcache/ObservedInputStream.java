/*
 * Wraps an InputStream and passes each read, exception, close and completion to every registered
 * observer, together with the key object it was registered with. DiskCache registers itself this
 * way with a per-entry key, so the bytes a consumer reads are also written to the cache file
 * without being consumed.
 */
package com.sun.server.util.diskcache;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/** this class implements an "observable" input stream.  Objects such
    as caches, proxies, etc that want to observe (but not consume) an
    stream should be able to do so without getting (and losing) a copy
    of the stream.  In this case, they can "watch" the stream as it is 
    consumed/produced.  
    @see InputStreamObserver
*/

public class ObservedInputStream extends InputStream
{
  InputStream input;
  /**
   * Parallel vectors: the key at index i belongs to the observer at index i, so every add and
   * remove must touch both.
   */
  private Vector observers=new Vector(4);
  private Vector observer_objects=new Vector(4);

  /**
   * Holds the last read result; it is set to -1 when the wrapped read throws.
   */
  private int  results;

  public ObservedInputStream() {}
  
  public ObservedInputStream(InputStream in) 
  {
    input=in;
  }
  
  public int read() 
  {
    try {
      // The last result is kept in a field; after an exception -1 is returned.
      results=input.read();
      notifyObservers(results);
    } catch (IOException e) {
      results=-1;
      notifyObservers(e);
    }
    return results;
  }

  public int read(byte[] plus) 
  {
    try {
      results=input.read(plus);
      // Observers are also told at end of stream, with r as -1, so they must ignore a negative
      // count.
      notifyObservers(plus,results);
    } catch (IOException e) {
      results=-1;
      notifyObservers(e);
    }
    return results;
  }

  public int read(byte[] plus, int offset, int amount) 
  {
    try {
      results=input.read(plus,offset,amount);
      // Observers get the offset and the count actually read; the requested amount is not passed
      // on.
      notifyObservers(plus,results,offset,amount);
    } catch (IOException e) {
      results=-1;
      notifyObservers(e);
    }
    return results;
  }

  public void close()
  {		
    // Observers hear of the close before the wrapped stream is closed; a failing close is then
    // reported as an exception.
    notifyObserversOfClose();
    try {
      input.close();
    } catch (IOException e) {
      notifyObservers(e);
    }
  }

  /**
   * Reports completion, then drops the input and all observers, so no further reads reach anyone
   * until reinitialize.
   */
  public void completeObserving() 
  {
      notifyComplete();
      reset();
  }

  public void reset() 
  {		
    input=null;
    observers.removeAllElements(); 
    observer_objects.removeAllElements();
  }

  /**
   * Lets one instance be reused for a new stream, with no observers left over.
   */
  public void reinitialize(InputStream in) 
  {		
    observers.removeAllElements(); 
    observer_objects.removeAllElements();
    input=in;
  }
	
  private void notifyObservers(byte[] plus, int r) 
  {		
    Enumeration e=observers.elements();
    Enumeration _e=observer_objects.elements();
		
    while (e.hasMoreElements()) { 
      ((InputStreamObserver) e.nextElement()).observeRead(_e.nextElement(),plus,r);
    }
  }

	
  private void notifyObservers(int r) 
  {		
    Enumeration e=observers.elements();
    Enumeration _e=observer_objects.elements();
		
    while (e.hasMoreElements()) { 
      ((InputStreamObserver) e.nextElement()).observeRead(_e.nextElement(),r);
    }
  }

  private void notifyObservers(byte[] plus, int r, int offset, int l) 
  {		
    Enumeration e=observers.elements();
    Enumeration _e=observer_objects.elements();
		
    while (e.hasMoreElements()) { 
      ((InputStreamObserver) e.nextElement()).observeRead(_e.nextElement(),plus,r,offset);
    }
  }

  private void notifyObservers(IOException e) 
  {		
    Enumeration i=observers.elements();
    Enumeration _e=observer_objects.elements();
		
    while (i.hasMoreElements()) { 
      ((InputStreamObserver) i.nextElement()).observeException(_e.nextElement(),e);
    }
  }

  private void notifyComplete() 
  {		
    Enumeration i=observers.elements();
    Enumeration _e=observer_objects.elements();
		
    while (i.hasMoreElements()) { 
      ((InputStreamObserver) i.nextElement()).observeComplete(_e.nextElement());
    }
  }
  
  private void notifyObserversOfClose() 
  {		
    Enumeration i=observers.elements();
    Enumeration _e=observer_objects.elements();
		
    while (i.hasMoreElements()) { 
      ((InputStreamObserver) i.nextElement()).observeCloseEvent(_e.nextElement());
    }
  }
  
  /**
   * The same observer can be added more than once with different keys, and each pair gets its own
   * callbacks.
   */
  public void addObserver(InputStreamObserver io,Object key) 
  { 
    observers.addElement(io);
    observer_objects.addElement(key);	
  }

  public void removeObserver(InputStreamObserver io) 
  { 
    // The observer must be registered, since indexOf gives -1 otherwise and removeElementAt(-1)
    // throws; only the first matching pair is removed.
    int i=observers.indexOf(io);
    observer_objects.removeElementAt(i);
    observers.removeElement(io);
  }
	
  public void dump(PrintStream out)
  {
    out.println("An observed input stream");
  }

  public void dump()
  {
    dump(System.err);
  }
	
  public String toString() 
  {
    return String.valueOf(input);
  }
}
