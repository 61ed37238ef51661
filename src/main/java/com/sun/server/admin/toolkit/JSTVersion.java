package com.sun.server.admin.toolkit;

/**
 * Product version of the JavaServer Toolkit.
 */
public class JSTVersion extends ProductVersion {

  public JSTVersion() {
    super();
  }

  /**
   * Get the wire protocol version, i.e. "Version: JST 1.1".
   * @return String the version string
   */
  public String getWireVersion() {
    // A response is accepted only if its first line equals this string once it is set as
    // AdminResponse's wire version.
    return "Version: JST 1.1";
  }

  /**
   * Get the plain product name, i.e. "JavaServer Toolkit".
   * @return String the product name
   */
  public String getProductName() {
    return "JavaServer Toolkit";
  }

  /**
   * Get the major product number, i.e. "1".
   * @return int the major product number
   */
  public int getMajorVersion() {
    return 1;
  }

  /**
   * Get the minor product number, i.e. "1".
   * @return int the minor product number
   */
  public int getMinorVersion() {
    return 1;
  }

  /**
   * Get the update version number, if any.
   * 0 means no update.
   * @return int the update version (0 means no update)
   */
  public int getUpdateVersion() {
    // Zero keeps getVersionString at two parts, giving "1.1".
    return 0;
  }

  /**
   * Get the date of the product version, i.e. "November 1997".
   * @return String the version date
   */
  public String getVersionDate() {
     return "November 1997";
  }

  /**
   * Get the information about this release of the product.
   * @return String the version info
   */
  public String getVersionInfo() {
    return "Copyright 1995-1997 Example Systems Inc.";
  }

}
