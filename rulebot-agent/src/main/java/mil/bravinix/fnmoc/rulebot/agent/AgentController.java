/*
 * Sits between an agent model and an optional Swing view. Each command first disables the affected
 * view controls and shows a wait cursor, then runs the model call in construct of an anonymous
 * SwingWorker, and in finished clears the cursor and sets the controls to match the new state. The
 * view may be null when none was requested, so every view call is guarded. The constructor builds
 * any view before calling model.initialize.
 */
package mil.bravinix.fnmoc.rulebot.agent;

import java.awt.Cursor;

import javax.swing.UIManager;

import mil.bravinix.fnmoc.commons.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentController implements AgentControllerInterface {

    /**
     * Set once in the constructor and shared by every worker created below.
     */
    AgentModelInterface model;
    /**
     * Stays null when the controller is built without a view, until setVisible creates one.
     */
    AgentView view = null;

    private static Log logger = LogFactory.getLog(AgentController.class);

    public AgentController(AgentModelInterface model, boolean createView) {
        this.model = model;

        if (createView) {
            try {
                // Set before any component is created so the view uses the platform look; a
                // failure is only logged and the default look remains.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            }
            catch (Exception exception) {
                logger.warn(exception.getLocalizedMessage());
            }

            view = new AgentView(this, model);
            view.createView();
            // Start state: Run on, Suspend off.
            view.setRunEnabled(true);
            view.setSuspendEnabled(false);
        }

        // Runs whether or not a view was built.
        model.initialize();
    }

    public void configureAgent() {
        if (view != null) {
            view.showConfigDialog();
        }
    }

    public void shutdown() {
        // Runs synchronously on the calling thread, so it finishes before System.exit.
        model.shutdown();
        System.exit(0);
    }

    public void stop() {
        if (view != null) {
            view.setSuspendEnabled(false);
            view.setConfigureEnabled(false);
            // Run was already disabled by start, so all three controls are off while the stop is
            // in progress.
            view.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        new SwingWorker() {
            public Object construct() {
                model.stop();
                return null;
            }

            // Leaves Suspend disabled and re-enables Run and Configure, matching a stopped agent.
            public void finished() {
                if (view != null) {
                    view.setCursor(null);
                    view.setRunEnabled(true);
                    view.setConfigureEnabled(true);
                }
            }
        }.start();
    }

    public void start() {
        if (view != null) {
            view.setRunEnabled(false);
            view.setConfigureEnabled(false);
            view.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        new SwingWorker() {
            public Object construct() {
                model.start();
                return null;
            }

            // Run stays disabled, so a second start is not possible until stop has finished.
            public void finished() {
                if (view != null) {
                    view.setCursor(null);
                    view.setSuspendEnabled(true);
                    view.setConfigureEnabled(true);
                }
            }
        }.start();
    }

    /**
     * The parameter is final so the anonymous worker can capture it.
     */
    public void setSettings(final AgentSettings cfg) {
        if (view != null) {
            view.setRunEnabled(false);
            view.setSuspendEnabled(false);
            view.setConfigureEnabled(false);
            // All three controls are disabled because modifySettings may change whether the agent
            // is running.
            view.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        new SwingWorker() {
            public Object construct() {
                model.modifySettings(cfg);
                return null;
            }

            public void finished() {
                if (view != null) {
                    // The buttons are derived from the model rather than a fixed state: running
                    // gives Run off and Suspend on, stopped gives the reverse.
                    view.setRunEnabled(! model.isRunning());
                    view.setSuspendEnabled(model.isRunning());
                    view.setConfigureEnabled(true);
                    view.setCursor(null);
                }
            }
        }.start();
    }

    public void setVerbose(boolean state) {
        // Sets the flag on the object that getSettings returns, synchronously, without
        // modifySettings or any view update.
        model.getSettings().setVerbose(state);
    }

    public void setVisible(boolean state) {
        // The first call only builds the view and ignores state; later calls pass state through.
        if (view == null) {
            view = new AgentView(this, model);
            view.createView();
            // The model may already be running here, so the buttons follow isRunning instead of
            // the start state used in the constructor.
            view.setRunEnabled(! model.isRunning());
            view.setSuspendEnabled(model.isRunning());
        }
        else {
            view.setVisible(state);
        }
    }
}
