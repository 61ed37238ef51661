package com.sun.server.admin.toolkit;

import java.io.IOException;

/**
 * This class represents any exception that occurs in communicating with
 * the remote administration service.
 *
 */
public class AdminException extends IOException {
   /**
    * Being an IOException, this is caught by handlers written for stream errors.
    */
   public AdminException (String msg) {
      super(msg);
   }
}
