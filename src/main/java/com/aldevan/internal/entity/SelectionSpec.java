package com.aldevan.internal.entity;

import android.content.pm.ActivityInfo;

import com.aldevan.AppResources;
import com.aldevan.MediaUtils;
import com.aldevan.engine.ImageEngine;
import com.aldevan.engine.impl.ImageLoaderEngine;
import com.aldevan.internal.model.ReceiverContactInfo;

import java.util.Set;

/**
 * The picker's settings, shared by all its screens: filled by {@link com.aldevan.MediaPicker}'s
 * builder before the picker starts, read by the picker's activity, fragment and adapters.
 */
public final class SelectionSpec {

    public Set<MediaUtils> mimeTypeSet;
    /** Whether photos and videos may not be picked together. */
    public boolean mediaTypeExclusive;
    public boolean showSingleMediaType;
    public int theme;
    public int requestedOrientation;
    /** Whether grid cells show the selection order (1, 2, ...) instead of a check mark. */
    public boolean countable;
    public int maxSelectable;
    public boolean captureEnabled;
    public CaptureStrategy captureStrategy;
    /** Wanted edge of a grid cell in pixels; 0 leaves the span count at its default. */
    public int gridExpectedSize;
    public int spanCount;
    /** Thumbnails are loaded at this fraction of a cell's size. */
    public float thumbnailScale;
    public ImageEngine imageEngine;
    public ReceiverContactInfo receiverContactInfo;

    private static final SelectionSpec INSTANCE = new SelectionSpec();

    private SelectionSpec() {
        clear();
    }

    public static SelectionSpec getInstance() {
        return INSTANCE;
    }

    /** The shared instance, back to its defaults. */
    public static SelectionSpec getCleanInstance() {
        reset();
        return INSTANCE;
    }

    /** Puts the shared instance back to its defaults. */
    public static void reset() {
        INSTANCE.clear();
    }

    private void clear() {
        mimeTypeSet = MediaUtils.getMimeTypes();
        mediaTypeExclusive = true;
        showSingleMediaType = false;
        theme = AppResources.StyleRes.MediaPicker_Theme;
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        countable = false;
        maxSelectable = 1;
        captureEnabled = false;
        captureStrategy = null;
        gridExpectedSize = 0;
        spanCount = 3;
        thumbnailScale = 0.5f;
        imageEngine = new ImageLoaderEngine();
        receiverContactInfo = null;
    }

    public boolean hasRequestedOrientation() {
        return requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /** Whether only photos are wanted (all wanted types are images, and only they are shown). */
    public boolean onlyShowImages() {
        if (!showSingleMediaType) {
            return false;
        }
        for (MediaUtils type : mimeTypeSet) {
            if (!type.isImage()) {
                return false;
            }
        }
        return true;
    }

    /** Whether only videos are wanted (all wanted types are videos, and only they are shown). */
    public boolean onlyShowVideos() {
        if (!showSingleMediaType) {
            return false;
        }
        for (MediaUtils type : mimeTypeSet) {
            if (!type.isVideo()) {
                return false;
            }
        }
        return true;
    }
}
