/*
 * Callback interface through which a data session reports an update to a listener.
 */
package mil.bravinix.fnmoc.rulebot.agent;

public interface SessionObserver {

    void sessionUpdate(DataSessionInterface dataSession);
}
