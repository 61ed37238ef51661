/*
 * Drives the example admin applet in the test's own JVM. start launches the servers through
 * TestRoot and waits for the admin and web-admin ports. open runs AdminApplet.main and returns the
 * newly shown frame titled Administration, all flattens a frame's components depth-first, and text
 * reads a MultiLineLabel's private lines by reflection. The tests pick widgets out of that
 * flattened list by type, so the first label, text field and button found are taken as the states,
 * the description and Save. stop disposes every frame the tests left open before the servers end.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.server.TestRoot;
import com.sun.server.util.awt.MultiLineLabel;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example admin applet, started by its main on the display against the admin server that
 * bin/jserv starts: it shows the servers' states and a service's properties, saves a changed
 * one to the service, and shows a failed login in a StatusDialog.
 */
public class AdminAppletTest {

    static TestRoot root;

    @BeforeClass
    public static void start() throws Exception {
        root = new TestRoot();
        root.jserv();
        TestRoot.waitForPort(root.admin, 60000);
        TestRoot.waitForPort(root.webAdmin, 60000);
    }

    @AfterClass
    public static void stop() {
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
        root.stop();
    }

    static Frame open(String password) throws Exception {
        // Frames that exist before main runs are recorded, so a frame shown by an earlier test is
        // never returned again; the search runs right after main returns, and if the frame is not
        // showing by then, open throws AssertionError.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        AdminApplet.main(new String[] {"http://127.0.0.1:" + root.admin + "/", "admin.username=admin",
            "admin.password=" + password, "admin.server=webserver", "admin.service=webpageservice"});
        for (Frame f : Frame.getFrames()) {
            if (!before.contains(f) && f.isShowing() && f.getTitle().equals("Administration")) {
                return f;
            }
        }
        throw new AssertionError("no applet frame");
    }

    /**
     * Pre-order walk: each component is added before its children, so a container comes before
     * everything inside it; the same list is filled and returned so a call can be chained.
     */
    static List<Component> all(Container c, List<Component> into) {
        for (Component x : c.getComponents()) {
            into.add(x);
            if (x instanceof Container) {
                all((Container) x, into);
            }
        }
        return into;
    }

    /** The lines a MultiLineLabel shows. */
    static String text(MultiLineLabel label) throws Exception {
        // lines is private to MultiLineLabel, hence setAccessible; joining with newlines gives one
        // string that the tests search with contains and startsWith.
        Field lines = MultiLineLabel.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join("\n", (String[]) lines.get(label));
    }

    @Test
    public void theAppletShowsStatesAndSavesAChangedPropertyToTheService() throws Exception {
        List<Component> shown = all(open("admin"), new ArrayList<>());
        String states = text((MultiLineLabel) shown.stream().filter(c -> c instanceof MultiLineLabel).findFirst().get());
        // The trailing newline after Running makes the match stop at the end of that value, so a
        // longer state name would not pass.
        assertTrue(states, states.contains("server.adminserver.state=Running\n")
            && states.contains("server.webserver.state="));
        TextField description = (TextField) shown.stream().filter(c -> c instanceof TextField).findFirst().get();
        assertEquals("Web page service", description.getText());
        Button save = (Button) shown.stream().filter(c -> c instanceof Button).findFirst().get();

        AdminApplet applet = (AdminApplet) shown.stream().filter(c -> c instanceof AdminApplet).findFirst().get();
        description.setText("Pages of the example");
        // okToStop is false while the edited field is unsaved and true after the save, as the
        // asserts before and after the dispatch require.
        assertFalse(applet.okToStop());
        // invokeAndWait runs the dispatch on the event-dispatch thread and blocks until the
        // handler returns, so the properties file is read only after the save has run.
        EventQueue.invokeAndWait(() -> save.dispatchEvent(new ActionEvent(save, ActionEvent.ACTION_PERFORMED, "Save")));
        String file = root.read("properties/server/webserver/webpageservice/service.properties");
        assertTrue(file, file.contains("service.description=Pages of the example\n"));
        assertTrue(applet.okToStop());
    }

    @Test
    public void aFailedLoginIsShownInAStatusDialog() throws Exception {
        // open still needs the Administration frame to show with a wrong password; the problem
        // dialog is then searched among all frames, not in open's result.
        open("wrong");
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && f.getTitle().equals("Administration problem")) {
                MultiLineLabel message = (MultiLineLabel) all(f, new ArrayList<>()).stream()
                    .filter(c -> c instanceof MultiLineLabel).findFirst().get();
                assertTrue(text(message), text(message).startsWith("Unrecognized password."));
                return;
            }
        }
        throw new AssertionError("no status dialog");
    }
}
