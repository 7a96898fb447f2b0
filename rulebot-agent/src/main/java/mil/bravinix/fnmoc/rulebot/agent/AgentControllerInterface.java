/*
 * Commands a front end issues to the agent: start, stop, configure, change settings, set
 * verbosity, show or hide, shut down.
 */
package mil.bravinix.fnmoc.rulebot.agent;

public interface AgentControllerInterface {
    void configureAgent();
    void shutdown();
    void stop();
    void start();
    void setSettings(AgentSettings cfg);
    void setVerbose(boolean state);
    void setVisible(boolean state);
}
