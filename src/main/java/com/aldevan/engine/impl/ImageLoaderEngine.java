/*
 * Answers the picker's thumbnail requests with Glide, turning each load call into one bitmap
 * request for the Uri that is bound to the given view.
 */
package com.aldevan.engine.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.aldevan.engine.ImageEngine;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link ImageEngine} on Glide. Video Uris give their first frame.
 */
public class ImageLoaderEngine implements ImageEngine {

    @Override
    public void load(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // asBitmap decodes a still image, so a GIF shows one frame; override asks for resize by
        // resize pixels, and centerCrop fills that square by trimming the longer side.
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resize, resize)
                        .placeholder(placeholder)
                        .centerCrop())
                .into(imageView);
    }
}
