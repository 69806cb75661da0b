/*
 * Binds rows of an album cursor to list item views: each row becomes an Album, whose display name
 * and media count fill two text views and whose cover image is loaded by the shared image engine
 * from SelectionSpec. The placeholder drawable is resolved once from the current theme when the
 * adapter is built, and it is reused for every row.
 */
package com.aldevan.internal.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevan.AppResources;
import com.aldevan.internal.entity.Album;
import com.aldevan.internal.entity.SelectionSpec;

import java.io.File;

public class AlbumAdapter extends CursorAdapter {
    private final Drawable placeholder;

    public AlbumAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // The theme attribute is resolved into a drawable once. The TypedArray is recycled right
        // after, so it must not be read past this constructor.
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{
            AppResources.AttrRes.album_thumbnail_placeholder});
        placeholder = ta.getDrawable(0);
        ta.recycle();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context)
            .inflate(AppResources.LayoutRes.album_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Album album = Album.fromCursor(cursor);

        /*Setting Title*/
        TextView title = (TextView) view.findViewById(AppResources.IdRes.album_name);
        title.setText(album.getDisplayName(context));

        /*Setting Size*/
        TextView subTitile = (TextView) view.findViewById(AppResources.IdRes.album_media_count);
        subTitile.setText(String.valueOf(album.getCount()));

        SelectionSpec selectionSpec = SelectionSpec.getInstance();
        // The cover file path becomes a file URI, and the media grid item size is passed as the
        // target size, so album covers load at the same pixel size as grid cells.
        selectionSpec.imageEngine.load(context, context.getResources()
                .getDimensionPixelSize(AppResources.DimenRes.media_grid_size),
            placeholder, (ImageView) view.findViewById(AppResources.IdRes.album_cover),
            Uri.fromFile(new File(album.getCoverPath())));
    }

}
