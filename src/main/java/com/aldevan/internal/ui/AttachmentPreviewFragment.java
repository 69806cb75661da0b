/*
 * Shows one attachment Uri, taken from the fragment arguments, in a zoomable image view, and adds
 * a play overlay for videos that opens VideoPlayerActivity. newInstance stores the Uri,
 * onCreateView obtains the process-wide Glide, and onViewCreated reads the Uri back and loads it
 * at the size ImageSizeUtils computes. A confirmed single tap toggles the action bar together with
 * the fullscreen system UI flag.
 */
package com.aldevan.internal.ui;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.aldevan.AppResources;
import com.aldevan.MediaUtils;
import com.aldevan.internal.utils.ImageSizeUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class AttachmentPreviewFragment extends Fragment implements ImageViewTouch.OnImageViewTouchSingleTapListener {
    /**
     * Assigned in onCreateView and first used in onViewCreated, which the fragment lifecycle runs
     * afterwards; null before the view exists.
     */
    private Glide imageLoader = null;
    /**
     * One set of options shared by every instance: fit-center scaling, high priority, no crossfade
     * and no hardware bitmap config.
     */
    private final static RequestOptions requestOptions = new RequestOptions()
            .fitCenter()
            .priority(Priority.HIGH)
            .dontAnimate()
            .disallowHardwareConfig();

    public static AttachmentPreviewFragment newInstance(Uri uri_) {
        AttachmentPreviewFragment fragment = new AttachmentPreviewFragment();
        Bundle bundle = new Bundle();
        // The Uri goes into the arguments under "args_item", which onViewCreated reads back, so it
        // survives the fragment being recreated by the framework.
        bundle.putParcelable("args_item", uri_);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_browse_attachments, container, false);
        // GlideBuilder.build(Context) is package-private in Glide 4.9 (so its own disk cache can't be
        // given here), and requests made through getRequestManagerRetriever() run on the process-wide
        // Glide anyway, so that instance is used.
        imageLoader = Glide.get(getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        Uri item = args.getParcelable("args_item");
        // With no Uri the inflated layout stays as it is: no listeners are set and nothing is
        // loaded.
        if (item == null) {
            return;
        }
        ImageViewTouch imageView = view.findViewById(AppResources.IdRes.photo_item);
        final RelativeLayout playLayout = view.findViewById(AppResources.IdRes.video_play_layout);
        final ImageView playButton = view.findViewById(AppResources.IdRes.video_play_button);
        // Only items that MediaUtils reports as video get the visible overlay and a click handler;
        // others hide it with GONE.
        if (MediaUtils.isVideo(item)) {
            playLayout.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(v -> openVideoPlayer(item, v));
        } else {
            playLayout.setVisibility(View.GONE);
        }
        imageView.setSingleTapListener(AttachmentPreviewFragment.this);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // The computed size goes to override, so Glide decodes at that width and height instead of
        // measuring the view.
        Point point = ImageSizeUtils.getImageSize(item, getActivity());
        // The request manager comes from the activity, so Glide ties this load to the activity's
        // lifecycle.
        imageLoader.getRequestManagerRetriever()
                .get(getActivity())
                .load(item)
                .apply(requestOptions.override(point.x, point.y))
                .into(imageView);
    }

    private void openVideoPlayer(Uri item, View view) {
        Intent peelIntent = new Intent(getActivity(), VideoPlayerActivity.class);
        // The Uri is passed as a string under "KEY_VIDEO_URL"; the player activity parses it back
        // with Uri.parse.
        peelIntent.putExtra("KEY_VIDEO_URL", item.toString());
        startActivity(peelIntent);
    }

    public void resetZoom() {
        // Does nothing when the view has not been created yet or is already destroyed.
        if (getView() != null) {
            ((ImageViewTouch) getView().findViewById(AppResources.IdRes.photo_item)).resetMatrix();
        }
    }

    // react to single tap
    @Override
    public void onSingleTapConfirmed() {
        toggleFullscreen();
    }

    /**
     * The action bar's current visibility picks the direction, so the bar and the fullscreen flag
     * stay in step: showing means hide both, hidden means show both. With no action bar the flags
     * are written back unchanged.
     */
    public void toggleFullscreen() {
        ActionBar ab = null;
        if (getActivity() != null) {
            ab = ((AppCompatActivity)(getActivity())).getSupportActionBar();
        }

        View decorView = getActivity().getWindow().getDecorView();
        int visibility = decorView.getSystemUiVisibility();

        if (ab != null) {
            if (ab.isShowing()) {
                visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                ab.hide();
            } else {
                visibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                ab.show();
            }
        }
        decorView.setSystemUiVisibility(visibility);
    }
}
