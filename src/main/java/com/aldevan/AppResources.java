/*
 * Holds the R values used by the com.aldevan media picker, grouped into one nested holder per
 * resource kind, so that code reaches them as, for example, AppResources.IdRes.pager rather than
 * through R. Each field copies the R value of the same name and kind, so renaming or removing a
 * resource in R breaks compilation here until the matching field is changed.
 */
package com.aldevan;

import ai.pop.talk.R;

/**
 * The app resources the com.aldevan media picker uses, as aliases of {@link R}: each field holds
 * the R value of the same name.
 */
public final class AppResources {

    /**
     * Not instantiable: the outer class and every holder have only static fields and a private
     * constructor.
     */
    private AppResources() {
    }

    /** View ids (R.id). */
    public static final class IdRes {
        private IdRes() {
        }

        /**
         * Fields are listed alphabetically; a view id must exist in R before a field here can copy
         * it.
         */
        public static final int album_cover = R.id.album_cover;
        public static final int album_media_count = R.id.album_media_count;
        public static final int album_name = R.id.album_name;
        public static final int bottom_toolbar = R.id.bottom_toolbar;
        public static final int btn_back = R.id.btn_back;
        public static final int button_capture = R.id.button_capture;
        public static final int container = R.id.container;
        public static final int exoplayer = R.id.exoplayer;
        public static final int imgHeaderProfile = R.id.imgHeaderProfile;
        public static final int next_button = R.id.next_button;
        public static final int pager = R.id.pager;
        public static final int peel_player_fullscreen = R.id.peel_player_fullscreen;
        public static final int peel_player_mute = R.id.peel_player_mute;
        public static final int photo_item = R.id.photo_item;
        public static final int play_video = R.id.play_video;
        public static final int selectedPhotosFeedRecycler = R.id.selectedPhotosFeedRecycler;
        public static final int selected_album_type = R.id.selected_album_type;
        public static final int send = R.id.send;
        public static final int toolbar = R.id.toolbar;
        public static final int txtHeaderName = R.id.txtHeaderName;
        public static final int video_play_button = R.id.video_play_button;
        public static final int video_play_layout = R.id.video_play_layout;
        public static final int video_trim_layout = R.id.video_trim_layout;
    }

    /** Layouts (R.layout). */
    public static final class LayoutRes {
        private LayoutRes() {
        }

        /**
         * Each value identifies a layout resource, the kind passed to setContentView or a
         * LayoutInflater.
         */
        public static final int activity_browse_attachments = R.layout.activity_browse_attachments;
        public static final int activity_media_selection = R.layout.activity_media_selection;
        public static final int activity_photo_feed_view_screen = R.layout.activity_photo_feed_view_screen;
        public static final int album_list_item = R.layout.album_list_item;
        public static final int fragment_browse_attachments = R.layout.fragment_browse_attachments;
        public static final int media_grid_item = R.layout.media_grid_item;
        public static final int photo_feedview_item = R.layout.photo_feedview_item;
        public static final int video_player = R.layout.video_player;
    }

    /** Drawables (R.drawable). */
    public static final class DrawableRes {
        private DrawableRes() {
        }

        /**
         * Each value is a drawable id, not the drawable itself; it is turned into an image through
         * Resources or a Context when used.
         */
        public static final int contact = R.drawable.contact;
        public static final int inline_exit_fullscreen = R.drawable.inline_exit_fullscreen;
        public static final int inline_fullscreen = R.drawable.inline_fullscreen;
        public static final int inline_mute = R.drawable.inline_mute;
        public static final int inline_volume = R.drawable.inline_volume;
        public static final int placeholder_single_photo = R.drawable.placeholder_single_photo;
    }

    /** Strings (R.string). */
    public static final class StringRes {
        private StringRes() {
        }

        /**
         * These are ids only; the text is looked up at run time through a Context, so it follows
         * the device locale.
         */
        public static final int album_name_all = R.string.album_name_all;
        public static final int error_file_type = R.string.error_file_type;
        public static final int error_over_count = R.string.error_over_count;
        public static final int error_photos_not_selected = R.string.error_photos_not_selected;
        public static final int error_type_conflict = R.string.error_type_conflict;
        public static final int select_photos_title = R.string.select_photos_title;
        public static final int selected_photos = R.string.selected_photos;
        public static final int selected_photos_1 = R.string.selected_photos_1;
        public static final int selected_photos_without_num = R.string.selected_photos_without_num;
    }

    /** Styles (R.style). */
    public static final class StyleRes {
        private StyleRes() {
        }

        /**
         * This is a style id; it affects a screen only where a theme is set from it.
         */
        public static final int MediaPicker_Theme = R.style.MediaPicker_Theme;
    }

    /** Animations (R.anim). */
    public static final class AnimRes {
        private AnimRes() {
        }

        public static final int fui_slide_in_right = R.anim.fui_slide_in_right;
        public static final int fui_slide_out_left = R.anim.fui_slide_out_left;
    }

    /** Theme attributes (R.attr). */
    public static final class AttrRes {
        private AttrRes() {
        }

        /**
         * Attribute ids are not values: the resource they point to is resolved against the current
         * theme, for example with Theme.resolveAttribute.
         */
        public static final int album_thumbnail_placeholder = R.attr.album_thumbnail_placeholder;
        public static final int item_placeholder = R.attr.item_placeholder;
    }

    /** Dimensions (R.dimen). */
    public static final class DimenRes {
        private DimenRes() {
        }

        /**
         * These are dimension ids; their pixel size comes from Resources, for example
         * getDimensionPixelSize, which scales for screen density.
         */
        public static final int media_grid_size = R.dimen.media_grid_size;
        public static final int media_grid_spacing = R.dimen.media_grid_spacing;
    }
}
