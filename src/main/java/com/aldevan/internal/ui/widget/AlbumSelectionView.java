package com.aldevan.internal.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.aldevan.internal.entity.Album;

/**
 * The album chooser of the picker: a label naming the shown album which, when tapped, opens a
 * list of the albums above the bottom toolbar. Choosing one renames the label and tells the
 * listener.
 */
public class AlbumSelectionView {

    private static final int MAX_SHOWN_ITEM_COUNT = 6;

    private final ListPopupWindow popup;
    private CursorAdapter adapter;
    private TextView typeLabel;
    private AdapterView.OnItemSelectedListener listener;

    public AlbumSelectionView(Context context) {
        popup = new ListPopupWindow(context, null, android.support.v7.appcompat.R.attr.listPopupWindowStyle);
        popup.setModal(true);
        float density = context.getResources().getDisplayMetrics().density;
        popup.setContentWidth((int) (216 * density));
        popup.setHorizontalOffset((int) (16 * density));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            onItemSelected(parent.getContext(), position);
            if (listener != null) {
                listener.onItemSelected(parent, view, position, id);
            }
        });
    }

    public void setListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setAdapter(CursorAdapter adapter) {
        this.adapter = adapter;
        popup.setAdapter(adapter);
    }

    /** The label that shows the chosen album and opens the list. */
    public void setTypeLabel(TextView label) {
        typeLabel = label;
        typeLabel.setVisibility(View.GONE);
        typeLabel.setOnClickListener(v -> show(v.getContext()));
    }

    /** The view the list opens above. */
    public void setBottomToolbar(View view) {
        popup.setAnchorView(view);
    }

    /** Shows the album at the position as chosen (without telling the listener). */
    public void updateSelection(Context context, int position) {
        popup.setSelection(position);
        onItemSelected(context, position);
    }

    private void show(Context context) {
        if (adapter == null || adapter.getCursor() == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int itemHeight = (int) (72 * density);
        popup.setHeight(adapter.getCount() > MAX_SHOWN_ITEM_COUNT ? itemHeight * MAX_SHOWN_ITEM_COUNT
                : ListPopupWindow.WRAP_CONTENT);
        popup.show();
    }

    private void onItemSelected(Context context, int position) {
        popup.dismiss();
        Cursor cursor = adapter == null ? null : adapter.getCursor();
        if (cursor == null || typeLabel == null || !cursor.moveToPosition(position)) {
            return;
        }
        typeLabel.setText(Album.fromCursor(cursor).getDisplayName(context));
        typeLabel.setVisibility(View.VISIBLE);
    }
}
