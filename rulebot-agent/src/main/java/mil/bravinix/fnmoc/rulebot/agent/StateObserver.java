/*
 * Callback interface notified, with no arguments, that some state has changed.
 */
package mil.bravinix.fnmoc.rulebot.agent;

public interface StateObserver {

    void stateUpdate();
}
