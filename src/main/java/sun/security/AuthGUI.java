package sun.security;

import java.awt.Frame;

//
// Obtain values for keys using a GUI
//
public
class AuthGUI extends AuthContext {
    private String entity;

    public AuthGUI() {
	this("private keys");
    }

    public AuthGUI(String entity)
    {
	this.entity = entity;
    }

    //
    // Get Values using a GUI
    //
    protected Object trustedGet(Object key) {
	if (key != AuthContext.getPassphraseIndex()) // can't get other values
	    return null;
	try {
	    Frame f = new Frame();
	    PassphraseDialog pd = new PassphraseDialog(
		f, "Passphrase for " + entity + ":");
	    // Any failure, such as having no display, is printed and becomes null, so the next get
	    // shows the dialog again.
	    return pd.getPassText();
	} catch (Exception e) {
	    System.out.println("unable to get passphrase");
	    e.printStackTrace();
	    return null;
	}
    }
} // class AuthGUI
