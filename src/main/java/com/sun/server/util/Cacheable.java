package com.sun.server.util;

/**
 * The cache sizes these objects, attaches its own context object to them, and asks them before
 * removing them.
 */
public interface Cacheable
{
   /**
     * If this object changes size while it's in an object cache, it 
     * must update the object cache's catalog of sizes.  To do this
     * easily, it should query the size information (using size()) and 
     * update the object cache's catalog of sizes from within this 
     * method -- this method is called whenever the setContext() 
     * method is called. 
     */
   public int size();
   
   /**
     * A method that allows a "context object" to be added to the entry
     * for this object when it's in the cache.
     */
   public void setContext (Object context);
   
   /** 
     * A method for times when the context object is needed again.
     */
   public Object getContext();   
   /**
    * Called when this object is about to be removed from the cache.
    * This gives this object a chance to veto its removal.
    * @return true if this object can be removed, false if it cannot.
    */
   public boolean replaceNotify();
}
