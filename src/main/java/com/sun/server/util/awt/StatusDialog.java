/*
 * A dialog that word-wraps a message into a centered multi-line label above a panel of buttons.
 * setMessage rebuilds the whole layout from the stored message and the optional button array.
 * setButtons stores a copy of the buttons and then rebuilds. Without custom buttons, a single OK
 * button is shown. action records which custom button was pressed, for getClickedButton.
 */
package com.sun.server.util.awt;

import com.sun.server.util.TypeUtil;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class StatusDialog extends ChildDialog {

    public final static int DEFAULT_WRAP_LENGTH = 50;

    protected Component owner;

    public StatusDialog (String parentTitle, String message) {
	this(defaultOwner, parentTitle, message);
    }

    public StatusDialog (Component parentFrame, String parentTitle, 
			 String message) {
	this(parentFrame, parentTitle, message, null);
    }

    public StatusDialog (Component parentFrame, String parentTitle, 
			 String message, Button [] buttons) {
	super(parentFrame, parentTitle, true, true);
	setFont(StandardFonts.getSystemFont());
	owner = parentFrame;
	// Stored before setButtons runs, because setButtons rebuilds from this field and setMessage
	// does nothing for a null message.
	this.message = message;
	if (buttons != null) {
	    setButtons(buttons);
	} else 
	    setMessage(message);
    }

    public static Component getDefaultOwner() {
	return defaultOwner;
    }

    public static void setDefaultOwner(Component defaultOwner) {
	StatusDialog.defaultOwner = defaultOwner;
    }

    public boolean addPeriod() {
	return addingPeriod;
    }

    public void setAddPeriod(boolean yes) {
	addingPeriod = yes;
    }

    public void setMessage(String message) {
	// A null message leaves the current contents in place.
	if (message == null)
	    return;
	this.message = message;

	// Each call discards the previous label and button panel, so the layout can be rebuilt any
	// number of times.
	removeAll();

	Color bgColor = getBackground();
	if (bgColor == null) {
	    bgColor = AwtUtil.getDefaultGrayColor();
	    setBackground(bgColor);
	}

	GridBagLayout gbl = new GridBagLayout();
	setLayout(gbl);

	// message panels
	StdGridBagConstraints c = new StdGridBagConstraints();
	c.reset();
	// A gridx of 0 with the relative gridy set by reset stacks the label and then the button panel
	// in one column.
	c.gridx = 0;
	c.fill = GridBagConstraints.BOTH;
	c.insets = new Insets(10, 4, 4, 4);
	c.add(gbl, this, initMessagePanel(message, bgColor));

	// Button panels
	int numbButtons = (buttons == null ? 1 : buttons.length);
	ButtonPanel bp = new ButtonPanel(numbButtons);
	bp.setBackground(bgColor);
	if (buttons != null) {
	    for (int i = 0; i < numbButtons; i++) {
		if (buttons[i] != null) {
		    bp.addButton(buttons[i]);
		}
	    }
	} else
	    bp.addButton(okButton);
	c.fill = GridBagConstraints.NONE;
	c.insets = new Insets(0, 4, 8, 4);
	c.add(gbl, this, bp);

	pack();
	resize(preferredSize());
    }
    
    public void setButtons(Button[] buttons) {
	this.buttons = new Button[buttons.length];
	System.arraycopy(buttons, 0, this.buttons, 0, buttons.length);
	setMessage(message);
    }

    public Button getClickedButton() {
	return clickedButton;
    }

    public int getWrapLength() {
	return wrapLength;
    }
	
    public void setWrapLength(int wrapLength) {
	// Takes effect only at the next setMessage; the current label is not rewrapped.
	this.wrapLength = wrapLength;
    }

    public boolean action (Event event, Object what) {
	// The built-in OK button clears clickedButton and passes "OK". A custom button is recorded and
	// passed itself. Any other target leaves both unchanged.
	if (event.target == okButton) {
	    clickedButton = null;
	    what = "OK";
	} else {
	    if (buttons != null)
		for (int i = 0; i < buttons.length; i++)
		    if (event.target == buttons[i]) {
			clickedButton = buttons[i];
			what = clickedButton;
		    }
	}
	return super.action(event, what);
    }

    private Component initMessagePanel(String message, Color bgColor) {
        // Wrap the message into lines
	String[] lines = TypeUtil.wordWrap(message, getWrapLength());
	int numbLines = lines.length;
	// Needs at least one wrapped line. Only the last line gets a period, so "Saved" becomes
	// "Saved." and "Done." stays as it is.
	if (addingPeriod && !lines[numbLines-1].endsWith(".")) {
	    lines[numbLines-1] = lines[numbLines-1] + ".";
	}

	MultiLineLabel label = new MultiLineLabel("", MultiLineLabel.CENTER);
	label.setLabel(lines);
	label.setBackground(bgColor);
	return label;
    }

    private void debug (String s) {
        if (debugging) {
            System.err.println("StatusDialog: " + s);
        }
    }

    private boolean addingPeriod = true;
    
    private String message;
    private int wrapLength = DEFAULT_WRAP_LENGTH;
	
	private Button okButton = new Button("OK");
    private Button clickedButton;
    private Button[] buttons;

    private static Component defaultOwner;

    private boolean debugging = false;
}
