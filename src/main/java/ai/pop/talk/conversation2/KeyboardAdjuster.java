/*
 * Keeps the activity's content child sized to the part of the window that is actually visible,
 * which shrinks when something such as the soft keyboard covers the bottom. The constructor
 * captures the content view, its first child and that child's layout params. attach hooks a
 * global-layout listener on the child's ViewTreeObserver, and detach removes it. Each layout pass
 * then calls adjustContentHeight. detach reads treeObserver, so it expects attach to have run
 * first.
 */
package ai.pop.talk.conversation2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Uses the android.R.id.content view to resize its child to the visible window frame
 * whenever the global layout changes.
 */
public class KeyboardAdjuster {

    /**
     * Kept in a field so that detach removes the same object that attach added; a fresh
     * this::onGlobalLayout is not guaranteed to be that same instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            (this::onGlobalLayout);
    /**
     * Reused on every pass as the output buffer of getWindowVisibleDisplayFrame.
     */
    private Rect visibleFrame = new Rect();
    private int lastHeight = 0;
    private ViewTreeObserver treeObserver;
    private ViewGroup contentView;
    private FrameLayout.LayoutParams contentParams;
    private View contentChild;

    public KeyboardAdjuster(Activity activity) {
        contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        // Expects the content view to have at least one child, whose params the next line casts to
        // FrameLayout.LayoutParams.
        contentChild = contentView.getChildAt(0);
        contentParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams();
    }

    private void onGlobalLayout() {
        adjustContentHeight();
    }

    public void detach() {
        // A ViewTreeObserver can stop being alive when the view hierarchy changes, and using a
        // dead one throws, so the child's current observer is fetched.
        if (!treeObserver.isAlive()) {
            treeObserver = contentChild.getViewTreeObserver();
        }
        treeObserver.removeOnGlobalLayoutListener(layoutListener);
    }

    public void attach() {
        if (treeObserver == null || !treeObserver.isAlive()) {
            treeObserver = contentChild.getViewTreeObserver();
        }
        treeObserver.addOnGlobalLayoutListener(layoutListener);
    }

    public void release() {
        contentChild = null;
        contentView = null;
        treeObserver = null;
    }

    /**
     * Works only on a height change. For example, a visible frame of height 2000 that becomes 1200
     * sets the params height to 1200, lays the child out at the frame bounds at once and then
     * requests a layout. A later pass that still sees 1200 does nothing, which stops the layout
     * request from feeding back into endless passes.
     */
    private void adjustContentHeight() {
        contentView.getWindowVisibleDisplayFrame(visibleFrame);
        int newHeight = visibleFrame.height();
        if (newHeight != lastHeight) {
            contentParams.height = newHeight;
            contentChild.layout(
                    visibleFrame.left,
                    visibleFrame.top,
                    visibleFrame.right,
                    visibleFrame.bottom);
            contentChild.requestLayout();
            lastHeight = newHeight;
        }
    }

}
