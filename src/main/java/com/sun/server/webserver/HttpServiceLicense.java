package com.sun.server.webserver;

import java.util.Date;

/**
 * Place holder for a real licensing implementation.
 */
class HttpServiceLicense {

  /**
   * Returns the date on which this evaluation version expires,
   * the first of January 1988 (UTC).
   */
  Date getExpiryDate() {
    // A fixed instant, so every instance reports the same expiry.
    return new Date(568022400000L);
  }

  /**
   * The argument is unused.
   */
  HttpServiceLicense(long now) {}
}
