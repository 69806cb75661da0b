package app.keyboard;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Holds a global layout listener and its associated Activity; detach()
 * removes the listener from the Activity's root view.
 */
public class KeyboardVisibilityDetector implements Detachable {

    // Activity and Listener are referenced weakly so they can still be
    // garbage collected.
    private WeakReference<Activity> activityRef;
    private WeakReference<ViewTreeObserver.OnGlobalLayoutListener> listenerRef;

    /**
     * Only stores the two references and does not attach the listener; only code in app.keyboard
     * can create one.
     */
    KeyboardVisibilityDetector(final Activity _activity, final ViewTreeObserver.OnGlobalLayoutListener _listener) {
        activityRef = new WeakReference<Activity>(_activity);
        listenerRef = new WeakReference<ViewTreeObserver.OnGlobalLayoutListener>(_listener);
    }

    @Override
    public void detach() {
        // Method removeGlobalOnLayoutListener is deprecated in favour of
        // removeOnGlobalLayoutListener since API 16. Need to keep the
        // deprecated one for devices running API < 16
        final Activity activity = this.activityRef.get();
        final ViewTreeObserver.OnGlobalLayoutListener listener = this.listenerRef.get();

        // Either reference may already have been garbage collected.
        if (null != activity && null != listener) {
            // The listener is removed from the root view looked up from the same Activity.
            final View attachedLayout = KeyboardEvents.getRootView(activity);
            if (Build.VERSION.SDK_INT >= 16) {
                attachedLayout.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
            else {
                attachedLayout.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            }
        }
        // clear references
        this.activityRef.clear();
        this.listenerRef.clear();
    }

}
