package com.sun.server.admin.toolkit;

/**
 * ProductVersion's have a wire name, full name,
 * major/minor/update version numbers, and date.
 * This default implementation allows subclasses
 * to override the methods to provide true versioning.
 *
 */
public class ProductVersion {
  /**
   * Create a default ProductVersion using default "data".
   */
  public ProductVersion() {
  }

  /**
   * Get the wire protocol version, i.e. "Version: JAVA_SERVER 1.1+".
   * @return String the version string
   */
  public String getWireVersion() {
    // Placeholder values; a subclass overrides these to report real version data.
    return "Version: Unknown";
  }

  /**
   * Get the plain product name, i.e. "Java Server".
   * @return String the product name
   */
  public String getProductName() {
    return "Unknown Product";
  }

  /**
   * Get the major product number, i.e. "1".
   * @return int the major product number
   */
  public int getMajorVersion() {
    return 0;
  }

  /**
   * Get the minor product number, i.e. "1".
   * @return int the minor product number
   */
  public int getMinorVersion() {
    return 0;
  }

  /**
   * Get the update version number, if any.
   * 0 means no update.
   * @return int the update version (0 means no update)
   */
  public int getUpdateVersion() {
    return 0;
  }

  /**
   * Get the date of the product version, i.e. "November 1997".
   * @return String the version date
   */
  public String getVersionDate() {
    return "Unknown date";
  }

  /**
   * Get the information about this release of the product, i.e. a copyright line.
   * @return String the version info
   */
  public String getVersionInfo() {
    return "Unknown version";
  }

  /**
   * Return the version string as "1.1" or "1.1.1".
   * @return String the version string
   */
  public String getVersionString() {
    // formats a version string as "1.1" or "1.1.1" depending on the number
    // of version components 
    StringBuffer buf = new StringBuffer(7);
    // Major 1 and minor 1 with update 0 give "1.1"; update 2 gives "1.1.2".
    buf.append(getMajorVersion()).append(".");
    buf.append(getMinorVersion());
    // An update of 0 is left out, so "1.1.0" is never produced.
    if (getUpdateVersion() != 0) {
      buf.append(".").append(getUpdateVersion());
    }
    return buf.toString();
  }

  /**
   * Return an "about" message based on the product info above: the product
   * name and version string, the version date and the version info, one per line.
   * @return String the about message
   */
  public String getAboutMessage() {
    // Three lines: name and version string, then date, then info. JSTVersion yields "JavaServer
    // Toolkit 1.1", then "November 1997", then its info line. The initial capacity is only a
    // starting size.
    StringBuffer buf = new StringBuffer(20);
    buf.append(getProductName()).append(" ");
    buf.append(getVersionString()).append("\n");
    buf.append(getVersionDate()).append("\n");
    buf.append(getVersionInfo());
    return buf.toString();
  }

}
