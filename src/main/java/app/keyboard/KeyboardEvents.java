package app.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * Tells a listener when the soft keyboard opens or closes over an Activity. There is no platform
 * callback for this, so the Activity's root view is watched on every layout: when the visible part
 * of the window is more than 15% shorter than the root view, the keyboard is taken to be open.
 * The listener hears only changes, starting from closed.
 */
public final class KeyboardEvents {

    /** Share of the root view's height the keyboard must cover to count as open. */
    private static final float KEYBOARD_MIN_HEIGHT_RATIO = 0.15f;

    private KeyboardEvents() {
    }

    /**
     * Starts watching; detach the returned handle to stop.
     *
     * @throws IllegalArgumentException when activity or listener is null, or when the window never
     *     resizes for the keyboard (soft input mode adjustNothing), so nothing could be detected
     */
    public static Detachable registerListener(final Activity activity, final KeyboardVisibilityListener listener) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        int softInputAdjust = activity.getWindow().getAttributes().softInputMode
                & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        if (softInputAdjust == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) {
            throw new IllegalArgumentException("Keyboard visibility can't be detected with adjustNothing");
        }

        final View rootView = getRootView(activity);
        if (rootView == null) {
            throw new IllegalArgumentException("Activity has no content view yet");
        }
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visible = new Rect();
            private boolean wasOpen = false;

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visible);
                int rootHeight = rootView.getRootView().getHeight();
                if (rootHeight <= 0) {
                    return;
                }
                int hidden = rootHeight - visible.height();
                boolean isOpen = hidden > rootHeight * KEYBOARD_MIN_HEIGHT_RATIO;
                if (isOpen != wasOpen) {
                    wasOpen = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return new KeyboardVisibilityDetector(activity, layoutListener);
    }

    /**
     * The view the Activity set as its content (the first child of android.R.id.content), or the
     * content frame itself when nothing was set; null before the window has a decor.
     */
    public static View getRootView(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            return ((ViewGroup) content).getChildAt(0);
        }
        return content;
    }
}
