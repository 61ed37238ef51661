package com.sun.server.util.awt;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Static AWT helpers for layout, colors, menus, cursors, applet pages and images.
 */
public class AwtUtil {

  private static Color defaultGrayColor = Color.lightGray;
  private static Color lighterGrayColor = new Color(229, 229, 229);
  private static Color darkerGrayColor = new Color(159, 159, 159);

  private static Hashtable imageCache;

  /**
   * Add a divider to the specified container
   */
  public static void addDivider(Container cont, Divider div, 
                                GridBagLayout gridbag,
                                GridBagConstraints constraints) {

    // Clone the contraints
    GridBagConstraints constraintsDiv = (GridBagConstraints) constraints.clone();
 
    // Customize them for divider
    constraintsDiv.insets = new Insets(0, 0, 0, 0);
    // A horizontal divider spans the rest of the row and keeps only the caller's vertical insets;
    // a vertical one spans the rest of the column and keeps only its horizontal insets.
    if (div.getOrientation() == Divider.HORIZONTAL) {
      constraintsDiv.insets.top = constraints.insets.top;
      constraintsDiv.insets.bottom = constraints.insets.bottom;
      constraintsDiv.gridwidth = GridBagConstraints.REMAINDER;
      constraintsDiv.weighty = 0;
      constraintsDiv.anchor = GridBagConstraints.WEST;
      constraintsDiv.fill = GridBagConstraints.HORIZONTAL;
    } else {
      constraintsDiv.insets.left = constraints.insets.left;
      constraintsDiv.insets.right = constraints.insets.right;
      constraintsDiv.gridheight = GridBagConstraints.REMAINDER;
      constraintsDiv.weightx = 0;
      constraintsDiv.anchor = GridBagConstraints.NORTH;
      constraintsDiv.fill = GridBagConstraints.VERTICAL;
    }
 
    gridbag.setConstraints(div, constraintsDiv);
    cont.add(div);
  }
 
  /**
   * Remove all the menu items from a menu.
   */
  public static void clearMenu(Menu menu) {
    // Counted once first; removing index 0 shifts the remaining items down.
    int numItems = menu.countItems();
    for (int i = 0; i < numItems; i++)
      menu.remove(0);
  }

  /**
   * Replace a menu on a menubar
   */
  public static void replaceMenu(MenuBar menuBar, Menu oldMenu, Menu newMenu) {
    // Rebuild the menubar: remove and add back all the menus.
    int count = menuBar.countMenus();
    Menu menus[] = new Menu[count];

    // Temporary copy of menu list
    for (int i = 0; i < count; i++) {
      if (menuBar.getMenu(i) == oldMenu)
        menus[i] = newMenu;
      else
        menus[i] = menuBar.getMenu(i);
    }

    // Remove menus
    for (int i = 0; i < count; i++)
      menuBar.remove(0);

    // Add them back
    for (int i = 0; i < count; i++) {
      menuBar.add(menus[i]);
    }
  }
  /**
   * Map a few color names to colors; unknown names give white.
   */
  public static Color getColor(String colorName) {
    Color color = Color.white;
    if (colorName.equalsIgnoreCase("turquoise4"))
      color = new Color(0, 134, 139);
    else if (colorName.equalsIgnoreCase("ivory"))
      color = new Color(255, 255, 240);
    else if (colorName.equalsIgnoreCase("BannerBlue"))
      color = new Color(0, 0, 132);
    return color;
  }

  /**
   * Get a lighter color to represent the top shadow
   */
  public static Color topShadowOf(Color c) {
    int r = c.getRed();
    int g = c.getGreen();
    int b = c.getBlue();

    // Brightens by 1.5 but caps at 220, e.g. 100 becomes 150 and 200 becomes 220.
    r = (int) Math.min(Math.round(1.5 * r), 220);
    g = (int) Math.min(Math.round(1.5 * g), 220);
    b = (int) Math.min(Math.round(1.5 * b), 220);

    return new Color(r, g, b);
  }

  public static Color bottomShadowOf(Color c) {
    int r = c.getRed();
    int g = c.getGreen();
    int b = c.getBlue();

    // Halves each channel, e.g. 200 becomes 100.
    r = (int) Math.round(0.5 * r);
    g = (int) Math.round(0.5 * g);
    b = (int) Math.round(0.5 * b);

    return new Color(r, g, b);
  }

  public static Color disabledColor(Color c) {
    int r = c.getRed();
    int g = c.getGreen();
    int b = c.getBlue();

    // Scales to 65% but never below 50, e.g. 200 becomes 130 and 60 becomes 50.
    r = (int) Math.max(Math.round(0.65 * r), 50);
    g = (int) Math.max(Math.round(0.65 * g), 50);
    b = (int) Math.max(Math.round(0.65 * b), 50);

    return new Color(r, g, b);
  }

  /**
   * Return default gray colors
   */
  public static Color getLighterGrayColor() {
    return lighterGrayColor;
  }

  public static Color getDarkerGrayColor() {
    return darkerGrayColor;
  }

  /**
   * Return default color
   */
  public static Color getDefaultGrayColor() {
    return defaultGrayColor;
  }

  /**
   * Return the frame enclosing a component
   */
  public static Frame findFrame(Component c) {
    // Walks up the parent chain; null when no Frame encloses c.
    while ((c != null) && (!(c instanceof Frame)))
      c = c.getParent();

    return (Frame) c;
  }

  /**
   * Return the component's enclosing applet
   */
  public static Applet findApplet(Component c) {
    while ((c != null) && (!(c instanceof Applet)))
      c = c.getParent();

    return (Applet) c;
  }

  /**
   * Set the cursor for this component's enclosing frame
   */
  public static void setCursor(int which, Component c) {
    Frame frame = findFrame(c);
    if (frame != null)
      frame.setCursor(which);
  }

  /**
   * Set the frame for the caller into and out of busy state
   *
   * @param  busy	are we starting busy processing?
   */
  public static void setBusy(boolean busy, Component c) {
    if (busy) setCursor(Frame.WAIT_CURSOR, c);
    else setCursor(Frame.DEFAULT_CURSOR, c);
  }

  /**
   * Show an HTML page
   *
   * @param  page	the URL of the HTML page to display
   * @param  target	the target window, e.g., _self, _blank, etc.
   * @param  applet	the originating applet
   */
  public static void showPage(String page, String target, Applet applet)
    throws MalformedURLException {
    URL url = null;

    applet.showStatus(page);
    // Relative pages resolve against the applet's code base.
    url = new URL(applet.getCodeBase(), page);
    showPage(url, target, applet);
  }

  /**
   * Show an HTML page
   *
   * @param  page	the URL of the HTML page to display
   * @param  target	the target window, e.g., _self, _blank, etc.
   * @param  c	 	any component; showPage() will find its enclosing
   *			applet
   */
  public static void showPage(String page, String target, Component c)
    throws MalformedURLException {
    Applet applet = findApplet(c);
    showPage(page, target, applet);
  }

  /**
   * Show an HTML page
   *
   * @param  url	the URL to show
   * @param  target	the target window, e.g., _self, _blank, etc.
   * @param  applet	the originating applet
   */
  public static void showPage(URL url, String target, Applet applet) {
    // Don't show the URL we already have
    if (url.equals(applet.getDocumentBase()))
      return;

    applet.getAppletContext().showDocument(url, target);
  }

  /**
   * Load an image from a URL using the given applet. This routine will
   * cach images by URL and will check if the image can actually be found.
   */
  public static Image loadImage(Applet applet, URL url) throws IOException {
    if (imageCache == null)
      imageCache = new Hashtable();

    // Images are cached by URL for all applets; the cache is created on first use and is
    // unsynchronized.
    Image image = (Image) imageCache.get(url);
    if (image == null) {
      image = applet.getImage(url);
      if (image == null)
        throw new IOException("Cannot load image " + url);
      imageCache.put(url, image);
    }

    // Check that the image is ok
    MediaTracker tracker = new MediaTracker(applet);
    tracker.addImage(image, 0);
    try {
      // Blocks until loading ends; an interrupt is ignored and the error check still runs.
      tracker.waitForID(0);
    } catch (InterruptedException ex) {
    }

    // A cached image that failed still throws every time it is requested.
    if ((tracker.statusAll(true) & MediaTracker.ERRORED) != 0) 
      throw new IOException("Cannot find image " + url);

    return image;
  }

  /**
   * Load an image from a URL using the given applet. This routine will
   * cach images by URL and will check if the image can actually be found.
   */
  public static Image loadImage(Applet applet, String file) throws IOException {
    if (applet == null)
      throw new IOException("No applet provided");

    URL url = applet.getDocumentBase();
    if (url == null)
      throw new IOException("Applet has no document base");

    // File names resolve against the document base, unlike showPage, which uses the code base.
    url = new URL(url, file);
    return loadImage(applet, url);
  }

  private static void debug(String s) {
    if (debugging)
      System.err.println("AwtUtil: " + s);
  }

  private static boolean debugging = false;
}
