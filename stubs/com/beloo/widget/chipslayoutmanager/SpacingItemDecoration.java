// Stand-in for com.beloo.widget.chipslayoutmanager.SpacingItemDecoration (BelooS ChipsLayoutManager,
// not served by any registry here): puts half of the horizontal spacing on each side of an item and
// half of the vertical spacing above and below it, so neighbouring chips are the full spacing apart.
package com.beloo.widget.chipslayoutmanager;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spaceHorizontal;
    private final int spaceVertical;

    public SpacingItemDecoration(int spaceHorizontal, int spaceVertical) {
        this.spaceHorizontal = spaceHorizontal;
        this.spaceVertical = spaceVertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spaceHorizontal / 2;
        outRect.right = spaceHorizontal / 2;
        outRect.top = spaceVertical / 2;
        outRect.bottom = spaceVertical / 2;
    }
}
