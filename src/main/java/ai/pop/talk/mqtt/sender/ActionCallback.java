/*
 * A callback with no arguments and no result; execute runs the action.
 */
package ai.pop.talk.mqtt.sender;

public interface ActionCallback {
    void execute();
}
