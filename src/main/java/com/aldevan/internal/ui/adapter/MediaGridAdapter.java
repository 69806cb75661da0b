/*
 * Shows cursor rows of images and videos as a grid of MediaGrid cells and lets the user toggle
 * each one's selection in a shared SelectedItemCollection. Each bind turns the cursor row into an
 * Item, sizes the cell and draws its check mark from the collection. A check tap adds or removes
 * the item, then redraws the whole grid and tells the optional listener. In countable mode cells
 * show a selection number; otherwise they show a plain check. Cell size is computed once from the
 * RecyclerView's GridLayoutManager and then cached.
 */
package com.aldevan.internal.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ai.pop.talk.utils.AnalyticsEvents;
import com.aldevan.AppResources;
import com.aldevan.internal.entity.IncapableCause;
import com.aldevan.internal.entity.Item;
import com.aldevan.internal.entity.SelectionSpec;
import com.aldevan.internal.model.SelectedItemCollection;
import com.aldevan.internal.ui.widget.CheckView;
import com.aldevan.internal.ui.widget.MediaGrid;

/**
 * RecyclerViewAdapter for images and videos grid.
 */
public class MediaGridAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder>
    implements MediaGrid.OnMediaGridClickListener {

    private final SelectionSpec selectionSpec;

    private final SelectedItemCollection selectedItems;

    private final Drawable placeholder;
    private final RecyclerView recyclerView;
    private OnSelectionChangedListener listener;

    /**
     * Cached cell edge in pixels, where 0 means not yet computed.
     */
    private int gridSize;

    public MediaGridAdapter(Context context, SelectedItemCollection selectedItems, RecyclerView recyclerView) {
        // Built with a null cursor, so there are no rows until the base class is given one.
        super(null);
        selectionSpec = SelectionSpec.getInstance();
        this.selectedItems = selectedItems;

        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{
            AppResources.AttrRes.item_placeholder});
        placeholder = ta.getDrawable(0);
        ta.recycle();
        
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // itemTypeAt yields 1 for images and 2 for anything else, and both inflate the same cell
        // layout.
        if (viewType == 1 || viewType == 2) {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(AppResources.LayoutRes.media_grid_item, parent, false);
            return new MediaGridViewHolder(view);
        }

        return null;
    }

    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof MediaGridViewHolder) {
            MediaGridViewHolder gridHolder = (MediaGridViewHolder) holder;
            Item item = Item.fromCursor(cursor);
            // The spec is applied before bind, and the adapter is set as the click listener on
            // every bind, since a holder can be reused for any row.
            MediaGrid.GridSpec gridSpec =
                new MediaGrid.GridSpec(getGridSize(gridHolder.grid.getContext()),
                    placeholder, selectionSpec.countable, holder);
            gridHolder.grid.setup(gridSpec);
            gridHolder.grid.bind(item);
            gridHolder.grid.setOnMediaGridClickListener(this);
            updateCheckState(item, gridHolder.grid);
        }
    }

    /**
     * Updates the check view of the grid for the given item's selection state.
     */
    private void updateCheckState(Item item, MediaGrid gridHolder) {
        // Both modes share three states: selected (enabled, shown checked or numbered), not
        // selected while the collection is full (disabled, so nothing more can be picked), and
        // free (enabled, unchecked). In countable mode Integer.MIN_VALUE is passed so the disabled
        // cell shows no number.
        if (selectionSpec.countable) {
            int checkedNumOfItem = selectedItems.countOf(item);
            if (checkedNumOfItem > 0) {
                gridHolder.setCheckEnabled(true);
                gridHolder.setCheckedNum(checkedNumOfItem);
            } else if (selectedItems.maxReached()){
                gridHolder.setCheckEnabled(false);
                gridHolder.setCheckedNum(Integer.MIN_VALUE);
            } else {
                gridHolder.setCheckEnabled(true);
                gridHolder.setCheckedNum(checkedNumOfItem);
            }
        } else {
            if (selectedItems.isSelected(item)) {
                gridHolder.setCheckEnabled(true);
                gridHolder.setChecked(true);
            } else if (selectedItems.maxReached()) {
                gridHolder.setCheckEnabled(false);
                gridHolder.setChecked(false);
            } else {
                gridHolder.setCheckEnabled(true);
                gridHolder.setChecked(false);
            }
        }
    }

    @Override
    public void onCheckClick(CheckView checkView, Item item, RecyclerView.ViewHolder holder) {
        if (selectionSpec.countable) {
            int checkedNum = selectedItems.countOf(item);
            // Integer.MIN_VALUE from countOf is taken to mean the item is not in the collection,
            // and any other value removes it. The analytics call gets the count from before the
            // change.
            if (checkedNum == Integer.MIN_VALUE) {
                if (canSelect(holder.itemView.getContext(), item)) {
                    AnalyticsEvents.logTapOnPhoto(selectedItems.count(), true);
                    selectedItems.add(item);
                    notifyChanged();
                }
            } else {
                AnalyticsEvents.logTapOnPhoto(selectedItems.count(), false);
                selectedItems.remove(item);
                notifyChanged();
            }
        } else {
            if (selectedItems.isSelected(item)) {
                selectedItems.remove(item);
                notifyChanged();
            } else {
                if (canSelect(holder.itemView.getContext(), item)) {
                    selectedItems.add(item);
                    notifyChanged();
                }
            }
        }
    }

    /**
     * Every cell is rebound, not just the tapped one, because reaching or leaving the limit
     * changes whether each unselected cell is enabled.
     */
    private void notifyChanged() {
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    @Override
    public int itemTypeAt(int position, Cursor cursor) {
        Item item = Item.fromCursor(cursor);
        return item.isImage() ? 1 : 2;
    }

    private boolean canSelect(Context context, Item item) {
        // Selection is allowed only when the collection reports no cause. The cause is passed to
        // handleCause in either case.
        IncapableCause cause = selectedItems.getItemError(item);

        IncapableCause.handleCause(context, cause);
        return cause == null;
    }

    public void setListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    private int getGridSize(Context context) {
        // Example: a 1080 px screen, 4 px spacing and 3 spans give (1080 - 4*2) / 3 = 357, and a
        // thumbnailScale of 0.5 then gives 178. Screen width is used rather than the RecyclerView
        // width, and the layout manager must be a GridLayoutManager for the cast to hold.
        if (gridSize == 0) {
            int spanCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();

            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int hSpacing = context.getResources()
                .getDimensionPixelSize(AppResources.DimenRes.media_grid_spacing);
            int availableWidth = screenWidth - hSpacing * (spanCount - 1);
            gridSize = availableWidth / spanCount;
            gridSize = (int) (gridSize * selectionSpec.thumbnailScale);
        }
        return gridSize;
    }

    private static class MediaGridViewHolder extends RecyclerView.ViewHolder {

        private final MediaGrid grid;

        MediaGridViewHolder(View itemView) {
            super(itemView);
            // The cell layout's root view must itself be a MediaGrid for this cast to hold.
            grid = (MediaGrid) itemView;
        }
    }

    /**
     * Called after each add or remove, once the grid has been told to redraw.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }

}
