// Stand-in for com.beloo.widget.chipslayoutmanager.ChipsLayoutManager (BelooS ChipsLayoutManager,
// not served by any registry here). Only the builder members the app calls are present. It is a
// working RecyclerView.LayoutManager: items are laid out left to right in rows, a row breaks when the
// next item does not fit or the row holds maxViewsInRow items, each item is placed vertically in its
// row by the gravity resolver, and STRATEGY_FILL_VIEW widens the items of a completed row so the row
// fills the width. All items are laid out (chip lists are short); vertical scrolling moves them.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out every item on each layout pass by measuring them in order and placing whole rows, with
 * scrollOffset and contentHeight as the only scroll state: scrollOffset is clamped after each
 * layout and moved by scrollVerticallyBy. Unlike the library, scrollToPosition,
 * smoothScrollToPosition and onSaveInstanceState are not overridden, so they keep
 * RecyclerView.LayoutManager's defaults: scrolling to a position does nothing, and the offset is
 * not restored after recreation.
 */
public class ChipsLayoutManager extends RecyclerView.LayoutManager {

    public static final int STRATEGY_DEFAULT = 0;
    public static final int STRATEGY_FILL_VIEW = 1;

    private IChildGravityResolver childGravityResolver;
    private boolean scrollingEnabled = true;
    private int rowStrategy = STRATEGY_DEFAULT;
    private boolean strategyAppliedWithLastRow;
    private Integer maxViewsInRow;

    private int scrollOffset;
    private int contentHeight;

    private ChipsLayoutManager() {
    }

    public static StrategyBuilder newBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("you have passed null context to builder");
        }
        return new ChipsLayoutManager().new StrategyBuilder();
    }

    public class StrategyBuilder extends Builder {
        public Builder withLastRow(boolean withLastRow) {
            strategyAppliedWithLastRow = withLastRow;
            return this;
        }
    }

    public class Builder {
        private Integer gravity;

        public Builder setChildGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setGravityResolver(IChildGravityResolver gravityResolver) {
            if (gravityResolver == null) {
                throw new IllegalArgumentException("gravity resolver couldn't be null");
            }
            childGravityResolver = gravityResolver;
            return this;
        }

        public Builder setScrollingEnabled(boolean isEnabled) {
            scrollingEnabled = isEnabled;
            return this;
        }

        public StrategyBuilder setRowStrategy(int strategy) {
            rowStrategy = strategy;
            return (StrategyBuilder) this;
        }

        public Builder setMaxViewsInRow(int max) {
            if (max < 1) {
                throw new IllegalArgumentException("maxViewsInRow should be positive, but is = " + max);
            }
            maxViewsInRow = max;
            return this;
        }

        public ChipsLayoutManager build() {
            if (childGravityResolver == null) {
                final int fixed = gravity != null ? gravity : Gravity.CENTER_VERTICAL;
                childGravityResolver = position -> fixed;
            }
            return ChipsLayoutManager.this;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            scrollOffset = 0;
            contentHeight = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        // With an unspecified width (measuring) every row may grow without bound.
        int available = right > left ? right - left : Integer.MAX_VALUE;

        List<View> row = new ArrayList<>();
        List<Integer> rowPositions = new ArrayList<>();
        int rowWidth = 0;
        int top = getPaddingTop();
        for (int position = 0; position < count; position++) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = decoratedWidth(view);
            boolean full = maxViewsInRow != null && row.size() >= maxViewsInRow;
            if (!row.isEmpty() && (full || rowWidth + width > available)) {
                top += layoutRow(row, rowPositions, top, left, available, true);
                row.clear();
                rowPositions.clear();
                rowWidth = 0;
            }
            row.add(view);
            rowPositions.add(position);
            rowWidth += width;
        }
        top += layoutRow(row, rowPositions, top, left, available, false);
        contentHeight = top + getPaddingBottom();

        int maxOffset = Math.max(0, contentHeight - getHeight());
        scrollOffset = Math.min(scrollOffset, maxOffset);
        if (scrollOffset > 0) {
            offsetChildrenVertical(-scrollOffset);
        }
    }

    /** Lays out one row starting at top and returns its height. */
    private int layoutRow(List<View> row, List<Integer> positions, int top, int left, int available,
                          boolean completed) {
        if (row.isEmpty()) {
            return 0;
        }
        int used = 0;
        for (View view : row) {
            used += decoratedWidth(view);
        }
        int extraPerView = 0;
        if (rowStrategy == STRATEGY_FILL_VIEW && (completed || strategyAppliedWithLastRow)
                && available != Integer.MAX_VALUE && available > used) {
            extraPerView = (available - used) / row.size();
        }
        int rowHeight = 0;
        for (View view : row) {
            rowHeight = Math.max(rowHeight, decoratedHeight(view));
        }
        int x = left;
        for (int i = 0; i < row.size(); i++) {
            View view = row.get(i);
            int width = decoratedWidth(view) + extraPerView;
            int height = decoratedHeight(view);
            int gravity = childGravityResolver.getItemGravity(positions.get(i)) & Gravity.VERTICAL_GRAVITY_MASK;
            int y;
            if (gravity == Gravity.TOP) {
                y = top;
            } else if (gravity == Gravity.BOTTOM) {
                y = top + rowHeight - height;
            } else {
                y = top + (rowHeight - height) / 2;
            }
            if (extraPerView > 0) {
                // The view itself grows by the extra width.
                int childWidth = getDecoratedMeasuredWidth(view) - getLeftDecorationWidth(view)
                        - getRightDecorationWidth(view) + extraPerView;
                view.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
            }
            layoutDecoratedWithMargins(view, x, y, x + width, y + height);
            x += width;
        }
        return rowHeight;
    }

    private int decoratedWidth(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
    }

    private int decoratedHeight(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && contentHeight > getHeight();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(maxOffset, scrollOffset + dy));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
