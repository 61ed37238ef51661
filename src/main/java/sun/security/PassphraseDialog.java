package sun.security;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Provide a GUI for a dialog box to ask for a passphrase.
 */
class PassphraseDialog extends Dialog implements ActionListener {
    private TextField	passField;
    private Button	okButton, cancelButton;
    /**
     * This starts as an empty string, not null. Closing the window without either button therefore
     * reads as an empty passphrase rather than a cancel.
     */
    private String	passphrase = new String();

    /*
     * Constructor takes a parent Frame and the title of the
     * box.  The modal box is shown before the constructor returns.
     */
    protected PassphraseDialog(Frame parent, String title) {
	// Modal: show() in initbox blocks until a button hides the box, so getPassText is valid once
	// the constructor returns.
	super(parent, title, true /* modal */);
	initbox();
    }

    /*
     * Finish initializing this box.
     */
    private void initbox() {
	GridBagLayout		gb = new GridBagLayout();
	GridBagConstraints	c = new GridBagConstraints();
	int			x = 0, y = 0;
	Label			label;

	setLayout(gb);

	//
	// Set up dialog labels and text fields
	// 

	passField = new TextField(30);
	// The echo character keeps the typed passphrase off the screen.
	passField.setEchoChar('*');

	// The label sits in cell (0,0) and the field in (1,0). y then advances so the button panel
	// takes row 1.
	c.gridx = x++;
	c.gridy = y;
	c.anchor = GridBagConstraints.CENTER;
	c.insets = new Insets(20, 10, 10, 2);
	label = new Label("Enter passphrase:");
	gb.setConstraints(label, c);
	add(label);

	c.gridx = x++;
	c.gridy = y++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(20, 3, 10, 10);
	gb.setConstraints(passField, c);
	add(passField);

	//
	// The buttons sit in a row of their own, on their own panel.
	//
	
	okButton = new Button("  OK  ");
	okButton.setActionCommand("ok");
	okButton.addActionListener(this);
	cancelButton = new Button("Cancel");
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	
	Container	bp = new Panel();
	bp.setLayout(gb);

	c.insets = new Insets(5, 0, 5, 15);
	c.gridx = 0;
	c.gridy = 0;
	c.anchor = GridBagConstraints.CENTER;
	c.fill = GridBagConstraints.NONE;
	gb.setConstraints(okButton, c);
	bp.add(okButton);

	// gridx 2 leaves column 1 empty between the two buttons.
	c.gridx = 2;
	c.insets = new Insets(5, 15, 5, 0);
	gb.setConstraints(cancelButton, c);
	bp.add(cancelButton);

	c.gridx = 0;
	c.gridy = y++;
	// The panel spans both columns of the label and field row.
	c.gridwidth = 2;
	c.insets = new Insets(0, 0, 5, 0);
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.WEST;
	gb.setConstraints(bp, c);
	add(bp);

	pack();
	setSize(getPreferredSize());
	// Blocks here until actionPerformed hides the dialog.
	show();
    }

    /**
     * Returns the passphrase the user entered.  A null value
     * means the user hit the "cancel" button.
     */
    protected String getPassText() {
	return passphrase;
    }

    public void actionPerformed(ActionEvent ev) {
	String	command = ev.getActionCommand();

	if ("ok".equals(command)) {
	    passphrase = passField.getText();
	    setVisible(false);
	} else if ("cancel".equals(command)) {
	    //
	    // Leave passphrase null to say we cancelled.
	    //
	    passphrase = null;
	    setVisible(false);
	}
    }
}
