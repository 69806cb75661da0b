package com.aldevan.internal.ui.adapter;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a Cursor: one item per row, its id the row's _id. The
 * cursor is moved to the item's row before {@link #bindViewHolder} and {@link #itemTypeAt}.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;
    private int rowIdColumn = -1;

    protected CursorRecyclerAdapter(Cursor cursor) {
        setHasStableIds(true);
        swapCursor(cursor);
    }

    /** Binds the holder to the cursor's current row. */
    protected abstract void bindViewHolder(VH holder, Cursor cursor);

    /** The view type of the item at the cursor's current row. */
    public abstract int itemTypeAt(int position, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        moveTo(position);
        bindViewHolder(holder, cursor);
    }

    @Override
    public int getItemViewType(int position) {
        moveTo(position);
        return itemTypeAt(position, cursor);
    }

    private void moveTo(int position) {
        if (!isDataValid(cursor)) {
            throw new IllegalStateException("Cannot bind view holder when cursor is in invalid state.");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position
                    + " when trying to bind view holder");
        }
    }

    @Override
    public int getItemCount() {
        return isDataValid(cursor) ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        moveTo(position);
        return rowIdColumn >= 0 ? cursor.getLong(rowIdColumn) : position;
    }

    /** Shows the new cursor's rows; the old cursor is not closed (its loader owns it). */
    public void swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        if (newCursor != null) {
            cursor = newCursor;
            rowIdColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            notifyDataSetChanged();
        } else {
            int count = getItemCount();
            cursor = null;
            rowIdColumn = -1;
            notifyItemRangeRemoved(0, count);
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    private static boolean isDataValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed();
    }
}
