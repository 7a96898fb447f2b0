package mil.bravinix.fnmoc.rulebot.agent;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main window of the agent: a Messages tab for the model's messages, one tab per data session
 * name, the Run, Suspend and Configure buttons and a status line with the model's totals. The
 * controller and the model call in from any thread, so every public method that touches Swing
 * moves its work to the event thread. Closing the window only hides it.
 */
public class AgentView extends JFrame implements SessionObserver, StateObserver {

    private static Log logger = LogFactory.getLog(AgentView.class);

    private AgentControllerInterface controller;
    private AgentModelInterface model;

    /**
     * The buttons and menu items share these actions, so enabling an action enables both. They
     * exist before createView builds the window, so the enable setters work at any time.
     */
    private AbstractAction runAction = new AbstractAction("Run") {
            public void actionPerformed(ActionEvent e) {
                controller.start();
            }
        };
    private AbstractAction suspendAction = new AbstractAction("Suspend") {
            public void actionPerformed(ActionEvent e) {
                controller.stop();
            }
        };
    private AbstractAction configureAction = new AbstractAction("Configure...") {
            public void actionPerformed(ActionEvent e) {
                controller.configureAgent();
            }
        };

    private JTabbedPane tabbedPane = new JTabbedPane();
    private JLabel statusLabel = new JLabel(" ");
    private JCheckBoxMenuItem verboseItem = new JCheckBoxMenuItem("Verbose");
    /**
     * One pane per session name; a new session with a known name replaces the one behind the tab.
     * Used on the event thread only.
     */
    private Map<String, SessionPane> sessionPanes = new HashMap<String, SessionPane>();
    private NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Class constructor. The window is built by createView.
     *
     * @param controller the controller the controls call.
     * @param model the model whose messages, sessions and totals are shown.
     */
    public AgentView(AgentControllerInterface controller, AgentModelInterface model) {
        super("Rulebot Agent");
        this.controller = controller;
        this.model = model;
    }

    /**
     * Builds the window on the event thread, registers the view as session and state observer,
     * shows the window and asks the model for every session.
     */
    public void createView() {
        onEventThread(new Runnable() {
                public void run() {
                    buildView();
                }
            });
    }

    private void buildView() {
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        fileMenu.add(configureAction);
        fileMenu.addSeparator();
        fileMenu.add(new AbstractAction("Exit") {
                public void actionPerformed(ActionEvent e) {
                    exit();
                }
            });
        menuBar.add(fileMenu);

        JMenu optionsMenu = new JMenu("Options");
        verboseItem.setSelected(model.getSettings().isVerbose());
        verboseItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    controller.setVerbose(verboseItem.isSelected());
                }
            });
        optionsMenu.add(verboseItem);
        menuBar.add(optionsMenu);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(new AbstractAction("Help") {
                public void actionPerformed(ActionEvent e) {
                    showHelp();
                }
            });
        helpMenu.add(new AbstractAction("About") {
                public void actionPerformed(ActionEvent e) {
                    showAbout();
                }
            });
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        JList<Object> messageList = new JList<Object>();
        setListModel(messageList, model.getMessageModel());
        tabbedPane.addTab("Messages", new JScrollPane(messageList));

        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPane.add(new JButton(runAction));
        buttonPane.add(new JButton(suspendAction));
        buttonPane.add(new JButton(configureAction));

        statusLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        JPanel southPane = new JPanel(new BorderLayout());
        southPane.add(buttonPane, BorderLayout.CENTER);
        southPane.add(statusLabel, BorderLayout.SOUTH);

        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(southPane, BorderLayout.SOUTH);
        setSize(640, 480);
        setLocationRelativeTo(null);

        model.registerObserver((SessionObserver) this);
        model.registerObserver((StateObserver) this);
        super.setVisible(true);
        updateStatus();
        model.updateAllSessions();
    }

    /**
     * Enables or disables Run; callable from any thread.
     *
     * @param enabled whether Run is enabled.
     */
    public void setRunEnabled(boolean enabled) {
        setActionEnabled(runAction, enabled);
    }

    /**
     * Enables or disables Suspend; callable from any thread.
     *
     * @param enabled whether Suspend is enabled.
     */
    public void setSuspendEnabled(boolean enabled) {
        setActionEnabled(suspendAction, enabled);
    }

    /**
     * Enables or disables Configure; callable from any thread.
     *
     * @param enabled whether Configure is enabled.
     */
    public void setConfigureEnabled(boolean enabled) {
        setActionEnabled(configureAction, enabled);
    }

    /**
     * Sets the window's cursor on the event thread; null restores the default cursor.
     */
    public void setCursor(final Cursor cursor) {
        onEventThread(new Runnable() {
                public void run() {
                    AgentView.super.setCursor(cursor);
                }
            });
    }

    /**
     * Shows or hides the window on the event thread; showing also brings it to the front.
     */
    public void setVisible(final boolean visible) {
        onEventThread(new Runnable() {
                public void run() {
                    AgentView.super.setVisible(visible);
                    if (visible) {
                        setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
                        toFront();
                    }
                }
            });
    }

    /**
     * Edits a copy of the settings in the modal configuration dialog, and hands the copy to the
     * controller only when Ok closes it.
     */
    public void showConfigDialog() {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        showConfigDialog();
                    }
                });
            return;
        }
        AgentSettings copy = new AgentSettings(model.getSettings());
        if (ConfigurePane.showConfigureDialog(this, copy) == JOptionPane.OK_OPTION) {
            verboseItem.setSelected(copy.isVerbose());
            controller.setSettings(copy);
        }
    }

    /**
     * Shows a session in the tab named after it; callable from any thread.
     */
    public void sessionUpdate(final DataSessionInterface dataSession) {
        onEventThread(new Runnable() {
                public void run() {
                    String name = String.valueOf(dataSession.getName());
                    SessionPane pane = sessionPanes.get(name);
                    if (pane == null) {
                        pane = new SessionPane();
                        sessionPanes.put(name, pane);
                        tabbedPane.addTab(name, pane);
                    }
                    pane.update(dataSession);
                }
            });
    }

    /**
     * Refreshes the status line with the model's totals; callable from any thread.
     */
    public void stateUpdate() {
        onEventThread(new Runnable() {
                public void run() {
                    updateStatus();
                }
            });
    }

    private void updateStatus() {
        statusLabel.setText("Files: " + numberFormat.format(model.getTotalFiles())
            + "    Bytes: " + numberFormat.format(model.getTotalBytes())
            + "    Time: " + numberFormat.format(model.getTotalTime() / 1000.0) + " s");
    }

    private void exit() {
        if (model.isAnySessionActive()) {
            int answer = JOptionPane.showConfirmDialog(this, "A download is in progress. Exit anyway?",
                "Exit", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }
        controller.shutdown();
    }

    private void showAbout() {
        JDialog about = new AboutAgent(this, "About Rulebot Agent", true);
        about.pack();
        about.setLocationRelativeTo(this);
        // Modal: returns once Ok hides the dialog.
        about.setVisible(true);
        about.dispose();
    }

    /**
     * Looks the help page up as a classpath resource first, then as a file, then as a URL.
     */
    private void showHelp() {
        String name = model.getSettings().getHelpFileName();
        try {
            URL url = getClass().getResource(name);
            if (url == null) {
                File file = new File(name);
                url = file.exists() ? file.toURI().toURL() : new URL(name);
            }
            JEditorPane editorPane = new JEditorPane();
            editorPane.setEditable(false);
            editorPane.setContentType("text/html");
            editorPane.setPage(url);
            JDialog dialog = new JDialog(this, "Rulebot Agent Help", false);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.getContentPane().add(new JScrollPane(editorPane), BorderLayout.CENTER);
            dialog.setSize(600, 500);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        }
        catch (MalformedURLException e) {
            helpError(name, e);
        }
        catch (IOException e) {
            helpError(name, e);
        }
    }

    private void helpError(String name, Exception e) {
        logger.warn("Cannot show help page " + name + ": " + e);
        JOptionPane.showMessageDialog(this, "Cannot show help page " + name, "Error",
            JOptionPane.ERROR_MESSAGE);
    }

    private static String stateText(int state) {
        switch (state) {
        case DataSessionInterface.RUNNING:
            return "Downloading";
        case DataSessionInterface.REQUESTED:
            return "Connected";
        case DataSessionInterface.INITIAL:
            return "Connecting";
        case DataSessionInterface.FAIL:
            return "Idle";
        case DataSessionInterface.SUCCESS:
            return "Finished";
        default:
            return "Unknown (" + state + ")";
        }
    }

    private static void setActionEnabled(final AbstractAction action, final boolean enabled) {
        onEventThread(new Runnable() {
                public void run() {
                    action.setEnabled(enabled);
                }
            });
    }

    /**
     * Runs the task now when on the event thread, otherwise queues it there.
     */
    private static void onEventThread(Runnable task) {
        if (EventQueue.isDispatchThread()) {
            task.run();
        }
        else {
            EventQueue.invokeLater(task);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setListModel(JList<Object> list, ListModel listModel) {
        list.setModel(listModel);
    }

    /**
     * A session's tab: its name and state, its totals and its own messages.
     */
    private class SessionPane extends JPanel {

        private DataSessionInterface session = null;
        private JLabel stateLabel = new JLabel(" ");
        private JList<Object> messageList = new JList<Object>();

        SessionPane() {
            super(new BorderLayout(6, 6));
            stateLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
            add(stateLabel, BorderLayout.NORTH);
            add(new JScrollPane(messageList), BorderLayout.CENTER);
        }

        /**
         * A session seen for the first time gets its own message model, shown in this tab.
         */
        void update(DataSessionInterface dataSession) {
            if (dataSession != session) {
                session = dataSession;
                if (session.getMessageModel() == null) {
                    session.setMessageModel(new DefaultListModel<Object>());
                }
                setListModel(messageList, session.getMessageModel());
            }
            stateLabel.setText(session.getName() + ":  " + stateText(session.getState())
                + "    Files: " + numberFormat.format(session.getFileCount())
                + "    Bytes: " + numberFormat.format(session.getByteCount()));
        }
    }
}
