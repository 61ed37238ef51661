package com.sun.server.admin.toolkit;

/**
 * This class represents exception that occur when the remote administration
 * service (e.g. jjs, serlvet, etc) is not listening
 *
 */
public class ServerDownException extends AdminException {

   /**
    * An AdminException, so catch this first to tell a down service from other admin failures.
    */
   public ServerDownException (String msg) {
      super(msg);
   }
}
