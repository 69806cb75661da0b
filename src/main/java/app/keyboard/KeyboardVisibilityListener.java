package app.keyboard;

/**
 * Listener notified when keyboard visibility changes
 */
public interface KeyboardVisibilityListener {

   /**
    * Called with true when the keyboard becomes visible and false when it is hidden.
    */
   void onVisibilityChanged(final boolean isOpen);

}
