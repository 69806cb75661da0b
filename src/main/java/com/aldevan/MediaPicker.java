package com.aldevan;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import ai.pop.talk.model.MediaFileInfo;

import com.aldevan.engine.ImageEngine;
import com.aldevan.internal.entity.CaptureStrategy;
import com.aldevan.internal.entity.SelectionSpec;
import com.aldevan.internal.model.ReceiverContactInfo;
import com.aldevan.internal.ui.PopMediaPickerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Entry point of the photo and video picker. {@code MediaPicker.from(fragment)} gives a
 * {@link Builder} whose settings go into the shared {@link SelectionSpec}; {@code forResult(code)}
 * starts the picker, and the caller reads what was picked from the result with
 * {@link #obtainResult}.
 */
public final class MediaPicker {

    static final String EXTRA_RESULT_SELECTION_MEDIA_FILES = "extra_result_selection_media_files";

    private final WeakReference<Activity> activity;
    private final WeakReference<Fragment> fragment;

    private MediaPicker(Activity activity, Fragment fragment) {
        this.activity = new WeakReference<>(activity);
        this.fragment = new WeakReference<>(fragment);
    }

    /** A picker whose result goes to the fragment's onActivityResult. */
    public static Builder from(Fragment fragment) {
        return new Builder(new MediaPicker(fragment.getActivity(), fragment));
    }

    /** The picked files of a picker result, in the order picked; empty when there are none. */
    public static List<MediaFileInfo> obtainResult(Intent data) {
        List<MediaFileInfo> files = data == null ? null
                : data.<MediaFileInfo>getParcelableArrayListExtra(EXTRA_RESULT_SELECTION_MEDIA_FILES);
        return files == null ? new ArrayList<>() : files;
    }

    /** Settings of one picker launch; each returns the builder. */
    public static final class Builder {

        private final MediaPicker picker;
        private final SelectionSpec spec;

        private Builder(MediaPicker picker) {
            this.picker = picker;
            this.spec = SelectionSpec.getCleanInstance();
        }

        /**
         * The types offered; with {@code mediaTypeExclusive} photos and videos cannot be picked
         * together.
         */
        public Builder mimeTypes(Set<MediaUtils> mimeTypes, boolean mediaTypeExclusive) {
            spec.mimeTypeSet = mimeTypes;
            spec.mediaTypeExclusive = mediaTypeExclusive;
            return this;
        }

        /** Whether the cells show the order of picking instead of a check mark. */
        public Builder countable(boolean countable) {
            spec.countable = countable;
            return this;
        }

        /** Whether the picker offers the camera. */
        public Builder capture(boolean enable) {
            spec.captureEnabled = enable;
            return this;
        }

        public Builder captureStrategy(CaptureStrategy captureStrategy) {
            spec.captureStrategy = captureStrategy;
            return this;
        }

        public Builder maxSelectable(int maxSelectable) {
            if (maxSelectable < 1) {
                throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
            }
            spec.maxSelectable = maxSelectable;
            return this;
        }

        /** Wanted edge of a grid cell in pixels; the column count follows from it. */
        public Builder gridExpectedSize(int size) {
            spec.gridExpectedSize = size;
            return this;
        }

        /** An ActivityInfo.SCREEN_ORIENTATION_* value the picker is held in. */
        public Builder restrictOrientation(int orientation) {
            spec.requestedOrientation = orientation;
            return this;
        }

        /** Thumbnails are loaded at this fraction (0, 1] of a cell's size. */
        public Builder thumbnailScale(float scale) {
            if (scale <= 0f || scale > 1f) {
                throw new IllegalArgumentException("Thumbnail scale must be between (0.0, 1.0]");
            }
            spec.thumbnailScale = scale;
            return this;
        }

        /** Whether only the wanted kind is shown when all wanted types are of one kind. */
        public Builder showSingleMediaType(boolean showSingleMediaType) {
            spec.showSingleMediaType = showSingleMediaType;
            return this;
        }

        public Builder imageEngine(ImageEngine imageEngine) {
            spec.imageEngine = imageEngine;
            return this;
        }

        /** Who the media goes to (shown on the preview of several items). */
        public Builder receiverContactInfo(ReceiverContactInfo receiverContactInfo) {
            spec.receiverContactInfo = receiverContactInfo;
            return this;
        }

        /** Starts the picker; its result comes to onActivityResult with this request code. */
        public void forResult(int requestCode) {
            Activity activity = picker.activity.get();
            if (activity == null) {
                return;
            }
            Intent intent = new Intent(activity, PopMediaPickerActivity.class);
            Fragment fragment = picker.fragment.get();
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }
}
