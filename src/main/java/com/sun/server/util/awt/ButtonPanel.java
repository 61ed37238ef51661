/*
 * Lays out buttons in a GridBagLayout, either side by side on one gridbag row or, when built with
 * a button count, inside one nested single-row GridLayout panel. Dividers start a new gridbag row,
 * and padding and insets set beforehand apply only to buttons added afterwards.
 */
package com.sun.server.util.awt;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A useful container for showing buttons.
 */
public class ButtonPanel extends Panel {

  private GridBagLayout gridbag;
  private StdGridBagConstraints constraints;
  private Insets theInsets;
  private int ipadx = 48;
  private int ipady = 6;
  private int gridy;
  private int numButtons;
  private boolean buttonsAdded = false;
  private boolean usingGrid = false;
  private Panel gridPanel;
  
  public ButtonPanel(Insets theInsets) {
    setLayout(gridbag = new GridBagLayout());
    constraints = new StdGridBagConstraints();
    this.theInsets = theInsets;
  }

  /**
   * this() supplies 4-pixel insets and the gridbag layout; the grid is one row of numButtons
   * columns with 8-pixel horizontal and 6-pixel vertical gaps.
   */
  public ButtonPanel(int numButtons) {
    this();
    this.numButtons = numButtons;
    gridPanel = new Panel();
    gridPanel.setLayout(new GridLayout(1, numButtons, 8, 6));
    usingGrid = true;
  }

  public ButtonPanel() {
    this(new Insets(4, 4, 4, 4));
  }

  /**
   * Adds a button to this panel.
   */
  public void addButton(Component button) {
 
    if (usingGrid) {  

      // Only the first button places the nested panel into the gridbag; later buttons, even after
      // a divider, join that same panel.
      if (!buttonsAdded) {
        constraints.reset();
        constraints.gridx = 0;
        constraints.gridy = gridy;
        constraints.ipadx = ipadx;
        constraints.ipady = ipady + 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = theInsets;
        gridbag.setConstraints(gridPanel, constraints);
        add(gridPanel);
      }
      gridPanel.add(button);

    } else {

      numButtons++;
 
      constraints.reset();
      // RELATIVE x puts each button to the right of the previous one on the current row.
      constraints.gridx = GridBagConstraints.RELATIVE;
      constraints.gridy = gridy;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.SOUTHWEST;
      constraints.insets = theInsets; 
      // Horizontal and vertical padding are set as in the grid branch.
      constraints.ipadx = ipadx;
      constraints.ipady = ipady;
      gridbag.setConstraints(button, constraints);
      add(button);
    }
  
    buttonsAdded = true;
  }

  /**
   * Removes a button from this panel.
   */
  public void removeButton(Component button) {

    if (usingGrid) {
      gridPanel.remove(button);
      gridPanel.validate();
    } else {
      remove(button);
      validate();
    }
  }

  /**
   * Adds a divider to this panel.
   */
  public void addDivider() {
    constraints.reset();
    // Example: with gridy 0 and buttons already on row 0, the divider takes row 1 and gridy
    // becomes 2 for what follows.
    if (buttonsAdded)
      gridy += 1;
    constraints.gridy = gridy++;
    constraints.gridx = 0;
    AwtUtil.addDivider(this, new Divider(), gridbag, constraints);
  }

  /**
   * Set the padding amounts in x and y.
   */
  public void setPadding(int ipadx, int ipady) {
    this.ipadx = ipadx;
    this.ipady = ipady;
  }

  /**
   * Set the insets
   */
  public void setInsets(Insets insets) {
    theInsets = (Insets) insets.clone();
  }

  /**
   * Return the insets
   */
  public Insets getInsets() {
    // This also overrides the container's own insets, so the panel border uses the same insets as
    // each button.
    return theInsets;
  }
}
