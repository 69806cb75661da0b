package app.keyboard;

/**
 * A registration that can be undone, such as a keyboard visibility listener added by
 * KeyboardEvents.registerListener.
 */
public interface Detachable {

    /**
     * Removes the registration. Calling it again does nothing.
     */
    void detach();
}
