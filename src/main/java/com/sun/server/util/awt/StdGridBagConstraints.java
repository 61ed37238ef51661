package com.sun.server.util.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Standard grid bag constraints helper class.
 * This class provides a convenient way to create and customize instances
 * of java.awt.GridBagConstraints.
 */
public class StdGridBagConstraints extends GridBagConstraints {

    /**
     * Default constructor. Creates an instance of java.awt.GridBagConstraints
     * using standard defaults.
     */
    public StdGridBagConstraints() {
	gridx = GridBagConstraints.RELATIVE;
	gridy = GridBagConstraints.RELATIVE;
	ipadx = 0;
	ipady = 0;
	weightx = 1;
	weighty = 1;
	gridwidth = 1;
	gridheight = 1;
	insets = new Insets(3, 1, 1, 1);
	fill = GridBagConstraints.NONE;
	anchor = GridBagConstraints.CENTER;

	// Snapshot taken after the fields are set, so reset returns to exactly these values.
	defaults = (GridBagConstraints) clone();
    }

    /**
     * Get the current default object for this class.
     */
    public GridBagConstraints getDefault() {
	return defaults;
    }

    /**
     * Set the current default object for this class.
     */
    public void setDefault(GridBagConstraints newDefams) {
	// Cloned so later changes to the argument do not alter the defaults.
	defaults = (GridBagConstraints) newDefams.clone();
    }

    /**
     * Reset to the current default object for this class.
     */
    public void reset() {
	gridx = defaults.gridx;
	gridy = defaults.gridy;
	ipadx = defaults.ipadx;
	ipady = defaults.ipady;
	weightx = defaults.weightx;
	weighty = defaults.weighty;
	gridwidth = defaults.gridwidth;
	gridheight = defaults.gridheight;
	// The Insets object is shared with the defaults; assign a new Insets rather than editing its
	// fields.
	insets = defaults.insets;
	fill = defaults.fill;
	anchor = defaults.anchor;
    }

    /**
     * Sets everything then adds to container as one function.
     */
    public void add(GridBagLayout gbl, Container c, Component component) {
	// GridBagLayout keeps its own copy of the constraints, so this object can be changed and
	// reused for the next component.
	gbl.setConstraints(component, this);
	c.add(component);
    }

    GridBagConstraints defaults;

}
