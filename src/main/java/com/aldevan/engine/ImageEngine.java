package com.aldevan.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Loads the picker's thumbnails (album covers and grid cells) into image views. Set on the picker
 * with {@link com.aldevan.MediaPicker.Builder#imageEngine}.
 */
public interface ImageEngine {

    /**
     * Loads a square thumbnail of {@code resize} pixels, centre-cropped, showing the placeholder
     * until it is ready.
     */
    void load(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);
}
