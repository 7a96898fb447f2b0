package mil.bravinix.fnmoc.rulebot.agent;

import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import mil.bravinix.fnmoc.rulebot.agent.model.AgentModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The agent's main window, in a real window, built as RulebotAgent builds it: Run and Suspend with
 * the SwingWorker behind them during a download from the server stand-in, the session tab, messages
 * and totals, the Configure dialog's checks, Cancel and Ok, Help, About, and hiding and showing.
 */
class AgentViewTest {

    /**
     * configDialog finds the dialog by this exact title; a mismatch makes it wait until waitFor
     * gives up after 20 seconds.
     */
    private static final String CONFIG_TITLE = "Rulebot Agent Configuration";

    /**
     * JUnit gives each test a new folder, which holds the drop area, the data folder and the
     * settings file.
     */
    @TempDir
    Path dir;

    private HttpServer server;
    private Path settings;
    private AgentModel model;
    private AgentController controller;

    @BeforeEach
    void setUp() throws Exception {
        // CAC settings left in the shared working directory would add checks to the dialog
        Files.deleteIfExists(Path.of(RulebotAgentPKI.PKCS_CONFIG_FILENAME));
        // The stub's drop folder is the parent of area, so a file dropped in drop/area is expected
        // at data/area/a.txt, keeping its subfolder.
        server = AgentTestSupport.startStub(Files.createDirectories(dir.resolve("drop/area")).getParent());
        settings = dir.resolve("agent.properties");
        AgentTestSupport.writeSettings(settings, AgentTestSupport.configURL(server), "rulebot",
                Files.createDirectories(dir.resolve("data")), null);
        model = new AgentModel();
        model.loadSettings(settings.toString());
        // Setup returns only once the view is showing, so every test starts with a visible main
        // window.
        controller = new AgentController(model, true);
        waitFor("the window", () -> edt(() -> controller.view.isShowing()));
    }

    @AfterEach
    void tearDown() {
        // stop does nothing if Run was never pressed; otherwise it returns after the sessions end,
        // so no session is still talking to the stub when it stops.
        model.stop();
        edt(() -> {
            // Disposes every window in the JVM, including dialogs and message boxes a failed test
            // left open, so later window lookups do not find stale ones.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
        server.stop(0);
    }

    /** Runs a query on the event thread; a blocked event thread fails it. */
    private static <T> T edt(Callable<T> query) {
        FutureTask<T> task = new FutureTask<>(query);
        SwingUtilities.invokeLater(task);
        try {
            // A timeout, an exception from the query or an interruption all come out as
            // IllegalStateException; the help test relies on this to treat a failing getText as a
            // page still loading.
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The components of a type under a container, in tree order. */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // getComponents gives direct children only, so the recursion walks the tree depth first
        // and lists a match before its descendants. Menu items are not reached from the window,
        // which is why the help test searches the Help menu's popup menu.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private static AbstractButton button(Container root, String text) {
        // The first match in tree order wins; no match throws inside the query, which edt turns
        // into IllegalStateException.
        return edt(() -> find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText()))
                .findFirst().orElseThrow());
    }

    private static void click(AbstractButton button) {
        edt(() -> {
            // doClick returns only after the listeners have run, so this is used only for buttons
            // that open nothing modal.
            button.doClick();
            return null;
        });
    }

    /** Waits for a visible window; modal ones are opened with invokeLater and found here. */
    private static Window window(Predicate<Window> which) throws InterruptedException {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor("a window", () -> {
            // Each poll is a fresh query, so a window opened after the first poll is still seen;
            // isVisible skips disposed and hidden windows.
            found.set(edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isVisible() && which.test(w))
                    .findFirst().orElse(null)));
            return found.get() != null;
        });
        return found.get();
    }

    private static JDialog configDialog() throws InterruptedException {
        return (JDialog) window(w -> w instanceof JDialog && CONFIG_TITLE.equals(((JDialog) w).getTitle()));
    }

    /** Presses Ok, expects the message box with this message, closes it and sees the dialog stay. */
    private static void refused(JDialog config, String message) throws InterruptedException {
        // The message box is modal, so Ok is pressed later on the event thread rather than through
        // click, which would block.
        SwingUtilities.invokeLater(button(config, "Ok")::doClick);
        Window box = window(w -> !find(w, JOptionPane.class).isEmpty());
        JOptionPane pane = edt(() -> find(box, JOptionPane.class).get(0));
        assertEquals(message, pane.getMessage());
        edt(() -> {
            // Setting the option pane's value closes its dialog just as its OK button would.
            pane.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        waitFor("the message box to close", () -> !edt(box::isVisible));
        assertTrue(edt(config::isVisible), "the dialog must stay after " + message);
    }

    @Test
    void runDownloadsAndFillsTheWindowAndSuspendStops() throws Exception {
        // The file is dropped before Run because sessions are scheduled with no initial delay, so
        // the first run finds it.
        Files.writeString(dir.resolve("drop/area/a.txt"), "forecast");
        AgentView view = controller.view;
        assertEquals("Rulebot Agent", edt(view::getTitle));
        AbstractButton run = button(view, "Run");
        AbstractButton suspend = button(view, "Suspend");
        AbstractButton configure = button(view, "Configure...");
        // For example, "true false true" means Run and Configure are on and Suspend is off, the
        // state while stopped.
        Callable<String> buttons = () -> run.isEnabled() + " " + suspend.isEnabled() + " " + configure.isEnabled();
        assertEquals("true false true", edt(buttons));
        // model.start is synchronized: holding the model keeps the model call running while the
        // event thread must stay free and the buttons off
        synchronized (model) {
            click(run);
            // The click has returned and all three buttons are off, yet the model is not running,
            // which shows the start call runs off the event thread.
            assertEquals("false false false", edt(buttons));
            assertFalse(model.isRunning());
        }
        // Once start returns, Run stays off while Suspend and Configure come back on.
        waitFor("the buttons after the model call", () -> edt(buttons).equals("false true true"));
        assertTrue(model.isRunning());
        waitFor("the file to land", () -> Files.exists(dir.resolve("data/area/a.txt")));

        JTabbedPane tabs = edt(() -> find(view, JTabbedPane.class).get(0));
        // The session tab appears only after the observers see the session, and its list fills
        // from the session's own message list.
        waitFor("the session tab and its messages", () -> edt(() -> tabs.indexOfTab("weather") >= 0
                && find((Container) tabs.getComponentAt(tabs.indexOfTab("weather")), JList.class).get(0)
                        .getModel().getSize() > 0));
        // The Messages tab shows the model's list, which holds at least the "Downloading started"
        // line.
        assertTrue(edt(() -> find((Container) tabs.getComponentAt(tabs.indexOfTab("Messages")), JList.class)
                .get(0).getModel().getSize() > 0));
        // String.valueOf keeps labels with no text from failing; the space after 1 keeps counts
        // such as 10 from matching.
        waitFor("the totals", () -> edt(() -> find(view, JLabel.class).stream()
                .anyMatch(l -> String.valueOf(l.getText()).startsWith("Files: 1 "))));

        click(suspend);
        // Polls until the model reports stopped and the buttons are back in their starting state.
        waitFor("suspend to stop", () -> !model.isRunning() && edt(buttons).equals("true false true"));
    }

    @Test
    void configureShowsSettingsRefusesBadEntriesAndCancelChangesNothing() throws Exception {
        // The raw bytes are kept to prove later that Cancel wrote nothing.
        byte[] before = Files.readAllBytes(settings);
        // configureAgent shows a modal dialog, so it is queued and the test thread stays free to
        // find it.
        SwingUtilities.invokeLater(controller::configureAgent);
        JDialog config = configDialog();
        JTabbedPane tabs = edt(() -> find(config, JTabbedPane.class).get(0));
        assertArrayEquals(new String[] {"General", "CAC", "Certificates"},
                edt(() -> new String[] {tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)}));
        // the first plain text field is the username; the file fields are data folder, library, cert
        JTextField user = edt(() -> find(config, JTextField.class).stream()
                .filter(f -> f.getClass() == JTextField.class).findFirst().orElseThrow());
        List<JFormattedTextField> files = edt(() -> find(config, JFormattedTextField.class).stream()
                .filter(f -> f.getValue() instanceof File).toList());
        assertEquals("rulebot", edt(user::getText));
        // The data folder field shows the folder from the settings file.
        assertEquals(dir.resolve("data").toFile(), edt(files.get(0)::getValue));

        edt(() -> {
            user.setText("");
            return null;
        });
        // Each refusal fixes the field the previous one flagged, so the next check in order is the
        // one reached.
        refused(config, "Username field must be filled in");
        edt(() -> {
            user.setText("someone");
            // The settings file exists but is not a folder, which the data folder check rejects.
            files.get(0).setValue(settings.toFile());
            return null;
        });
        refused(config, "Data Folder must be a directory");
        edt(() -> {
            files.get(0).setValue(dir.resolve("data").toFile());
            files.get(2).setValue(dir.resolve("missing.p12").toFile());
            return null;
        });
        refused(config, "Certificate file does not exist");

        click(button(config, "Cancel"));
        assertFalse(edt(config::isVisible));
        // The pause gives a late save time to happen before the bytes are compared.
        Thread.sleep(500);
        assertArrayEquals(before, Files.readAllBytes(settings));
        assertEquals("rulebot", model.getSettings().getUsername());
    }

    @Test
    void configureOkSavesTheSettings() throws Exception {
        SwingUtilities.invokeLater(controller::configureAgent);
        JDialog config = configDialog();
        JTextField user = edt(() -> find(config, JTextField.class).stream()
                .filter(f -> f.getClass() == JTextField.class).findFirst().orElseThrow());
        edt(() -> {
            user.setText("someone");
            return null;
        });
        // Ok is queued, so the test polls the saved file instead of reading it once.
        SwingUtilities.invokeLater(button(config, "Ok")::doClick);
        waitFor("the settings to be saved", () -> {
            Properties saved = new Properties();
            try (Reader in = Files.newBufferedReader(settings)) {
                saved.load(in);
            } catch (Exception e) {
                // A read while the file is being written can fail; returning false simply polls
                // again.
                return false;
            }
            return "someone".equals(saved.getProperty("user"));
        });
        assertFalse(edt(config::isVisible));
        assertEquals("someone", model.getSettings().getUsername());
    }

    @Test
    void helpAboutAndHideShow() throws Exception {
        AgentView view = controller.view;
        Container help = ((JMenu) button(view, "Help")).getPopupMenu();
        click(button(help, "Help"));
        Window page = window(w -> !find(w, JEditorPane.class).isEmpty());
        JEditorPane text = edt(() -> find(page, JEditorPane.class).get(0));
        waitFor("the help page", () -> {
            try {
                return edt(text::getText).contains("agent.properties");
            } catch (IllegalStateException stillLoading) {
                // getText fails while the page loads in the background
                return false;
            }
        });

        // About is modal, so its menu item is pressed later on the event thread.
        SwingUtilities.invokeLater(button(help, "About")::doClick);
        Window about = window(w -> w instanceof AboutAgent);
        assertTrue(edt(() -> find(about, JLabel.class).stream()
                .anyMatch(l -> AboutAgent.productVersion.equals(l.getText()))));
        click(button(about, "Ok"));
        waitFor("About to close", () -> !edt(about::isVisible));

        edt(() -> {
            // Sends the same event as the title bar's close button; the window must hide rather
            // than end the agent.
            view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertFalse(edt(view::isVisible), "closing the window hides it");
        // The view shows itself again through the controller, which the test waits to see on the
        // event thread.
        controller.setVisible(true);
        waitFor("the window to show again", () -> edt(view::isShowing));
    }
}
