/*
 * Shows a list of image and video URIs as photo items, loaded with Glide at a size taken from
 * ImageSizeUtils. Videos get a play button that starts VideoPlayerActivity with the URI string.
 * Tapping a photo opens BrowseAttachmentsActivity at that position, but only when the adapter's
 * mode is display_attachments. URIs are appended through addUris and looked up by adapter
 * position.
 */
package com.aldevan.internal.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.aldevan.AppResources;
import com.aldevan.MediaUtils;
import com.aldevan.internal.ui.BrowseAttachmentsActivity;
import com.aldevan.internal.ui.VideoPlayerActivity;
import com.aldevan.internal.utils.ImageSizeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} for rendering images and videos.
 */
public class PhotoFeedAdapter extends RecyclerView.Adapter {

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    // Every holder is a PhotoViewHolder, because onCreateViewHolder creates only that type.
    bindPhotoViewHolder((PhotoViewHolder) viewHolder, i);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return createPhotoViewHolder(viewGroup, i);
  }

  class PhotoViewHolder extends RecyclerView.ViewHolder {
    final ImageView photo, playButton;

    PhotoViewHolder(View itemView) {
      super(itemView);
      photo = (ImageView) itemView.findViewById(AppResources.IdRes.photo_item);
      playButton = (ImageView) itemView.findViewById(AppResources.IdRes.play_video);
    }
  }

  private final Activity activity;
  /**
   * Compared case-insensitively in openAttachments. Any value other than display_attachments makes
   * photo taps do nothing.
   */
  private final String mode;
  private final ArrayList<Uri> photoUris = new ArrayList<>();

  public PhotoFeedAdapter(Activity activity, String mode) {
    this.activity = activity;
    this.mode = mode;
  }

  public PhotoViewHolder createPhotoViewHolder(ViewGroup viewGroup, int i) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View itemView = null;
    if (inflater != null)
      itemView = inflater.inflate(AppResources.LayoutRes.photo_feedview_item, null);
    return new PhotoViewHolder(itemView);
  }

  public void bindPhotoViewHolder(PhotoViewHolder photoViewHolder, int position) {
    Uri uri = photoUris.get(position);

    Point resizedPoint = ImageSizeUtils.getImageSize(photoUris.get(position), activity);
    if (ImageSizeUtils.isLongImage(activity, photoUris.get(position))) {
      // Long images are cut to 80% of their computed height and center-cropped. The division is
      // done on ints, so the height is first truncated to whole hundreds: a height of 1250 gives
      // 12 * 80 = 960.
      int resizedHeight = Math.round(resizedPoint.y / 100 * 80);
      com.bumptech.glide.Glide.with(activity)
          .load(photoUris.get(position))
          .apply(new RequestOptions().override(resizedPoint.x, resizedHeight)
              .centerCrop()
              .disallowHardwareConfig()
              .placeholder(AppResources.DrawableRes.placeholder_single_photo))
          .into(photoViewHolder.photo);
    } else {
      com.bumptech.glide.Glide.with(activity)
          .load(photoUris.get(position))
          .apply(new RequestOptions().override(resizedPoint.x, resizedPoint.y)
              .disallowHardwareConfig()
              .placeholder(AppResources.DrawableRes.placeholder_single_photo))
          .into(photoViewHolder.photo);
    }

    if (MediaUtils.isVideo(uri)) {
      // Display play overlay and add play video on click listener
      photoViewHolder.playButton.setVisibility(View.VISIBLE);

      // The URI is captured at bind time, so a reused holder plays the row it was last bound to.
      photoViewHolder.playButton.setOnClickListener(view -> playVideo(uri, view));
    } else {
      photoViewHolder.playButton.setVisibility(View.GONE);
    }

    // The position is captured at bind time, and it stays correct only while items are appended,
    // as addUris does.
    photoViewHolder.photo.setOnClickListener(view -> openAttachments(position, view));
  }

  /**
   * Opens the video player for the given uri.
   */
  private void playVideo(Uri uri, View view) {
    Intent intent = new Intent(activity, VideoPlayerActivity.class);
    // The video is passed as its URI string under KEY_VIDEO_URL, not as a parcelable Uri.
    intent.putExtra("KEY_VIDEO_URL", uri.toString());
    activity.startActivity(intent);
  }

  /**
   * Opens the attachment browser at the given position when displaying attachments.
   */
  private void openAttachments(int position, View view) {
    if (mode.equalsIgnoreCase("display_attachments")) {
      // The browser gets every URI plus the tapped index as extras.
      Intent startBrowseAttachment = new Intent(activity, BrowseAttachmentsActivity.class);
      startBrowseAttachment.putParcelableArrayListExtra("extra_result_selection",
          photoUris);
      startBrowseAttachment.putExtra("selected_position", position);
      activity.startActivity(startBrowseAttachment);
    }
  }

  @Override
  public int getItemCount() {
    return photoUris.size();
  }

  public void addUris(List<Uri> uris) {
    // Appends in order, so the positions of existing items do not change.
    photoUris.addAll(uris);
  }
}
