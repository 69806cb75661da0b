package ai.pop.talk.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Row gestures of the conversation list. A tap on a row is reported to Callback.onSwipe(position)
 * and consumed, so the row's own click does not fire as well; a tap that lasts longer than a long
 * press is left to the row. When swiping is enabled, a row's foreground view can be dragged left to
 * uncover its background (Callback.onSwipeMoved reports the offset); the row stays open when
 * dragged past half the background's width. A tap on one of the ignored ids inside an open row
 * shows the hidden layout and is reported to RowActionListener.onRowAction(id, position); while the
 * hidden layout shows, a tap on it sends an empty message to the undo handler.
 */
public class SwipeTouchListener implements RecyclerView.OnItemTouchListener {

    public interface Callback {
        /** The row at position was tapped. */
        void onSwipe(int position);

        /** The row at position is being dragged; x is the foreground's horizontal offset. */
        void onSwipeMoved(int position, int x);
    }

    public interface RowActionListener {
        void onRowAction(int rowResId, int position);
    }

    private final RecyclerView recyclerView;
    private final int touchSlop;
    private final long longPressTimeout;

    private Callback callback;
    private RowActionListener rowActionListener;
    private Integer[] ignoredIds = new Integer[0];
    private int hiddenLayoutId = View.NO_ID;
    private int foregroundId = View.NO_ID;
    private int backgroundId = View.NO_ID;
    private Handler undoHandler;
    private boolean swipeEnabled = true;

    // The gesture in progress.
    private View touchedRow;
    private int touchedPosition = RecyclerView.NO_POSITION;
    private float downX;
    private float downY;
    private long downTime;
    private boolean moved;
    private boolean swiping;

    // The row whose background is uncovered, if any.
    private View openRow;
    private int openPosition = RecyclerView.NO_POSITION;

    public SwipeTouchListener(Activity activity, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        this.touchSlop = configuration.getScaledTouchSlop();
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public SwipeTouchListener setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public SwipeTouchListener setIgnoredIds(Integer[] ids) {
        this.ignoredIds = ids != null ? ids : new Integer[0];
        return this;
    }

    public SwipeTouchListener setHiddenLayout(int layoutId) {
        this.hiddenLayoutId = layoutId;
        return this;
    }

    public SwipeTouchListener setRowViews(int foregroundId, int backgroundId, RowActionListener listener) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        this.rowActionListener = listener;
        return this;
    }

    public void setUndoHandler(Handler undoHandler) {
        this.undoHandler = undoHandler;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
        if (!enabled) {
            resetSwipe();
        }
    }

    /** Closes the open row, hides its hidden layout and forgets it. */
    public void resetSwipe() {
        if (openRow != null) {
            View foreground = openRow.findViewById(foregroundId);
            if (foreground != null) {
                foreground.animate().translationX(0).setDuration(150).start();
            }
            View hidden = openRow.findViewById(hiddenLayoutId);
            if (hidden != null) {
                hidden.setVisibility(View.GONE);
            }
        }
        openRow = null;
        openPosition = RecyclerView.NO_POSITION;
        undoHandler = null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedRow = rv.findChildViewUnder(e.getX(), e.getY());
                touchedPosition = touchedRow != null ? rv.getChildAdapterPosition(touchedRow) : RecyclerView.NO_POSITION;
                downX = e.getRawX();
                downY = e.getRawY();
                downTime = e.getEventTime();
                moved = false;
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return handleMove(e);
            case MotionEvent.ACTION_UP:
                return handleTap(e);
            case MotionEvent.ACTION_CANCEL:
                touchedRow = null;
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Called only after onInterceptTouchEvent returned true: a drag, or the tap already handled.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (swiping) {
                    drag(e.getRawX() - downX);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    settle();
                }
                swiping = false;
                touchedRow = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private boolean handleMove(MotionEvent e) {
        float dx = e.getRawX() - downX;
        float dy = e.getRawY() - downY;
        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
            moved = true;
        }
        if (swipeEnabled && touchedRow != null && touchedPosition != RecyclerView.NO_POSITION
                && touchedRow.findViewById(foregroundId) != null
                && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            if (openRow != null && openRow != touchedRow) {
                resetSwipe();
            }
            swiping = true;
            recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
            drag(dx);
            return true;
        }
        return false;
    }

    private void drag(float dx) {
        View foreground = touchedRow != null ? touchedRow.findViewById(foregroundId) : null;
        if (foreground == null) {
            return;
        }
        float start = touchedRow == openRow ? -backgroundWidth(touchedRow) : 0;
        float x = Math.max(-backgroundWidth(touchedRow), Math.min(0, start + dx));
        foreground.setTranslationX(x);
        if (callback != null) {
            callback.onSwipeMoved(touchedPosition, (int) x);
        }
    }

    private void settle() {
        View foreground = touchedRow != null ? touchedRow.findViewById(foregroundId) : null;
        if (foreground == null) {
            return;
        }
        int width = backgroundWidth(touchedRow);
        if (width > 0 && -foreground.getTranslationX() > width / 2f) {
            foreground.animate().translationX(-width).setDuration(150).start();
            openRow = touchedRow;
            openPosition = touchedPosition;
        } else {
            foreground.animate().translationX(0).setDuration(150).start();
            if (openRow == touchedRow) {
                openRow = null;
                openPosition = RecyclerView.NO_POSITION;
            }
        }
    }

    private int backgroundWidth(View row) {
        View background = row.findViewById(backgroundId);
        View ignored = ignoredIds.length > 0 ? row.findViewById(ignoredIds[0]) : null;
        // The uncovered part is as wide as the action views it shows.
        if (ignored != null && ignored.getWidth() > 0) {
            return ignored.getWidth();
        }
        return background != null ? background.getWidth() / 3 : 0;
    }

    /** Returns true when the tap was handled here (and so must not reach the row). */
    private boolean handleTap(MotionEvent e) {
        View row = touchedRow;
        int position = touchedPosition;
        touchedRow = null;
        if (moved || row == null || position == RecyclerView.NO_POSITION
                || e.getEventTime() - downTime >= longPressTimeout) {
            return false;
        }
        if (row == openRow) {
            View hidden = row.findViewById(hiddenLayoutId);
            if (hidden != null && hidden.getVisibility() == View.VISIBLE && isUnder(hidden, e)) {
                if (undoHandler != null) {
                    undoHandler.sendEmptyMessage(0);
                }
                resetSwipe();
                return true;
            }
            for (Integer id : ignoredIds) {
                View action = row.findViewById(id);
                if (action != null && isUnder(action, e)) {
                    if (hidden != null) {
                        hidden.setVisibility(View.VISIBLE);
                    }
                    if (rowActionListener != null) {
                        rowActionListener.onRowAction(id, position);
                    }
                    return true;
                }
            }
            // Any other tap on the open row closes it.
            resetSwipe();
            return true;
        }
        if (openRow != null) {
            resetSwipe();
            return true;
        }
        if (callback != null) {
            callback.onSwipe(position);
        }
        return true;
    }

    private static boolean isUnder(View view, MotionEvent e) {
        if (!view.isShown()) {
            return false;
        }
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) e.getRawX(), (int) e.getRawY());
    }
}
