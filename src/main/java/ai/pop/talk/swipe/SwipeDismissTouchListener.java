/*
 * Handles one vertical gesture at a time. A down press records the start point and obtains a
 * VelocityTracker; moves drag the sheet once upward travel passes the touch slop; the up event
 * picks slideOut or slideBack, then recycles the tracker. A null tracker means no gesture is in
 * progress, so move and up events without a down are refused. Once slideOut sets dismissed, every
 * later event is refused, so slideOut runs at most once per listener.
 */
package ai.pop.talk.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe-up-to-dismiss for a sheet: set on the area around the sheet, it moves the sheet with the
 * finger (upwards only) and fades the hint as it goes. Letting go after a third of the sheet's
 * height, or with a quick upward fling, slides the sheet out of view and calls the callback once;
 * anything less slides it back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallback {
        void onDismiss();
    }

    private static final long ANIMATION_MS = 200L;
    private static final float DISMISS_FRACTION = 1f / 3f;

    private final View sheet;
    private final View hint;
    private final DismissCallback callback;
    private final int touchSlop;
    private final int minFlingVelocity;

    private float downY;
    private boolean dragging;
    private boolean dismissed;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View sheet, View hint, DismissCallback callback) {
        this.sheet = sheet;
        this.hint = hint;
        this.callback = callback;
        ViewConfiguration configuration = ViewConfiguration.get(sheet.getContext());
        this.touchSlop = configuration.getScaledTouchSlop();
        // Eight times the system's minimum fling speed, in pixels per second to match
        // computeCurrentVelocity(1000) below.
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (dismissed) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                dragging = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaY = event.getRawY() - downY;
                // Raw Y grows downward, so upward travel is -deltaY; e.g. down at 800, move to 780
                // gives 20, which starts dragging with a slop of 16.
                if (!dragging && -deltaY > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Clamped at 0 so a downward drag leaves the sheet at rest. The hint fades
                    // linearly: with a 600 px sheet the distance is 200, so an offset of -100
                    // gives alpha 0.5.
                    float offset = Math.min(0f, deltaY);
                    sheet.setTranslationY(offset);
                    if (hint != null) {
                        hint.setAlpha(1f - Math.min(1f, -offset / dismissDistance()));
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                // A negative Y velocity is an upward fling.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityY = velocityTracker.getYVelocity();
                float offset = Math.min(0f, event.getRawY() - downY);
                boolean flung = dragging && velocityY < -minFlingVelocity;
                // A tap that never passed the slop is not dragging, so it only slides back.
                if (dragging && (-offset > dismissDistance() || flung)) {
                    slideOut();
                } else {
                    slideBack();
                }
                recycleTracker();
                // Every finished gesture is also reported as a click on the touched view, whether
                // or not it dismissed.
                view.performClick();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    slideBack();
                    recycleTracker();
                }
                return false;
            default:
                return false;
        }
    }

    private float dismissDistance() {
        // The floor of 1 keeps the distance above zero before layout, when the height is 0, so the
        // alpha division above stays finite.
        return Math.max(1, sheet.getHeight()) * DISMISS_FRACTION;
    }

    private void slideOut() {
        dismissed = true;
        // Translating by height plus top puts the sheet's bottom at the parent's top edge; e.g.
        // top 40, height 600 moves it up 640.
        float distance = sheet.getHeight() + sheet.getTop();
        sheet.animate()
                .translationY(-distance)
                .alpha(0f)
                .setDuration(ANIMATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Cleared so later animations on this view's shared animator do not call
                        // onDismiss again.
                        sheet.animate().setListener(null);
                        callback.onDismiss();
                    }
                });
    }

    private void slideBack() {
        dragging = false;
        sheet.animate().translationY(0f).setDuration(ANIMATION_MS).setListener(null);
        if (hint != null) {
            hint.animate().alpha(1f).setDuration(ANIMATION_MS);
        }
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
