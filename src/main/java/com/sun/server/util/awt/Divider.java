/*
 * A thin panel that paints a sunken 3D line along its top edge when horizontal or its left edge
 * when vertical.
 */
package com.sun.server.util.awt;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

public class Divider extends Panel {

  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;

  private int orientation;	// default divider orientation
  /**
   * Thickness in pixels of the drawn line, measured across the divider.
   */
  private int lineWidth = 1;

  public Divider(int orientation) {
    this.orientation = orientation;
  }
 
  public Divider() {
    this(HORIZONTAL);
  }

  public int getOrientation() {
    return orientation;
  }
 
  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }
 
  public Insets insets() {
    return new Insets(0, 0, 0, 0);
  }

  public int getLineWidth() {
    return lineWidth;
  }

  public void setWidth(int lineWidth) {
    this.lineWidth = lineWidth;
  }

  public void paint(Graphics g) {
    g.setColor(getBackground());
    // The rectangle is lineWidth thick and spans the panel's full width or height; the foreground
    // colour is set back afterwards.
    if (orientation == HORIZONTAL) 
      g.draw3DRect(0, 0, size().width, lineWidth, false);
    else 
      g.draw3DRect(0, 0, lineWidth, size().height, false);
    g.setColor(getForeground());
  }
}
