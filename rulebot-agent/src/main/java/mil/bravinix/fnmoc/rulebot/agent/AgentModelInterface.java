/*
 * Operations a controller uses to drive the agent: initialize, start, stop and shut down, load or
 * replace settings, read totals for files, bytes and time, a Swing ListModel of messages, and
 * observer registration for session and state changes.
 */
package mil.bravinix.fnmoc.rulebot.agent;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.ListModel;

public interface AgentModelInterface {

    public static final String DEFAULT_PROPERTIES_FILE_NAME =
            "agent.properties";

    void initialize();

    boolean isAnySessionActive();

    void start();

    void stop();

    void shutdown();

    boolean isRunning();

    AgentSettings getSettings();

    void modifySettings(AgentSettings newSettings);

    void loadSettings(String filename) throws IOException, FileNotFoundException;

    ListModel getMessageModel();

    int getTotalFiles();

    long getTotalBytes();

    long getTotalTime();

    /**
     * registerObserver and removeObserver are each overloaded by observer type, so a literal null
     * argument needs a cast to compile.
     */
    void registerObserver(SessionObserver observer);

    void removeObserver(SessionObserver observer);

    void registerObserver(StateObserver observer);

    void removeObserver(StateObserver observer);

    void updateAllSessions();
}
