package examples;

import com.sun.server.admin.toolkit.AdminException;
import com.sun.server.admin.toolkit.AdminResponse;
import com.sun.server.admin.toolkit.ConfigApplet;
import com.sun.server.admin.toolkit.ServletApplet;
import com.sun.server.admin.toolkit.ServletClient;
import com.sun.server.util.ExProperties;
import com.sun.server.util.TypeUtil;
import com.sun.server.util.awt.AwtUtil;
import com.sun.server.util.awt.ButtonPanel;
import com.sun.server.util.awt.Divider;
import com.sun.server.util.awt.MultiLineLabel;
import com.sun.server.util.awt.StandardFonts;
import com.sun.server.util.awt.StatusDialog;
import com.sun.server.util.awt.StdGridBagConstraints;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.TextField;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * An example administration applet written with the admin toolkit: it shows the
 * state of the servers (server.listStates of the admin server it was loaded from)
 * and a few properties of a service, saves the properties the user changed
 * (properties.set), and shows failures in a StatusDialog. The service is reached
 * through the admin servlet of its own server (server.listAdminPorts).
 *
 * Its main plays the host, a browser's part: it puts the applet in a frame and
 * hands it its document base and its parameters, as name=value arguments:
 *
 *   java -cp target/classes examples.AdminApplet http://127.0.0.1:9090/
 *        admin.username=admin admin.password=admin admin.server=webserver
 *        admin.service=webpageservice
 */
public class AdminApplet extends Applet implements ServletApplet, ConfigApplet {

    /** the properties of the service that are shown and can be changed */
    static final String PROPERTIES = "service.description welcome enable.browseDirs";

    private String names[] = TypeUtil.stringToArray(PROPERTIES, " ");
    /**
     * fields[i] holds the value of names[i].
     */
    private TextField fields[] = new TextField[names.length];
    private MultiLineLabel states = new MultiLineLabel("", MultiLineLabel.LEFT);
    private Button save = new Button("Save");
    private ServletClient client;
    private String service;
    private ExProperties values = new ExProperties();
    private String helpFile;

    public void init() {
	// Set before any ServletClient call, which all use these credentials.
	ServletClient.setAuthorization(getParameter(PARAM_USERNAME),
				       getParameter(PARAM_PASSWORD));
	ServletClient.setTopApplet(this);
	service = getParameter(PARAM_SERVICE);
	setFont(StandardFonts.getUserFont());

	GridBagLayout gbl = new GridBagLayout();
	setLayout(gbl);
	StdGridBagConstraints c = new StdGridBagConstraints();
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.anchor = GridBagConstraints.WEST;
	c.add(gbl, this, states);
	AwtUtil.addDivider(this, new Divider(), gbl, c);
	c.add(gbl, this, new Label("Service " + service + " of "
				   + getParameter(PARAM_SERVER)));
	for (int i = 0; i < names.length; i++) {
	    c.gridwidth = 1;
	    c.add(gbl, this, new Label(names[i]));
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.add(gbl, this, fields[i] = new TextField(30));
	    c.fill = GridBagConstraints.NONE;
	}
	ButtonPanel buttons = new ButtonPanel(1);
	buttons.addButton(save);
	c.anchor = GridBagConstraints.CENTER;
	c.add(gbl, this, buttons);
	// Save stays disabled until load() succeeds, so after a failed start okToStop() is true.
	save.disable();

	try {
	    ServletClient admin = ServletClient.getAdminServlet(this);
	    states.setLabel(ok(admin.sendMessage("", "server", "listStates",
						 null)).toString("\n"));
	    // Null for the admin server itself, which does not list its own port.
	    String port = ok(admin.sendMessage("", "server", "listAdminPorts", null))
		.toProperties().getProperty("server." + getParameter(PARAM_SERVER) + ".port");
	    // the admin server itself is not listed: its services are its own
	    client = (port == null) ? admin
		: ServletClient.getAdminServlet(this, Integer.parseInt(port));
	    load();
	} catch (AdminException e) {
	    problem(e.getMessage());
	}
    }

    /** Saves the properties whose fields were changed. */
    public boolean action(Event evt, Object what) {
	if (evt.target != save)
	    return false;
	// AdminException is caught below, so the busy state is cleared after a failed save as well.
	AwtUtil.setBusy(true, this);
	try {
	    // Only the changed properties are sent; the set is empty when nothing was changed.
	    ok(client.changeProperties(service, changed()));
	    load();
	} catch (AdminException e) {
	    problem(e.getMessage());
	}
	AwtUtil.setBusy(false, this);
	return true;
    }

    /** The properties whose fields differ from the values last loaded. */
    private Properties changed() {
	Properties changed = new Properties();
	for (int i = 0; i < names.length; i++) {
	    // A property missing from the loaded values compares as "", so an empty field for it is no
	    // change.
	    if (!fields[i].getText().equals(values.getProperty(names[i], "")))
		changed.put(names[i], fields[i].getText());
	}
	return changed;
    }

    private void load() throws AdminException {
	values = ok(client.getProperties(service, PROPERTIES)).toProperties();
	for (int i = 0; i < names.length; i++)
	    fields[i].setText(values.getProperty(names[i]));
	// From here on changed() compares the fields against these values.
	save.enable();
    }

    /** A failed response is thrown, with its message. */
    private static AdminResponse ok(AdminResponse response) throws AdminException {
	if (!response.success)
	    throw new AdminException(response.getStatusMsg());
	return response;
    }

    private void problem(String message) {
	new StatusDialog(AwtUtil.findFrame(this), "Administration problem",
			 message).show();
    }

    public void serverDown(ServletClient origin) {
	// With save disabled, okToStop() is true, so closing is no longer held back by unsaved
	// changes.
	save.disable();
    }

    public void logout() {
	save.disable();
    }

    public boolean okToStop() {
	// nothing to lose before the properties are loaded, or once logged out
	return !save.isEnabled() || changed().isEmpty();
    }

    public Component getUnsavedChangesDialog() {
	if (okToStop())
	    return null;
	return new StatusDialog(AwtUtil.findFrame(this), "Unsaved changes",
	    "The changed properties are not saved: save them, or set them back.");
    }

    public String getHelpFile() {
	return helpFile;
    }

    public void setHelpFile(String file) {
	helpFile = file;
    }

    /**
     * The host: a frame with a status line, which stops the applet when it is
     * closed and the applet agrees.
     */
    public static void main(String args[]) throws Exception {
	final URL base = new URL(args[0]);
	final Hashtable params = new Hashtable();
	for (int i = 1; i < args.length; i++) {
	    // Each argument must contain '='; without one, substring(0, -1) throws. The value may
	    // contain '=', and a repeated name keeps its last value.
	    int eq = args[i].indexOf('=');
	    params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
	}
	final AdminApplet applet = new AdminApplet();
	final Label status = new Label();
	final Frame frame = new Frame("Administration") {
	    public boolean handleEvent(Event evt) {
		// Events other than closing the window get the frame's default handling.
		if (evt.id != Event.WINDOW_DESTROY)
		    return super.handleEvent(evt);
		Component unsaved = applet.getUnsavedChangesDialog();
		// While changes are unsaved, closing is refused and the dialog is shown instead.
		if (unsaved != null) {
		    unsaved.show();
		    return true;
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
		return true;
	    }
	};
	// The stub is set before init(), which reads the parameters through it.
	applet.setStub(new Host(base, params, status));
	frame.add("Center", applet);
	frame.add("South", status);
	applet.init();
	applet.start();
	frame.pack();
	frame.show();
    }

    /** What a browser hands an applet: its base, parameters and status line. */
    static class Host implements AppletStub, AppletContext {
	private URL base;
	private Hashtable params;
	private Label status;

	Host(URL base, Hashtable params, Label status) {
	    this.base = base;
	    this.params = params;
	    this.status = status;
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	/**
	 * The code base is taken to be the document base.
	 */
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return (String)params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	/**
	 * This host offers no audio, images, other applets or streams.
	 */
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration getApplets() { return new Vector().elements(); }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void showStatus(String text) { status.setText(text); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator getStreamKeys() { return new Vector().iterator(); }
    }
}
